/*
 * Plots a rolling window of level samples on a line chart, with two horizontal reference lines, a
 * beeping or halting alarm, CSV export and a numeric readout. onActivityCreated builds the chart
 * and its single data set from preferences, then calls setTimeSpan, createToneGenerator and
 * setUnits to configure it. Callers then feed batches through appendSamples and single readings
 * through displayValue. appendSamples keeps at most maxSamples points and checks added samples
 * with checkAlarm, which shares alarmCounter and alarmThread with stopAlarm and setAlarmLine.
 * Points are saved as flat pairs in onSaveInstanceState and restored on the next
 * onActivityCreated.
 */
package com.MelvaTec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.MelvaTec.sensor.UsbSensor;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;
import com.github.mikephil.charting.g.b.e;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment retains its instance, so these fields outlive configuration changes, while chart
 * and numberDisplay are reassigned in onActivityCreated each time a view is built.
 */
public final class GraphFragment extends Fragment
{
    private final String dataKey = "data";
    private LineChart chart;
    /**
     * Cap on points in the data set; with secondsPerSample it sets the visible span, since
     * maxSamples * secondsPerSample = 10 * timeSpan.
     */
    private final int maxSamples = 10000;
    /**
     * Spacing between consecutive points on the x axis, timeSpan / 1000; for a timeSpan of 1 it is
     * 0.001.
     */
    private float secondsPerSample;
    /**
     * Package-visible and shared with the alarm thread; replaced by createToneGenerator and
     * released in onDestroy.
     */
    ToneGenerator toneGenerator;
    private AppCompatTextView numberDisplay;
    /**
     * True when units are not decibels; alarm and squelch settings are then converted from dB with
     * dbToVoltage before use.
     */
    private boolean millivoltMode;
    /**
     * Number of consecutive samples at or above alarmThreshold; reset by any lower sample, by a
     * trigger and by setAlarmLine.
     */
    private float alarmCounter;
    /**
     * Zero switches checkAlarm off entirely.
     */
    private float alarmThreshold;
    /**
     * Consecutive over-threshold samples needed to trigger, so a single spike does not.
     */
    private final int alarmCountLimit = 10;
    /**
     * At most one live beep thread; checkAlarm starts a new one only when this is null or
     * finished.
     */
    private Thread alarmThread;
    float timeSpan;
    /**
     * When true, a trigger stops acquisition through MainActivity.toggleRunning instead of
     * beeping.
     */
    public boolean haltAlarm;

    public GraphFragment()
    {

    }

    public static GraphFragment newInstance()
    {
        return new GraphFragment();
    }

    /**
     * Returns 0.000707 * 10^(db/20), written as a power of ten; each 20 dB multiplies by ten, so 0
     * dB gives 0.000707 and 20 dB gives 0.00707.
     */
    private static float dbToVoltage(final double db)
    {
        final double threshold = 0.000707;
        final double base = 10.0;
        return (float)Math.pow(base, Math.log10(threshold) + (db / 20.0));
    }

    /**
     * Applies one fixed sequence of settings; onActivityCreated passes the x axis and both y axes
     * through it so they share a style.
     */
    private static void styleAxis(final com.github.mikephil.charting.c.a_2 axis)
    {
        axis.a(true);
        axis.f();
        axis.c();
        axis.a();
        axis.c(10f);
        axis.t();
    }

