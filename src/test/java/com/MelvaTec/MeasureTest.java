/*
 * Exercises the measuring path from the start/stop button, through the app's UsbSensor reader, to
 * the display, the graph and the audio output. SensorStandIn scripts plugging, permission,
 * failures and samples. The RecordingAudioTrack shadow captures what the app writes and the volume
 * it sets; its static records are written from other threads and cleared before every test. The
 * static helpers setPref, waitFor and buttonImage are also used by GraphTest. The later tests skip
 * the activity and drive UsbSensor and PcmPlayer directly through read(), collecting levels,
 * blocks and errors from the listener.
 */
package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelvaTec.sensor.PcmPlayer;
import com.MelvaTec.sensor.UsbSensor;
import com.MelvaTec.stubs.SensorStandIn;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Measuring with the sensor, its problems, plugging, and restarts; the sensor's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasureTest.RecordingAudioTrack.class)
public class MeasureTest {
    /** Records what the app writes to its AudioTrack, and the track's volume. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * The list is copy-on-write because another thread appends to it while the test thread
         * reads it inside waitFor conditions.
         */
        static final List<short[]> written = new CopyOnWriteArrayList<>();
        /**
         * -1 means no volume has been set since the last clearRecords.
         */
        static volatile float volume = -1;

        /**
         * Replaces the native write, so nothing is played. Returning size tells the caller the
         * whole buffer was taken.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Only the written range is copied, so later reuse of the caller's array cannot change
            // the record.
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left volume is kept, because the tests check a single value.
            volume = left;
        }
    }

    private final SensorStandIn sensor = new SensorStandIn();
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void clearRecords() {
        // The records are static, so they outlive each test instance. Clearing them keeps one
        // test's audio out of the next.
        RecordingAudioTrack.written.clear();
        RecordingAudioTrack.volume = -1;
    }

    /**
     * commit writes synchronously, so the value is stored before the caller asserts on its effect.
     * Boolean values are stored as booleans and anything else is cast to String, so any other type
     * throws ClassCastException.
     */
    static void setPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value).commit();
        else editor.putString(key, (String) value).commit();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity();
    }

    private void press() {
        TableTest.click(activity(), R.id.startStopButton);
    }

    /** Lets the sensor thread work, handing its messages to the main looper, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition first, then idles the main looper and fails once 5 seconds have
        // passed. It sleeps 20 ms before checking again, which gives background threads real time
        // to run.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // A last idle delivers messages posted after the condition became true, so the UI the
        // caller checks is current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int buttonImage() {
        return buttonImage(activity());
    }

    static int buttonImage(MainActivity activity) {
        // Returns the resource id the button's drawable was created from, which can be compared
        // with the play and pause icons.
        return shadowOf(((ImageButton) activity.findViewById(R.id.startStopButton)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private static k graphSet(MainActivity activity) {
        // Like GraphTest.graph(), this relies on the graph fragment being at index 1.
        GraphFragment graph = (GraphFragment) activity.getSupportFragmentManager().getFragments().get(1);
        com.github.mikephil.charting.charts.LineChart chart = (com.github.mikephil.charting.charts.LineChart) graph.getView().findViewById(R.id.dataGraph);
        return (k) ((j) chart.getData()).c(0);
    }

    @Test
    public void measuresWithTheSettings() throws Exception {
        // Gain 43 and volume 50 feed the commands and the track volume checked below; volume 50
        // reaches the track as 0.5.
        setPref("pref_gain", "43");
        setPref("pref_audio_volume", "50");
        sensor.plugIn(true);
        open();
        press();
        assertEquals(android.R.drawable.ic_media_pause, buttonImage());
        // Waits for three outputs at once: the display text, some written audio, and at least four
        // graph points.
        waitFor(() -> text(R.id.mainText).equals("73.2") && !RecordingAudioTrack.written.isEmpty() && graphSet(activity()).q().size() >= 4);
        // The first two commands sent to the sensor are compared as exact byte sequences, and so
        // are the first bytes of the first six control requests.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 1, 0, 0, 0, -77}, sensor.commands.get(0));
        assertArrayEquals(new byte[] {0, 0, 1, 0, 1, 0, 0, 0, -6}, sensor.commands.get(1));
        byte[] requests = new byte[6];
        for (int i = 0; i < 6; i++) requests[i] = sensor.controlRequests.get(i)[0];
        assertArrayEquals(new byte[] {49, 37, 51, 71, 35, 35}, requests);
        assertEquals("dB", text(R.id.dBtext));
        // 73.15 shows as "73.2" in text and as 73 on the progress bar.
        assertEquals(73, ((ProgressBar) activity().findViewById(R.id.progressBar)).getProgress());
        assertEquals(73.15f, graphSet(activity()).q().get(0).a(), 0.01f);
        assertEquals(0.5f, RecordingAudioTrack.volume, 0f);
        // The first value written to the track must equal 1000 << 4, which is 16000.
        assertEquals(1000 << 4, RecordingAudioTrack.written.get(0)[0]);

        press();
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        // Stopping ends with a command whose byte 8 is -5, and with the sensor released.
        waitFor(() -> sensor.commands.get(sensor.commands.size() - 1)[8] == -5 && !sensor.claimed);
        // No frames arrive in the 300 ms after stopping, which shows reading has really ended.
        int frames = sensor.framesSent;
        Thread.sleep(300);
        assertEquals(frames, sensor.framesSent);
    }

    @Test
    public void reportsSensorProblems() throws Exception {
        // With no sensor plugged in, pressing start only shows a toast.
        open();
        press();
        assertEquals("Sensor not detected", ShadowToast.getTextOfLatestToast());

        // A device with other ids is found but refused as incompatible.
        SensorStandIn other = new SensorStandIn(0x10c4, 0x1234);
        other.plugIn(true);
        press();
        assertEquals("Device not compatible", ShadowToast.getTextOfLatestToast());
        other.pullOut();

        // Plugging in with permission refused shows the denial toast once the main looper runs.
        // The next press, with permission granted, obtains permission without starting, so the
        // play icon stays.
        sensor.grantPermission = false;
        sensor.plugIn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission to use the sensor denied", ShadowToast.getTextOfLatestToast());
        sensor.grantPermission = true;
        press();
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        assertTrue(((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(sensor.device));
        // Only this press starts reading; frames then flow until the following press stops it.
        press();
        waitFor(() -> sensor.framesSent > 0);
        press();
        waitFor(() -> !sensor.claimed);

        // Each failure flag is set for one press and cleared after it, so later steps start from a
        // working sensor. An open failure is reported at once, while control and read failures
        // arrive later from the sensor thread.
        sensor.failOpen = true;
        press();
        assertEquals("Error connecting to the sensor", ShadowToast.getTextOfLatestToast());
        sensor.failOpen = false;

        sensor.failControl = true;
        press();
        waitFor(() -> "Error setting up the sensor".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        sensor.failControl = false;

        // Reads that never succeed stop measuring with an error toast. The closing command with
        // byte 8 of -5 is still sent afterwards.
        sensor.failingReads = Integer.MAX_VALUE;
        press();
        waitFor(() -> "Error reading from the sensor".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        waitFor(() -> sensor.commands.get(sensor.commands.size() - 1)[8] == -5);
    }

    @Test
    public void followsPlugAndUnplug() throws Exception {
        // Here the activity exists first and the plug-in arrives as an event, reported by a toast
        // once the main looper idles.
        open();
        sensor.plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sensor detected", ShadowToast.getTextOfLatestToast());
        press();
        waitFor(() -> sensor.framesSent > 0);
        // Pulling the sensor out mid-run shows a toast and returns the button to play.
        sensor.pullOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sensor disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
    }

    @Test
    public void keepsAwakeAndRestarts() throws Exception {
        sensor.plugIn(true);
        open();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        press();
        // Measuring keeps the screen on through the window's FLAG_KEEP_SCREEN_ON flag, and
        // stopping clears it again.
        assertNotEquals(0, activity().getWindow().getAttributes().flags & keepOn);
        // Recreated as Android does for this app's target SDK: the state is saved before onStop.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity resumes measuring from the saved state, showing the pause icon
        // and a reading without another press.
        assertEquals(android.R.drawable.ic_media_pause, buttonImage());
        waitFor(() -> text(R.id.mainText).equals("73.2"));
        press();
        assertEquals(0, activity().getWindow().getAttributes().flags & keepOn);
        waitFor(() -> !sensor.claimed);

        // The settings play button targets MainActivity, declared singleTask, so newIntent hands
        // it to the existing activity and measuring starts again. The last press stops it.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.settingsPlayButton).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        controller.newIntent(intent);
        assertEquals(android.R.drawable.ic_media_pause, buttonImage());
        press();
    }

    /**
     * These lists are filled by the listener on the reader's thread, hence copy-on-write. read()
     * clears levels and blocks but not errors.
     */
    private final List<Float> levels = new CopyOnWriteArrayList<>();
    private final List<float[]> blocks = new CopyOnWriteArrayList<>();
    private final List<UsbSensor.SensorError> errors = new CopyOnWriteArrayList<>();

    /** Runs the app's sensor reader on the stand-in until the condition holds, then stops it. */
    private void read(int weighting, float rate, int squelch, Callable<Boolean> until) throws Exception {
        levels.clear();
        blocks.clear();
        sensor.plugIn(true);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Builds the reader directly on a connection opened through UsbManager, without the
        // activity. open() must return true before the fields are set and the threads started.
        UsbSensor reader = new UsbSensor(sensor.device, manager.openDevice(sensor.device));
        assertTrue(reader.open());
        reader.weighting = weighting;
        reader.updateRate = rate;
        reader.thresholdDb = squelch;
        // The reader's player is fully configured before either thread starts, and the player is
        // started first.
        reader.player = new PcmPlayer();
        reader.player.sampleRate = 22050;
        reader.player.streamType = 3;
        reader.player.channelConfig = 4;
        reader.player.audioFormat = 2;
        reader.player.mode = 1;
        reader.listener = new UsbSensor.SensorListener() {
            public void onError(UsbSensor.SensorError error) { errors.add(error); }
            public void onBlockLevels(float[] values) { blocks.add(values); }
            public void onLevel(float level) { levels.add(level); }
        };
        reader.player.start();
        reader.start();
        waitFor(until);
        // Stops the reader before its player, then waits for the sensor to be released so the next
        // read() can open it again.
        reader.stop();
        reader.player.stop();
        waitFor(() -> !sensor.claimed);
    }

    @Test
    public void levelsInBothWeightings() throws Exception {
        // Default samples read in DECIBELS give 73.15. WEIGHTED over samples a, a, a, b, b gives
        // 0.0894. sample(3, 0) gives exactly 0.
        read(UsbSensor.Weighting.DECIBELS, 100, 0, () -> !levels.isEmpty());
        assertEquals(73.15f, levels.get(0), 0.01f);
        short a = SensorStandIn.sample(1, 100), b = SensorStandIn.sample(2, 200);
        sensor.samples = new short[] {a, a, a, b, b};
        read(UsbSensor.Weighting.WEIGHTED, 100, 0, () -> !levels.isEmpty());
        assertEquals(0.0894f, levels.get(0), 0.0001f);
        sensor.samples = new short[] {SensorStandIn.sample(3, 0)};
        read(UsbSensor.Weighting.DECIBELS, 100, 0, () -> !levels.isEmpty());
        assertEquals(0f, levels.get(0), 0f);
    }

    @Test
    public void splitsFramesByUpdateRate() throws Exception {
        // Block length falls as the rate rises: 1 gives 100, 10 gives 10 and 100 gives 1, while
        // 0.1 gives 1102 rather than 1000. The last value of every block is 73.15.
        float[] rates = {.1f, 1, 10, 100};
        int[] counts = {1102, 100, 10, 1};
        for (int i = 0; i < rates.length; i++) {
            read(UsbSensor.Weighting.DECIBELS, rates[i], 0, () -> !blocks.isEmpty());
            assertEquals(counts[i], blocks.get(0).length);
            assertEquals(73.15f, blocks.get(0)[counts[i] - 1], 0.01f);
        }
        // Above 100 a block holds one value while levels come faster. By the first block there are
        // at least 5 levels at 500 and at least 10 at 1000.
        for (float rate : new float[] {500, 1000}) {
            read(UsbSensor.Weighting.DECIBELS, rate, 0, () -> !blocks.isEmpty());
            assertEquals(1, blocks.get(0).length);
            assertTrue(levels.size() >= (int) (rate / 100));
        }
    }

    @Test
    public void squelchesSamplesBelowTheThreshold() throws Exception {
        // With squelch 40, sample(3, 20) is written as 0 while sample(3, 21) passes as 21 << 4 =
        // 336. With squelch 0 the first sample is written as 20 << 4 = 320.
        sensor.samples = new short[] {SensorStandIn.sample(3, 20), SensorStandIn.sample(3, 21)};
        read(UsbSensor.Weighting.DECIBELS, 100, 40, () -> !RecordingAudioTrack.written.isEmpty());
        assertEquals(0, RecordingAudioTrack.written.get(0)[0]);
        assertEquals(21 << 4, RecordingAudioTrack.written.get(0)[1]);
        RecordingAudioTrack.written.clear();
        read(UsbSensor.Weighting.DECIBELS, 100, 0, () -> !RecordingAudioTrack.written.isEmpty());
        assertEquals(20 << 4, RecordingAudioTrack.written.get(0)[0]);
    }

    @Test
    public void retriesFailedReads() throws Exception {
        // Two failed reads are absorbed, and a level still arrives with no error. Three failed
        // reads end the run with one FailureToRead error and no level. The final command then has
        // byte 8 of -5, as in a normal stop.
        sensor.failingReads = 2;
        read(UsbSensor.Weighting.DECIBELS, 100, 0, () -> !levels.isEmpty());
        assertTrue(errors.isEmpty());
        sensor.failingReads = 3;
        read(UsbSensor.Weighting.DECIBELS, 100, 0, () -> !errors.isEmpty());
        assertEquals(Arrays.asList(UsbSensor.SensorError.FailureToRead), errors);
        assertTrue(levels.isEmpty());
        assertEquals(-5, sensor.commands.get(sensor.commands.size() - 1)[8]);
    }
}
