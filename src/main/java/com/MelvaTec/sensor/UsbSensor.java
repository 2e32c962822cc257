/*
 * Reads 16-bit samples from a USB sensor, or generates them when simulate is set, turns them into
 * levels and reports them to a SensorListener, optionally feeding a PcmPlayer. open must first
 * find the bulk endpoints and claim interface 0; start then runs setup, which sends the gain frame
 * and a fixed control sequence, and work, which requests and reads one 4410-byte frame about every
 * 100 ms. Each sample holds a range above its low 12 bits and a magnitude in them, and levels
 * weight magnitudes by range.
 */
package com.MelvaTec.sensor;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public final class UsbSensor  extends LoopThread {
    
    /**
     * Byte request codes; values above 127 are stored as negative bytes, with the hex shown beside
     * each.
     */
    private final byte requestTypeOut = 64, // 0x40
   configCmd = 35, // 0x23
   startCmd = 37, // 0x25
   resetCmd = 49, // 0x31
   dataCmd = 51, // 0x33
   modeCmd = 71, // 0x47
   stopCmd = -6, // 0xfa
   powerOffCmd = - 5, // 0xfb
   calibrateCmd = -64, // 0xc0
   rateCmdA = 98, // 0x62
   rateCmdB = 100, // 0x64
   rateCmdC = 102, // 0x66
   rateCmdD = 104, // 0x68
   rateCmdE = 106, // 0x6a
   gainCmdLevel6 = - 80, // 0xb0
   gainCmdLevel5 = - 79, // 0xb1
   gainCmdLevel4 = - 78, // 0xb2
   gainCmdLevel3 = - 77, // 0xb3
   gainCmdLevel2 = - 76, // 0xb4
   gainCmdLevel1 = - 75, // 0xb5
   gainCmdLevel0 = - 74; // 0xb6
    
    /**
     * Called on the sensor thread. Set listener before start, since setup may already report
     * FailureToSetup.
     */
    public static interface SensorListener {
        /**
         * Called from work after three consecutive failed transfers, or from sendControl during
         * setup.
         */
        void onError( SensorError error );
        /**
         * Gets either one level per block of a frame, or a one-element array holding an average of
         * several frame levels when blocksPerFrame is at or below zero.
         */
        void onBlockLevels( float[] levels );
        /**
         * Gets one level per frame: the mean of its block levels, or the frame's own level when
         * blocksPerFrame is at or below zero.
         */
        void onLevel( float level );
        
         }
    
    public static enum SensorError {
        FailureToRead,
        FailureToSetup,
        
         }
    
    /**
     * Selects how computeLevel turns a run's mean magnitude into a level: DECIBELS goes through
     * toDecibels, any other value, WEIGHTED included, through applyWeighting alone.
     */
    public static final class Weighting {
        public static final int DECIBELS = 1;
        private static final int[] values;
        public static final int WEIGHTED = 2;
        
        static {
            int[] array = new int[2];
            array[0] = 1;
            array[1] = 2;
            values = array;
              }
        
        protected Weighting() {
              }
         }
    
    /**
     * Only device and connection come from the caller; endpoints stay null until open, and
     * listener must be assigned before start, while player may stay null.
     */
    public UsbSensor(UsbDevice device, UsbDeviceConnection connection) {
        this.bufferCount = 3;
        this.maxSample = 2047;
        this.pollIntervalMs = 100;
        this.packetBytes = 4410;
        this.gainCodes = new int[] {
            76, 65, 54, 43, 32, 21 };
        this.simulate = false;
        this.device = device;
        this.connection = connection;
        this.usbInterface = null;
        this.inEndpoint = null;
        this.outEndpoint = null;
            }
    
    /**
     * The range is clamped to 0..5 before indexing WEIGHTS; magnitude 1000 in range 3 gives 1000 ×
     * 0.003214 = 3.214.
     */
    private static float applyWeighting(double magnitude, int range) {
        if ( range > 5 )
            range = 5;
        else if ( range < 0 )
            range = 0;
        return ( float ) ( magnitude * WEIGHTS [range] );
             }
    
    // Averages the samples of each run with the same range (top 4 bits) and then averages the runs
    private float computeLevel(short[] samples) {
        // runCount starts at 1 to count the last run, which is added after the loop.
        int runCount = 1, counter = 0;
        
        double total = 0.0D;
        double runSum = 0.0D;
        
        // samples must be non-empty. A short is sign-extended before the shift, so a sample with
        // its top bit set yields a large range value, which the weighting functions clamp to 5.
        int runRange = samples[0] >>> 12;
        int sampleCount = samples.length;  
        int start = 0; 
        
        // Example: samples 0x3100, 0x3300, 0x2080 form a range-3 run with mean 512 and a range-2
        // run with mean 128; the result is the mean of the two run levels, however long each run
        // is.
        while ( start < sampleCount ) {
            double level;
            int sample = samples[start];
            int sampleRange = sample >>> 12;
            sample &= 4095;
            // A range change closes the previous run, converting its mean and adding it to total
            // before the current sample starts a new run.
            if ( sampleRange != runRange ) {
                if ( this.weighting == Weighting.DECIBELS )
                    level = toDecibels ( runSum / counter, runRange );
                else
                    level = applyWeighting ( runSum / counter, runRange );
                total += level;
                runSum = 0.0D;
                runCount ++;
                counter = 0;
                    }
            start ++;
            counter ++;
            runSum += sample;
            runRange = sampleRange;
                  }
        double levelSum;
        if ( this.weighting == Weighting.DECIBELS ) {
            levelSum = total + toDecibels ( runSum / counter, runRange );
                    }
        else {
            levelSum = total + applyWeighting ( runSum / counter, runRange );
             }
        return ( float ) ( levelSum / runCount );
             }
    
    /**
     * Splits the first 2205 samples into consecutive blocks of window samples and levels each one,
     * ignoring any tail shorter than a window; window 551 gives 2205 / 551 = 4 blocks covering
     * 2204 samples.
     */
    private float[] computeBlockLevels(short[] samples, int window) {
        short[] block = new short[window];
        float[] blockLevels = new float[4410/2 / window];
        
        int start = 0;
                
        for ( int i = 0; i < blockLevels.length; i ++ ) {
            System.arraycopy ( samples, start, block, 0, window );
            blockLevels[i] = computeLevel ( block );
            start = start + window;
                  }
        return blockLevels;
    }
    
    /**
     * requestTypeOut (0x40) is a vendor-type, host-to-device request; a failure is reported as
     * FailureToSetup.
     */
    private boolean sendControl(byte request, byte[] data) {
        // A negative return from controlTransfer counts as failure; value, index and timeout are
        // all passed as 0.
        if ( this.connection.controlTransfer ( requestTypeOut, request, 0, 0, data, data.length, 0 ) < 0 ) {
            this.listener.onError ( SensorError.FailureToSetup );
            return false;
        }
        return true;
             }
    
    /**
     * Builds a frame in the big-endian layout work decodes: the high byte is gainIndex shifted
     * left four bits plus the magnitude's upper bits, cast to a byte, and the low byte is the
     * magnitude's bottom eight bits, with magnitudes drawn from 0..2046.
     */
    private static byte[] generateSimulatedFrame(int gainIndex, Random generator) {
        byte[] frame = new byte[4410];
        int magnitude = 0;
        
        for ( int i = 0; i < 4410; i += 2 ) {
            magnitude = generator.nextInt ( 2047 );
            frame[ i ] = ( byte ) ( ( gainIndex << 4 ) + ( magnitude >>> 8 & 255 ) );
            frame[ i + 1] = ( byte ) ( magnitude & 255 );
                  }
        return frame;
            }
    
    /**
     * Returns a new 2205-sample array for playback with only each sample's low 12 bits, zeroing
     * values under a threshold. The range comes from the middle sample, and the threshold inverts
     * the toDecibels formula: thresholdDb 60 in range 3 gives 10^3 × 0.000707 / 0.003214 ≈ 219, so
     * magnitudes below 219 become 0. With thresholdDb 0 the threshold is 0 and nothing is zeroed.
     */
    private short[] applyThreshold(short[] samples) {
        int range = samples[1102] >>> 12;
        int thresholdValue = 0;
        if (this.thresholdDb != 0) {
            range = range > 5 ? 5 : range < 0 ? 0 : range;
            int smp = (int) ((Math.pow(10.0, this.thresholdDb / 20.0d) * 0.000707d) / WEIGHTS[range]);
            if (smp > 2047) {
                smp = 2047;
            }
            thresholdValue = smp;
        }
        short[] filtered = new short[2205];
        for (int i = 0; i < filtered.length; i++) {
            filtered[i] = (short) (samples[i] & 4095);
            if (filtered[i] < thresholdValue) {
                filtered[i] = (short) 0;
            }
        }
        return filtered;
    }
    
    /**
     * Zero or negative means give 0; otherwise the weighted value is expressed in dB relative to
     * 7.07E-4 and clamped to 0..100, so magnitude 1000 in range 3 weights to 3.214 and gives 20 ×
     * log10(3.214 / 0.000707) ≈ 73.2 dB.
     */
    private static float toDecibels(double level, int range) {
        if ( level <= 0.0D )
            return 0.0F;
        if ( range > 5 )
            range = 5;
        else if ( range < 0 )
            range = 0;
        level = applyWeighting ( level, range );
        level = 20.0D * Math.log10 ( level / 7.07E-4D );
        if ( level > 100.0D )
            level = 100.0D;
        else if ( level < 0.0D )
            level = 0.0D;
        return ( float ) level;
    }
    
    @Override
    protected final boolean setup() {
        int gainCode = 0;
        boolean knownGain = true;
        
        // Only the seven gainIndex values 0, 21, 32, 43, 54, 65 and 76 map to a gain code; any
        // other value sends no gain frame.
        switch ( this.gainIndex ) {
            case 0:
                gainCode = gainCmdLevel0;
                break;
            case 21:
                gainCode = gainCmdLevel1;
                break;
            case 32:
                gainCode = gainCmdLevel2;
                break;
            case 43:
                gainCode = gainCmdLevel3;
                break;
            case 54:
                gainCode = gainCmdLevel4;
                break;
            case 65:
                gainCode = gainCmdLevel5;
                break;
            case 76:
                gainCode = gainCmdLevel6;
                break;
            default:
                knownGain = false;
                break;
                    }
        if ( knownGain && !this.simulate ) {
            this.outBuffer = new byte[] {
                0, 0, 1, 0, 1, 0,
                0, 0, (byte) gainCode };
            this.connection.bulkTransfer ( this.outEndpoint, this.outBuffer, this.outBuffer.length, 0 );
                    }
        // In simulation setup sends nothing and always succeeds.
        if ( this.simulate )
            return true;
        // The control requests go out in this fixed order and the first failure returns false, so
        // run skips both work and onFinish; sendControl has already reported FailureToSetup.
        this.outBuffer = new byte[] {
            0, 13 };
        if ( !sendControl ( resetCmd, this.outBuffer ) )
            return false;
        this.outBuffer = new byte[] {
            0, 2 };
        if ( !sendControl ( startCmd, this.outBuffer ) )
            return false;
        this.outBuffer = new byte[] {
            0, 0, 0, 0,
            0, 0, 0, 0 };
        if ( !sendControl ( dataCmd, this.outBuffer ) )
            return false;
        this.outBuffer = new byte[] {
            1 };
        if ( !sendControl ( modeCmd, this.outBuffer ) )
            return false;
        this.outBuffer = new byte[] {
            5, 0, 0 };
        if ( !sendControl ( configCmd, this.outBuffer ) )
            return false;
        this.outBuffer = new byte[] {
            8, 0, 0 };
        if ( !sendControl ( configCmd, this.outBuffer ) )
            return false;
        // The last byte equals stopCmd, sent in the same nine-byte bulk frame layout as the gain
        // and power-off commands.
        this.outBuffer = new byte[] {
            0, 0, 1, 0,
            1, 0, 0, 0,
            -6 };
        this.connection.bulkTransfer ( this.outEndpoint, this.outBuffer, this.outBuffer.length, 0 );
        return true;
             }
    
    @Override
    protected final void work() {
        byte[] receiveBuffer = new byte[4410];
        short[] samples = new short[( 4410/2 )];
        // read request; bytes 4 and 5 hold 4410, little-endian
        byte[] readBuffer = new byte[] {
            0, 0, 0, 0,
            58, 17, 0, 0 };
        // blocksPerFrame is how many levels one frame is split into: updateRate 25 gives 4. Above
        // 100 it truncates to 0, and blocksPerReport frames are averaged per report instead:
        // updateRate 200 gives 2.
        int blocksPerFrame = (int) (100.0f / this.updateRate);  
        int blocksPerReport = 0;
        if ( blocksPerFrame <= 0 )
            blocksPerReport = (int) (this.updateRate / 100.0f);
        Random random = new Random();
        int failedReads = 0;
        int aggregationWindows = 0;
        float sumLevels = 0.0f;
        android.os.Process.setThreadPriority ( android.os.Process.THREAD_PRIORITY_AUDIO );
        while ( true ) {
            if ( stopRequested.get () )
                break;
            int transferred = 0;
            // startTime lets the loop sleep out the rest of a 100 ms period, so frames are
            // requested about ten times a second whatever the transfer time.
            long startTime = System.currentTimeMillis ();         
            if ( this.simulate ) {
                receiveBuffer = generateSimulatedFrame ( this.gainIndex, random );
                   }
            else {
                // The read request goes out on the OUT endpoint, and the frame then arrives on the
                // IN endpoint.
                transferred = this.connection.bulkTransfer ( this.outEndpoint, readBuffer, readBuffer.length, 0 );
                // A failed transfer waits 100 ms and retries; the third failure in a row, counting
                // both request and read, reports FailureToRead and returns, after which run still
                // calls onFinish.
                if ( transferred < 0 ) {
                    SystemClock.sleep ( 100 );
                    failedReads ++;
                    if ( failedReads < 3 ) {
                      continue;
                                   }
                    this.listener.onError ( SensorError.FailureToRead );
                    return;
                }
                transferred = this.connection.bulkTransfer(this.inEndpoint, receiveBuffer, receiveBuffer.length, 0);
                if (transferred < 0) {
                    SystemClock.sleep(100);
                    failedReads ++;
                    if (failedReads < 3) {
                        continue;
                    }
                    this.listener.onError ( SensorError.FailureToRead );
                    return;
                }
                else {
                    failedReads = 0;
                }
            }
            // Each byte pair, high byte first, becomes one sample, so 4410 bytes give 2205
            // samples.
            ByteBuffer.wrap ( receiveBuffer ).order ( ByteOrder.BIG_ENDIAN ).asShortBuffer ().get ( samples, 0, samples.length );
                    
            // The player gets a thresholded copy, so its in-place shift never reaches
            // samples.
            if (this.player != null) {
                this.player.enqueue(applyThreshold(samples));
            }
            
            // With updateRate 200, every frame reports its own level through onLevel, and every
            // second frame also sends the mean of the last two as a one-element onBlockLevels
            // array.
            if (blocksPerFrame <= 0) {   
                float curLevel = computeLevel(samples);
                this.listener.onLevel(curLevel);
                sumLevels += curLevel;
                aggregationWindows ++;
                if (aggregationWindows >= blocksPerReport) {
                    float[] levelSample = new float[1];
                    levelSample[0] = sumLevels / aggregationWindows;
                    aggregationWindows = 0;
                    sumLevels = 0.0f;
                    this.listener.onBlockLevels(levelSample);
                }
                                } else {
                // With blocksPerFrame 4 the window is 2205 / 4 = 551, giving four block levels
                // whose mean is also sent as the frame level.
                float[] blockLevels = computeBlockLevels(samples, samples.length / blocksPerFrame);
                this.listener.onBlockLevels(blockLevels);
                this.listener.onLevel(mean(blockLevels));
            }
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 100) {
                SystemClock.sleep(100 - elapsed);
            }
        }
    }
    
    /**
     * Sums in double for accuracy; an empty array gives NaN.
     */
    private static float mean(float[] values) {
        double sum = 0.0d;
        for (float value : values) {
            sum += value;
        }
        return (float) (sum / values.length);
    }
                 
    @Override
    protected final void onFinish() {
        // Sends powerOffCmd and releases the interface; skipped when no device was given.
        if (this.device != null) {
            this.outBuffer = new byte[]{0, 0, 1, 0, 1, 0, 0, 0, powerOffCmd};
            this.connection.bulkTransfer(this.outEndpoint, this.outBuffer, this.outBuffer.length, 0);
            this.connection.releaseInterface(this.usbInterface);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        }
    }
    
    /**
     * Nothing needs waking here: work sees stopRequested at the top of its next pass, after the
     * current frame's transfers and sleep.
     */
    @Override
    protected final void onStop() {
            }
    
    /**
     * Must succeed before start. Takes the last bulk IN and bulk OUT endpoints of interface 0, then
     * claims it with force set.
     */
    public final boolean open() {
        // Simulation needs no device, so open succeeds without touching the connection.
        if ( this.simulate )
            return true;
        if ( this.device == null || this.connection == null )
            return false;
        // Any exception while reading the interface or claiming it makes open return false.
        try {
            this.usbInterface = this.device.getInterface ( 0 );
            for ( int i = 0; i < this.usbInterface.getEndpointCount (); i ++ ) {
                if ( this.usbInterface.getEndpoint ( i ).getType () == UsbConstants.USB_ENDPOINT_XFER_BULK ) {
                    if ( this.usbInterface.getEndpoint ( i ).getDirection () == UsbConstants.USB_DIR_IN )
                        this.inEndpoint = this.usbInterface.getEndpoint ( i );
                    else
                        this.outEndpoint = this.usbInterface.getEndpoint ( i );
                                      }
                    }
            return this.connection.claimInterface ( this.usbInterface, true );
        } catch ( Exception exception ) {
            return false;
        }
            }
    
    /**
     * Weight for each range 0 to 5, rising with range; callers clamp the index before reading it.
     */
    private static final double[] WEIGHTS = {
          8.5E-5, 0.00024, 0.000774, 0.003214, 0.011974, 0.041374 };
    private final int bufferCount;
    private UsbEndpoint inEndpoint;
    private byte[] outBuffer;
    private UsbEndpoint outEndpoint;
    private final int maxSample;
    private final int packetBytes;
    private final int pollIntervalMs;
    private UsbInterface usbInterface;
    /**
     * A gain frame is sent only if this is one of the values setup maps; in simulation it is also
     * written into each sample's high byte.
     */
    public int gainIndex;
    public final int[] gainCodes;
    public SensorListener listener;
    /**
     * Level on the toDecibels scale below which playback samples are zeroed; 0 turns this off.
     */
    public int thresholdDb;
    public com.MelvaTec.sensor.PcmPlayer player;
    public int weighting;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    /**
     * Read once when work starts, so a later change takes effect only on the next start.
     */
    public float updateRate;
    /**
     * Must be set before open and start; it replaces USB traffic in open, setup and work with
     * generated frames.
     */
    public boolean simulate;
            
}
