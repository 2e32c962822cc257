/*
 * Drives MainActivity under Robolectric with a SensorStandIn plugged in, and checks the graph
 * fragment's chart through its first data set. The helpers open the activity, toggle measuring
 * with the start/stop button, and wait through MeasureTest.waitFor until results from the sensor
 * thread reach the main looper. stop() returns only once the sensor is no longer claimed, so the
 * next press starts cleanly. Preferences written with MeasureTest.setPref before open() shape a
 * run. Preferences written while the activity lives are checked for their immediate effect on the
 * chart, the alarm thread and the labels.
 */
package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.MelvaTec.stubs.SensorStandIn;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The graph, the alarm, graph export and live setting changes. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own SensorStandIn
     * object.
     */
    private final SensorStandIn sensor = new SensorStandIn();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void open() {
        // The sensor is plugged in before the activity is built, so it is already present when
        // setup() runs the lifecycle.
        sensor.plugIn(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void press() {
        TableTest.click(activity, R.id.startStopButton);
    }

    private void stop() throws Exception {
        // Pressing stops measuring. Waiting for claimed to drop means the sensor is released
        // before the test reads the chart or presses again.
        press();
        MeasureTest.waitFor(() -> !sensor.claimed);
    }

    private GraphFragment graph() {
        // Index 1 relies on the fragment manager listing the graph fragment second, and every
        // helper below depends on it.
        return (GraphFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    private LineChart chart() {
        return (LineChart) graph().getView().findViewById(R.id.dataGraph);
    }

    private List<i> points() {
        // Returns the entry list of data set 0 of the chart's data. Every assertion on points goes
        // through this list.
        return ((k) ((j) chart().getData()).c(0)).q();
    }

    @Test
    public void graphBuffersScrollsAndSurvivesRecreation() throws Exception {
        // At this time constant the asserts below expect b() to step by 0.01 per point. With 40
        // points, last is 39, so the first is near -0.39 and the last is 0.
        MeasureTest.setPref("pref_audio_time_constant", "10");
        open();
        press();
        MeasureTest.waitFor(() -> points().size() >= 40);
        stop();
        List<i> points = points();
        int last = points.size() - 1;
        assertEquals(0f, points.get(last).b(), 1e-4f);
        assertEquals(-0.01f * last, points.get(0).b(), 1e-3f);
        // 73.15 is shown rounded to one decimal, as "73.2", in the graph's number display.
        assertEquals(73.15f, points.get(last).a(), 0.01f);
        assertEquals("73.2", ((TextView) activity.findViewById(R.id.graphNumberDisplay)).getText().toString());

        // The state is saved before stop, and a new activity is built from that bundle. The
        // buffered points must come back with the same count and the same first b() value.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        assertEquals(last + 1, points().size());
        assertEquals(-0.01f * last, points().get(0).b(), 1e-3f);

        // Changing the time constant while the activity lives empties the buffer, so the next run
        // starts from zero points.
        MeasureTest.setPref("pref_audio_time_constant", ".1");
        assertTrue(points().isEmpty());
        press();
        // The buffer stops at 10000 points. At ".1" the step is 0.0001, so the first point sits at
        // -0.0001 × 9999 = -0.9999.
        MeasureTest.waitFor(() -> points().size() == 10000);
        // Swapping the samples lifts the newest a() value above 79, while the oldest stays at
        // 73.15 and the size stays 10000, so the buffer scrolls rather than grows.
        sensor.samples = new short[] {SensorStandIn.sample(3, 2000)};
        MeasureTest.waitFor(() -> points().get(9999).a() > 79f);
        stop();
        assertEquals(10000, points().size());
        assertEquals(-0.9999f, points().get(0).b(), 1e-4f);
        assertEquals(73.15f, points().get(0).a(), 0.01f);
        assertEquals(0f, points().get(9999).b(), 1e-4f);
    }

    private Thread alarm() {
        // Reads the fragment's private alarmThread field by reflection. It can be null, which the
        // wait below allows for.
        return ReflectionHelpers.getField(graph(), "alarmThread");
    }

    @Test
    public void alarmTonesOrHalts() throws Exception {
        // With the alarm at 70, the steady 73.15 reading has a live alarm thread. Lowering the
        // samples ends that thread, after a CDMA alert call guard tone has been played.
        MeasureTest.setPref("pref_audio_alarm", "70");
        open();
        press();
        MeasureTest.waitFor(() -> alarm() != null && alarm().isAlive());
        sensor.samples = new short[] {SensorStandIn.sample(3, 10)};
        MeasureTest.waitFor(() -> !alarm().isAlive());
        assertEquals(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ShadowToneGenerator.getPlayedTones().get(0).type());
        stop();
        Thread tone = alarm();

        // With halt on and a loud sample, pressing start ends with the sensor released and the
        // play icon shown. No new alarm thread replaces the old one.
        sensor.samples = new short[] {SensorStandIn.sample(3, 1000)};
        MeasureTest.setPref("pref_audio_alarm_halt", true);
        press();
        MeasureTest.waitFor(() -> !sensor.claimed);
        assertSame(tone, alarm());
        assertEquals(android.R.drawable.ic_media_play, MeasureTest.buttonImage(activity));

        // An alarm of "0" lets measuring run past 30 points with no new alarm thread.
        MeasureTest.setPref("pref_audio_alarm", "0");
        press();
        MeasureTest.waitFor(() -> points().size() > 30);
        stop();
        assertSame(tone, alarm());

        // With the alarm still at "0", switching to mV and then turning halt off mid-run neither
        // stops measuring nor starts a new alarm thread.
        MeasureTest.setPref("pref_output_mode", "mV");
        int start = points().size();
        press();
        MeasureTest.waitFor(() -> points().size() > start + 30);
        assertTrue(sensor.claimed);
        MeasureTest.setPref("pref_audio_alarm_halt", false);
        MeasureTest.waitFor(() -> points().size() > start + 60);
        stop();
        assertSame(tone, alarm());
    }

    @Test
    public void menuExportsTheGraph() throws Exception {
        open();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Idles the main looper so the page change is processed before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_export_graph);
        // With no points, export only shows a toast and starts no share activity.
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        press();
        MeasureTest.waitFor(() -> points().size() >= 2);
        stop();
        shadowOf(activity).clickMenuItem(R.id.action_export_graph);
        // Once there are at least two points, export is a plain-text share. Its text starts with a
        // header and ends with the newest points, with times counting back from 0 in steps of 0.1
        // in this run.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        String[] lines = share.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("Seconds, Decibels", lines[0]);
        assertEquals("-0.1, 73.2", lines[lines.length - 2]);
        assertEquals("0, 73.2", lines[lines.length - 1]);
    }

    @Test
    public void settingsTakeEffectLive() throws Exception {
        // Every setting is written while measuring runs, so each assert checks the live chart and
        // fragment without a restart.
        open();
        press();
        MeasureTest.setPref("pref_audio_auto_squelch", "40");
        // The squelch becomes the left axis's first limit line, and the alarm becomes the right
        // axis's first limit line.
        assertEquals(40f, chart().getAxisLeft().limitLines.get(0).value, 0f);
        MeasureTest.setPref("pref_audio_alarm", "60");
        assertEquals(60f, chart().getAxisRight().limitLines.get(0).value, 0f);
        MeasureTest.setPref("pref_audio_time_constant", "1000");
        assertEquals(1000f, graph().timeSpan, 0f);
        // The x axis value is the time span times ten, negated: 1000 gives -10000.
        assertEquals(-10000f, chart().getXAxis().v, 0f);
        // Changing the volume replaces the ToneGenerator object rather than keeping the old one.
        ToneGenerator before = graph().toneGenerator;
        MeasureTest.setPref("pref_audio_alarm_volume", "80");
        assertNotSame(before, graph().toneGenerator);
        MeasureTest.setPref("pref_audio_alarm_halt", true);
        assertTrue(graph().haltAlarm);

        MeasureTest.setPref("pref_output_mode", "mV");
        // In mV mode the left axis value is 80, against 100 in ASL mode. Both limit lines are
        // converted: 40 dB becomes 0.0707 mV and 60 dB becomes 0.707 mV, a tenfold step for each
        // 20 dB.
        assertEquals(80f, chart().getAxisLeft().w, 0f);
        assertEquals("Millivolts", ((TextView) activity.findViewById(R.id.decibel_label)).getText().toString());
        assertEquals("mV", ((TextView) activity.findViewById(R.id.dBtext)).getText().toString());
        assertEquals(0.0707f, chart().getAxisLeft().limitLines.get(0).value, 1e-4f);
        assertEquals(0.707f, chart().getAxisRight().limitLines.get(0).value, 1e-3f);
        MeasureTest.setPref("pref_output_mode", "ASL");
        assertEquals(100f, chart().getAxisLeft().w, 0f);
        assertEquals("Decibels", ((TextView) activity.findViewById(R.id.decibel_label)).getText().toString());
        MeasureTest.setPref("pref_audio_auto_squelch", "0");
        // A squelch of "0" removes the left limit line altogether.
        assertTrue(chart().getAxisLeft().limitLines.isEmpty());
        stop();
    }
}