    /**
     * Returns true only on the sample that completes alarmCountLimit consecutive readings at or
     * above the threshold, e.g. the tenth in a row; the counter then restarts, so a sustained
     * level triggers again every ten samples.
     */
    private boolean checkAlarm(final float value)
    {
        boolean result = false;
        if(alarmThreshold != 0f)
        {
            if(value >= alarmThreshold)
            {
                ++alarmCounter;
                if(alarmCounter >= alarmCountLimit)
                {
                    // While a beep thread is still alive, a further trigger neither starts a
                    // second one nor halts, but still resets the counter and reports true.
                    if(alarmThread == null || !alarmThread.isAlive())
                    {
                        if(haltAlarm)
                        {
                            // Assumes the fragment is attached to a MainActivity; the cast fails
                            // under any other host.
                            final MainActivity main = (MainActivity)getActivity();
                            main.toggleRunning();
                        }
                        else
                        {
                            alarmThread = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    // SystemClock.sleep is not cut short by an interrupt but keeps
                                    // the flag set, so the loop ends at this check within one
                                    // cycle; interrupted() also clears the flag.
                                    while(!interrupted())
                                    {
                                        // A 150 ms tone every 400 ms, repeated until stopAlarm
                                        // interrupts the thread.
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150);
                                        SystemClock.sleep(400);
                                    }
                                }
                            };
                            alarmThread.start();
                        }
                    }
                    alarmCounter = 0f;
                    result = true;
                }
            }
            else
            {
                // Any sample below the threshold breaks the run and silences a beeping alarm.
                alarmCounter = 0f;
                stopAlarm();
            }
        }
        return result;
    }

    public void stopAlarm()
    {
        // Interrupting only a live thread that is not yet interrupted means the repeated calls
        // made for each low sample do nothing extra.
        if(alarmThread != null && alarmThread.isAlive() && !alarmThread.isInterrupted())
        {
            alarmThread.interrupt();
        }
    }

    /**
     * Requires chart to be set, so it can only run after onActivityCreated.
     */
    public void refreshChart()
    {
        chart.h();
        chart.invalidate();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_graph, viewGroup, false);
    }

    /**
     * Needs the chart and its data set from onActivityCreated, because it reads data set 0. The x
     * axis runs from -(maxSamples * seconds / 1000) to 0, so seconds = 1 shows the last 10 at
     * 0.001 per point.
     */
    public void setTimeSpan(final float seconds)
    {
        timeSpan = seconds;
        secondsPerSample = timeSpan / 1000f;
        final f xAxis = chart.getXAxis();
        xAxis.a(-(maxSamples * seconds / 1000f));
        xAxis.b(0f);
        chart.j();
        // The first argument of this call is picked from the span; a span that is neither below 1
        // nor one of 1, 10, 100, 500 or 1000 (for example 2) skips the call and keeps the earlier
        // setting.
        if(seconds < 1.0f) {
            chart.a(2.0f, 1.0f, 0.0f, 0.0f);
        }
        else if(seconds == 1.0f) {
            chart.a(10.0f, 1.0f, 0.0f, 0.0f);
        }
        else if(seconds == 10.0f) {
            chart.a(20.0f, 1.0f, 0.0f, 0.0f);
        }
        else if(seconds == 100.0f) {
            chart.a(40.0f, 1.0f, 0.0f, 0.0f);
        }
        else if(seconds == 500.0f) {
            chart.a(60.0f, 1.0f, 0.0f, 0.0f);
        }
        else if(seconds == 1000.0f) {
            chart.a(80.0f, 1.0f, 0.0f, 0.0f);
        }
        chart.b(g.a_2.b);
        final j data = (j)chart.getData();
        final k set = (k)data.c(0);
        set.v();
        refreshChart();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining keeps the alarm thread, tone generator and flags alive across configuration
        // changes while the view and chart are rebuilt.
        setRetainInstance(true);
        alarmThread = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The alarm tone's generator is released with the fragment.
        if(toneGenerator != null)
        {
            toneGenerator.release();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_graph, menu);
    }

    /**
     * Points are right-aligned at x = 0 with secondsPerSample spacing. The case depends on
     * overflow, the count that would exceed maxSamples: room for all, a full buffer that scrolls
     * in place, or a partial fit that is split and retried.
     */
    public void appendSamples(float[] samples)
    {
        int sampleIndex = 0;
        List<i> values;
        int overflow;
        while(true)
        {
            final j data = (j) chart.getData();
            final k set = (k) data.c(0);
            values = set.q();
            overflow = values.size() + samples.length - maxSamples;
            // Total x width of the batch; existing points move left by it so that the newest
            // sample lands at 0.
            float offset = secondsPerSample * samples.length;
            if(overflow <= 0)
            {
                // shift the existing points left to make room for the new ones
                for(final i point : values)
                {
                    point.a(point.b() - offset);
                }
                for(; sampleIndex < samples.length; ++sampleIndex)
                {
                    // Example: 3 samples at 0.001 spacing give an offset of 0.003, the old points
                    // move left 0.003 and the new ones land at -0.002, -0.001 and 0.
                    offset = offset - secondsPerSample;
                    final i newValue = new i(0f - offset, samples[sampleIndex]);
                    set.b(newValue);
                    // The first sample that triggers the alarm ends the call, and later samples in
                    // the batch are not added.
                    if(checkAlarm(samples[sampleIndex]))
                        return;
                }
                return;
            }
            else if(overflow >= samples.length)
            {
                // Reached when the buffer is already full, where overflow equals samples.length.
                break;
            }
            else
            {
                // fill the buffer up first, then handle the rest as a full buffer
                final float[] oldSamples = new float[maxSamples - values.size()];
                final float[] newSamples = new float[samples.length - oldSamples.length];
                System.arraycopy(samples, 0, oldSamples, 0, oldSamples.length);
                System.arraycopy(samples, oldSamples.length, newSamples, 0, newSamples.length);
                // Example: 9998 points and 5 samples give overflow 3; the first 2 samples fill the
                // buffer through this recursive call, which takes the room path, and the other 3
                // loop back and now take the full-buffer path.
                appendSamples(oldSamples);
                samples = newSamples;
            }
        }
        // buffer is full: scroll the values and write the new samples at the end
        for (int index = 0; index < maxSamples - overflow; ++index) {
            // Only field e is rewritten, so each point keeps its place and takes what a() returns
            // for the point overflow places later; with 4 new samples, point 0 takes point 4's, up
            // to point 9995.
            values.get(index).e = values.get(index + overflow).a();
        }
        for (int index = maxSamples - overflow; index < maxSamples; ++index) {
            // The last overflow slots take the new samples in order; a triggering sample stops the
            // loop, and later slots keep their previous contents.
            values.get(index).e = samples[sampleIndex];
            if (checkAlarm(samples[sampleIndex])) {
                break;
            }
            ++sampleIndex;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;
        switch(item.getItemId())
        {
            // Builds a two-column CSV from the data set and offers it as plain text through
            // ACTION_SEND; an empty set only shows a toast, and either way the item counts as
            // handled.
            case R.id.action_export_graph:
            {
                final StringBuilder csv = new StringBuilder("");
                final j data = (j)chart.getData();
                final k set = (k)data.c(0);
                final List<i> values = set.q();
                if(values.size() <= 0)
                {
                    Toast.makeText(getContext(), getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    csv.append(getString(R.string.label_seconds));
                    csv.append(", ");
                    final com.github.mikephil.charting.c.a_2 leftAxis = chart.getAxisLeft();
                    final DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(4);
                    final DecimalFormat levelFormat = new DecimalFormat();
                    // A leftAxis.w of 99 or more selects a dB header with one decimal, otherwise
                    // millivolts with up to six; the first column is written with up to four
                    // decimals.
                    if (leftAxis.w >= 99.0f) {
                        levelFormat.setMaximumFractionDigits(1);
                        csv.append(getString(R.string.label_decibels));
                    } else {
                        levelFormat.setMaximumFractionDigits(6);
                        csv.append(getString(R.string.label_millivolts));
                    }
                    csv.append("\n");
                    for (final i point : values) {
                        csv.append(decimalFormat.format(point.b()));
                        csv.append(", ");
                        csv.append(levelFormat.format(point.a()));
                        csv.append("\n");
                    }
                    final Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, csv.toString());
                    share.setType("text/plain");
                    // Started directly without a chooser, so startActivity throws
                    // ActivityNotFoundException when no app accepts ACTION_SEND text.
                    startActivity(share);
                }
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Draws the squelch level on the left axis in the accent colour; in millivolt mode a non-zero
     * dB setting is converted first, so 20 becomes 0.00707.
     */
    public void setSquelchLine(float squelch)
    {

        if(millivoltMode && squelch != 0.0f)
        {
            squelch = dbToVoltage(squelch);
        }
        g squelchAxis = chart.getAxisLeft();
        squelchAxis.k();
        // A zero squelch only clears the old line; it is not converted, so it does in millivolt mode too.
        if (squelch != 0.0f) {
            d line = new d(squelch, getString(R.string.pref_audio_auto_squelch_label));
            line.c(14.0f);
            line.c = getResources().getColor(R.color.colorAccent);
            squelchAxis.a(line);
        }
    }

    public void setAlarmLine(float alarm)
    {
        if(millivoltMode && alarm != 0.0f)
        {
            alarm = dbToVoltage(alarm);
        }
        // The threshold is compared against plotted samples; in millivolt mode a setting other than
        // 0 is read as dB and converted, and 0 stays 0, so the alarm stays off.
        alarmThreshold = alarm;
        // A new threshold starts its count fresh, so readings counted against the old one cannot
        // trigger it.
        alarmCounter = 0f;
        g alarmAxis = chart.getAxisRight();
        alarmAxis.k();
        // The alarm line goes on the right axis, apart from the squelch line on the left.
        if (alarm != 0.0f) {
            d line = new d(alarm, getString(R.string.pref_audio_alarm_label));
            line.c(14.0f);
            line.c = Color.BLUE;
            line.g = d.a_2.a;
            alarmAxis.a(line);
        }
    }

    /**
     * Runs once the view exists: it reads preferences, builds the chart, then calls setTimeSpan,
     * createToneGenerator and setUnits, each of which needs the chart and its data set in place
     * first.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        numberDisplay = (AppCompatTextView)getView().findViewById(R.id.graphNumberDisplay);
        alarmCounter = 0f;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored time constant and alarm volume strings must parse as a float and an int;
        // anything else throws here.
        final float timeConstantDefault = Float.parseFloat(prefs.getString(getString(R.string.pref_audio_time_constant_key), getString(R.string.pref_audio_time_constant_default)));
        final String alarmDefault = prefs.getString(getString(R.string.pref_audio_alarm_volume_key), getString(R.string.pref_audio_alarm_volume_default));
        final String output = prefs.getString(getString(R.string.pref_output_mode_key), getString(R.string.pref_output_mode_default));
        haltAlarm = prefs.getBoolean(getString(R.string.pref_audio_alarm_halt_key), Boolean.parseBoolean(getString(R.string.pref_audio_alarm_halt_default)));

        chart = (LineChart) getView().findViewById(R.id.dataGraph);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDescription("");
        chart.getLegend().a(false);
        final f xAxis = chart.getXAxis();
        final g leftAxis = chart.getAxisLeft();
        final g rightAxis = chart.getAxisRight();
        styleAxis(rightAxis);
        styleAxis(xAxis);
        styleAxis(leftAxis);
        rightAxis.M = g.b.a;
        leftAxis.M = g.b.a;
        rightAxis.a(0.0f);
        leftAxis.a(0.0f);
        xAxis.L = f.a_2.b;
        xAxis.K = true;

        // The one data set, created empty and filled by appendSamples or by the restore below;
        // every other method reads it as data set 0.
        final k set = new k(new ArrayList<i>(), " ");
        set.c(g.a_2.a);
        set.d();
        set.s = com.github.mikephil.charting.k.h.a(2.0f);
        set.q = false;
        set.k();

        final ArrayList<e> dataSets = new ArrayList<>();
        dataSets.add(set);

        final j data = new j(dataSets);
        chart.q();
        chart.setData(data);
        // Called only after setData, because setTimeSpan reads data set 0.
        setTimeSpan(timeConstantDefault);
        createToneGenerator(Integer.parseInt(alarmDefault));
        // Only the output mode "ASL" plots decibels; any other value selects millivolts.
        if(output.equals("ASL"))
        {
            setUnits(UsbSensor.Weighting.DECIBELS);
        }
        else
        {
            setUnits(UsbSensor.Weighting.WEIGHTED);
        }

        if(savedInstanceState != null)
        {
            final float[] samples = savedInstanceState.getFloatArray(dataKey);
            if(samples != null)
            {
                // Saved data is x, y pairs as written by onSaveInstanceState; a trailing odd value is
                // ignored, and restored points keep their saved x values.
                for(int index = 0; index < samples.length - 1; index += 2)
                {
                    final i newValue = new i(samples[index], samples[index + 1]);
                    set.a(newValue);
                }
                refreshChart();
            }
        }
    }

    /**
     * Any value other than DECIBELS is treated as millivolts. The mode flag is set before the
     * lines are redrawn, because setAlarmLine and setSquelchLine read it to decide whether to
     * convert.
     */
    public void setUnits(int units)
    {
        final g leftAxis = chart.getAxisLeft();
        final g rightAxis = chart.getAxisRight();
        final TextView unitLabel = (TextView)getView().findViewById(R.id.decibel_label);
        if(units == UsbSensor.Weighting.DECIBELS)
        {
            millivoltMode = false;
            leftAxis.b(100f);
            rightAxis.b(100f);
            unitLabel.setText(getString(R.string.label_decibels));
        }
        else
        {
            millivoltMode = true;
            leftAxis.b(80f);
            rightAxis.b(80f);
            unitLabel.setText(getString(R.string.label_millivolts));
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String alarmDefault = prefs.getString(getString(R.string.pref_audio_alarm_key), getString(R.string.pref_audio_alarm_default));
        final String squelchDefault = prefs.getString(getString(R.string.pref_audio_auto_squelch_key), getString(R.string.pref_audio_auto_squelch_default));
        // The alarm and squelch values are reread so that both lines and the threshold follow the
        // new units; they must be whole numbers for Integer.parseInt.
        setAlarmLine(Integer.parseInt(alarmDefault));
        setSquelchLine(Integer.parseInt(squelchDefault));
        if(millivoltMode)
        {
            chart.a(1f, 5000f, 0f, 0f);
            chart.b(g.a_2.b);
        }
        refreshChart();
    }



    @Override
    public void onSaveInstanceState(final Bundle saveData)
    {
        super.onSaveInstanceState(saveData);
        final j data = (j)chart.getData();
        final List<i> values = ((k)data.c(0)).q();
        // Two floats per point, b() then a(), the order onActivityCreated reads them back in; a
        // full buffer gives 20000 floats.
        final float[] samples = new float[values.size() * 2];
        for(int index = 0, i = 0; i < values.size(); ++i)
        {
            samples[index++] = values.get(i).b();
            samples[index++] = values.get(i).a();
        }
        saveData.putFloatArray(dataKey, samples);
    }

    public boolean displayValue(final float value)
    {
        boolean result;
        // Any failure, including numberDisplay still being null before onActivityCreated has run, is
        // returned as false instead of thrown.
        try
        {
            // The pattern forces one fraction digit, so 3 shows as 3.0 and 12.34 as 12.3.
            final DecimalFormat decimalFormat = new DecimalFormat("0.0");
            decimalFormat.setMaximumFractionDigits(1);
            numberDisplay.setText(decimalFormat.format(value));
            result = true;
        }
        catch(final Exception e)
        {
            result = false;
        }
        return result;
    }

    public void createToneGenerator(final int volume)
    {
        // Volume uses ToneGenerator's 0 to 100 scale; the tone thread reads this field on every
        // beep, so a new generator takes effect without restarting it. The old one is released
        // once it is replaced.
        final ToneGenerator oldGenerator = toneGenerator;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
        if(oldGenerator != null)
        {
            oldGenerator.release();
        }
    }
}
