/* Stand-in for the USB signal-level sensor, a device these machines don't have, for Robolectric (the
 * start and the tests). Its shadows of UsbDeviceConnection and UsbManager (robolectric.properties names
 * them) answer the app's USB calls the way the sensor and the system do. */
package com.MelvaTec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SensorStandIn {
    /** The sensor that is plugged in, the one every connection talks to. */
    static volatile SensorStandIn plugged;
    private static final byte[] READ_REQUEST = {0, 0, 0, 0, 58, 17, 0, 0};

    public final UsbDevice device;
    /** Control requests received: the request byte, then the data. */
    public final List<byte[]> controlRequests = new CopyOnWriteArrayList<>();
    /** Bulk OUT commands received, read requests left out. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** Samples each frame is built from, repeated to fill its 2205: see sample(range, magnitude). */
    public volatile short[] samples = {sample(3, 1000)};
    /** The answer to the next permission request. */
    public volatile boolean grantPermission = true;
    public volatile boolean failOpen, failControl;
    /** How many of the next read requests fail. */
    public volatile int failingReads;
    public volatile boolean claimed;
    public volatile int framesSent;
    private boolean readRequested;
    private long lastFrameNanos;

    public SensorStandIn() {
        this(0x10c4, 0x87a0);
    }

    public SensorStandIn(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 255, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 255, 0, 0, "MelvaTec", "Sensor", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** One sample as the sensor sends it: the range code in the top 4 bits, the magnitude in the low 12. */
    public static short sample(int range, int magnitude) {
        return (short) (range << 12 | magnitude);
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the sensor in, with or without permission; broadcasts the attach as the system does. */
    public void plugIn(boolean permitted) {
        shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
        plugged = this;
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Pulls the sensor out; broadcasts the detach as the system does. */
    public void pullOut() {
        shadowOf(manager()).removeUsbDevice(device);
        plugged = null;
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The 4410-byte frame: 2205 big-endian samples. */
    private byte[] frame() {
        short[] source = samples;
        byte[] frame = new byte[4410];
        for (int i = 0; i < 2205; i++) {
            short value = source[i % source.length];
            frame[2 * i] = (byte) (value >> 8);
            frame[2 * i + 1] = (byte) value;
        }
        return frame;
    }

    private synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (endpoint.getAddress() == 0x01) {
            byte[] data = Arrays.copyOf(buffer, length);
            if (!Arrays.equals(data, READ_REQUEST)) {
                commands.add(data);
                return length;
            }
            readRequested = failingReads <= 0;
            if (readRequested) return length;
            failingReads--;
            return -1;
        }
        if (!readRequested) return -1;
        readRequested = false;
        // The sensor sends one frame every 100 ms.
        long wait = lastFrameNanos + 100_000_000L - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                return -1;
            }
        }
        lastFrameNanos = System.nanoTime();
        byte[] frame = frame();
        System.arraycopy(frame, 0, buffer, 0, Math.min(length, frame.length));
        framesSent++;
        return Math.min(length, frame.length);
    }

    /** A connection to the sensor; it answers only while its own sensor is plugged in. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection real;

        private SensorStandIn sensor() {
            SensorStandIn sensor = plugged;
            return sensor != null && sensor.device == ReflectionHelpers.getField(real, "mDevice") ? sensor : null;
        }

        @Resetter
        public static void reset() {
            plugged = null;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            SensorStandIn sensor = sensor();
            return sensor != null && !sensor.failOpen && (sensor.claimed = true);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            SensorStandIn sensor = sensor();
            if (sensor != null) sensor.claimed = false;
            return sensor != null;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            SensorStandIn sensor = sensor();
            if (sensor == null || sensor.failControl) return -1;
            byte[] entry = new byte[length + 1];
            entry[0] = (byte) request;
            System.arraycopy(buffer, 0, entry, 1, length);
            sensor.controlRequests.add(entry);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            SensorStandIn sensor = sensor();
            return sensor == null ? -1 : sensor.bulk(endpoint, buffer, length);
        }
    }

    /** The system's answer to a permission request: the request's PendingIntent, with the outcome. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            SensorStandIn sensor = plugged;
            boolean granted = sensor != null && sensor.grantPermission;
            if (granted) grantPermission(device);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
