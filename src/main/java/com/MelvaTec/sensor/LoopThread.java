/*
 * Runs a subclass's lifecycle on its own thread: run calls setup, then work, then onFinish, and
 * stops early if setup returns false. stop raises the shared stopRequested flag that work loops
 * poll, then calls onStop so a blocked worker can be woken.
 */
package com.MelvaTec.sensor;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LoopThread implements Runnable {
    public final void start() {
        // Each call spawns another thread running this same object and sharing its flags.
        new Thread ( this ).start ();
              }
    
    public final void stop() {
        this.stopRequested.set ( true );
        onStop ();
             }
    
    protected abstract void onStop();
    
    protected boolean setup() {
        return true;
             }
    
    protected abstract void work();
    
    protected void onFinish() {
            }
    
    @Override
    public final void run() {
        this.running.set ( false );
        if ( !setup () )
            return;
        work ();
        onFinish ();
        this.running.set ( true );
            }
    
    AtomicBoolean stopRequested = new AtomicBoolean ( false );
    private AtomicBoolean running = new AtomicBoolean ( false );
}
