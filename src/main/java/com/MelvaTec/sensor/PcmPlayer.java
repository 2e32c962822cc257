/*
 * Plays blocks of 12-bit PCM samples through an AudioTrack on its own loop thread. Producers pass
 * arrays to enqueue, which puts them on an unbounded blocking queue; work takes each block, scales
 * it in place and writes it to the track. The public format fields and volume are read once by
 * setup, so they must be set before start. On stop, onStop queues an empty array that ends work,
 * and onFinish then stops and releases the track.
 */
package com.MelvaTec.sensor;

import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class PcmPlayer extends LoopThread {
    public final void enqueue(short[] samples) {
        try {
            // If put is interrupted the exception is swallowed and the block is dropped.
            this.queue.put ( samples );
        } catch ( Exception exception ) {}
            }
    
    @Override
    protected final void onFinish() {
        this.track.stop ();
        // Blocks still waiting in the queue are discarded, not played.
        this.queue.clear ();
        this.track.release ();
        android.os.Process.setThreadPriority ( android.os.Process.THREAD_PRIORITY_DEFAULT );
              }
    
    @Override
    protected final void onStop() {
        // The empty array is the end marker work checks for; without it work could wait on take
        // indefinitely after stop.
        enqueue ( new short[0] );
             }
    
    private boolean createTrack() {
        boolean returned = true;
        try {
            int i = AudioTrack.getMinBufferSize ( this.sampleRate, this.channelConfig, this.audioFormat );
            // The buffer is twice the minimum size; any exception here makes setup return false,
            // so run skips work and onFinish.
            this.track = new AudioTrack ( this.streamType, this.sampleRate, this.channelConfig, this.audioFormat, i * 2, this.mode );
        } catch ( Exception exception ) {
            returned = false;
                  }
        return returned;
            }
    
    @Override
    protected final boolean setup() {
        if ( !createTrack () )
            return false;
        // Volume 50, for example, becomes a gain of 0.5.
        this.track.setVolume ( this.volume.get () / 100.0F );
        this.track.play ();
        return true;
            }
    
    @Override
    protected final void work() {
        // onFinish sets the priority back to the default.
        android.os.Process.setThreadPriority ( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
        // The flag is checked only between blocks, so a thread blocked in take is released by the
        // marker from onStop instead.
        while ( true ) {
            if ( this.stopRequested.get () )
                break;
            // Exceptions from take or write are swallowed and the loop goes on with the next
            // block.
            try {
                short[] array = this.queue.take ();
                if ( array.length == 0 )
                     return;
                // scale the 12-bit samples up to 16 bits
                for ( int i = 0; i < array.length; i ++ )
                    array[i] <<= 4;
                this.track.write ( array, 0, array.length );
            } catch ( Exception exception ) {}
                   }
            }
    
    public int audioFormat;
    public int channelConfig;
    public int mode;
    private BlockingQueue <short[]> queue = new LinkedBlockingQueue <> ();
    public int sampleRate;
    public int streamType;
    private AudioTrack track = null;
    public AtomicInteger refCount = new AtomicInteger ( 1 );
    // Output level in percent, 0..100, applied to the track when it is set up.
    public AtomicInteger volume = new AtomicInteger ( 100 );
            
}
