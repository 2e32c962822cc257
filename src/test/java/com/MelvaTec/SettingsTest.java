/*
 * Checks MainActivity's menu and SettingsActivity: preference summaries, the help dialog, the play
 * and navigation buttons, and the seek-bar dialogs for gain, thresholds and alarm volume. Dialogs
 * are opened the way a row tap opens them, then changed through their seek bar and buttons. The
 * main looper is idled after each step, so click handlers finish before summaries or stored values
 * are read. The VolumeTone shadow records the construction volume of the generator each time a
 * tone starts.
 */
package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelvaTec.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main menu, the settings screen and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.VolumeTone.class)
public class SettingsTest {
    /** Records the volume each tone is played at. */
    @Implements(ToneGenerator.class)
    public static class VolumeTone extends ShadowToneGenerator {
        /**
         * The list is static, so it persists across tests. The volume test clears it before use.
         */
        static final List<Integer> played = new ArrayList<>();
        /**
         * Set by the shadowed constructor, so each generator reports the volume it was built with.
         */
        private int volume;

        @Implementation
        protected void __constructor__(int streamType, int volume) {
            this.volume = volume;
        }

        @Implementation
        protected boolean startTone(int toneType, int durationMs) {
            played.add(volume);
            // Calling through keeps ShadowToneGenerator's own record, which getPlayedTones reads.
            return super.startTone(toneType, durationMs);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void mainMenuOpensSettingsAndHelp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings item starts SettingsActivity. The help item shows a dialog whose status
        // line follows whether the sensor is plugged in.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Smart Sensor", shadowOf(help).getTitle().toString());
        assertEquals("Version: 1.0\n\nSensor status: disconnected", shadowOf(help).getMessage().toString());
        // Plugging in and idling the main looper changes the status to connected in the next help
        // dialog.
        new SensorStandIn().plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("Version: 1.0\n\nSensor status: connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsScreenShowsAndFollowsSummaries() {
        // All values are committed before SettingsActivity is built, so the summaries shown at
        // creation come from them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_gain", "43")
                .putString("pref_audio_time_constant", "1000").putString("pref_audio_auto_squelch", "40")
                .putString("pref_audio_alarm", "0").putString("pref_audio_alarm_volume", "0").commit();
        settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("43dB", summary("pref_gain"));
        // The time-constant summary changes its unit with the value: "1000" reads as 1 second,
        // ".1" as 100 µs and "10" as 10ms.
        assertEquals("1 second", summary("pref_audio_time_constant"));
        assertEquals("40dB (0.0707mV)", summary("pref_audio_auto_squelch"));
        // An alarm of "0" reads as Off, and a volume of "0" reads as Silent.
        assertEquals("Off", summary("pref_audio_alarm"));
        assertEquals("Silent", summary("pref_audio_alarm_volume"));
        ((ListPreference) settings.findPreference("pref_audio_time_constant")).setValue(".1");
        assertEquals("100 µs", summary("pref_audio_time_constant"));
        ((ListPreference) settings.findPreference("pref_audio_time_constant")).setValue("10");
        assertEquals("10ms", summary("pref_audio_time_constant"));
        ((ListPreference) settings.findPreference("pref_output_mode")).setValue("mV");
        assertEquals("mV", summary("pref_output_mode"));

        settings.findViewById(R.id.settingsHelpButton).performClick();
        assertEquals("Settings help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        settings.findViewById(R.id.settingsPlayButton).performClick();
        Intent play = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        // The play button starts MainActivity with the Running extra set to true.
        assertTrue(play.getBooleanExtra("com.MelvaTec.Running", false));
        // The toolbar is the first child of the layout three levels above the preference list.
        LinearLayout root = (LinearLayout) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) root.getChildAt(0);
        assertFalse(settings.isFinishing());
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The navigation button is the toolbar's only ImageButton without an id.
            if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).getId() == View.NO_ID) bar.getChildAt(i).performClick();
        }
        // Clicking the navigation button finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    /** Opens a preference's dialog as a tap on its row does. */
    private AlertDialog openDialog(String key) {
        DialogPreference preference = (DialogPreference) settings.findPreference(key);
        // Uses the preference's order as its list position, so this works only while each
        // preference sits at the index of its order.
        settings.getListView().performItemClick(null, preference.getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is taken from the preference after the idle, once the click has shown it.
        return (AlertDialog) preference.getDialog();
    }

    private static void drag(AlertDialog dialog, int progress) {
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.settings_seek_bar);
        bar.setProgress(progress);
        // setProgress alone calls only onProgressChanged, so the stop-tracking callback is invoked
        // by hand, as a finished touch would invoke it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String label(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void close(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the dialog close and save before the caller reads summaries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsShowAndSaveValues() {
        MeasureTest.setPref("pref_gain", "43");
        settings = Robolectric.setupActivity(SettingsActivity.class);
        AlertDialog gain = openDialog("pref_gain");
        SeekBar gainBar = (SeekBar) gain.findViewById(R.id.settings_seek_bar);
        // A gain of 43 shows on the bar as 40. Dragging to 25 snaps back to 20 on release, and 20
        // shows as 32dB.
        assertEquals(40, gainBar.getProgress());
        assertEquals("43dB", label(gain, R.id.settings_seek_bar_text));
        drag(gain, 25);
        assertEquals(20, gainBar.getProgress());
        assertEquals("32dB", label(gain, R.id.settings_seek_bar_text));
        // Cancel leaves 43 stored. The same drag confirmed with the positive button stores 32.
        close(gain, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("43dB", summary("pref_gain"));
        gain = openDialog("pref_gain");
        drag(gain, 25);
        close(gain, DialogInterface.BUTTON_POSITIVE);
        assertEquals("32dB", summary("pref_gain"));
        gain = openDialog("pref_gain");
        ((CheckBox) gain.findViewById(R.id.settings_auto_gain_checkbox)).setChecked(true);
        // Auto gain disables the slider; it is stored as "0" and shown as Auto.
        assertFalse(gain.findViewById(R.id.settings_seek_bar).isEnabled());
        close(gain, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Auto", summary("pref_gain"));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_gain", null));

        for (String key : new String[] {"pref_audio_alarm", "pref_audio_auto_squelch"}) {
            AlertDialog threshold = openDialog(key);
            drag(threshold, 60);
            // Both threshold dialogs show the dB value with its mV equivalent, 60 dB being 0.707
            // mV. The summary joins the two.
            assertEquals("60dB", label(threshold, R.id.settings_seek_bar_text));
            assertEquals("0.707mV", label(threshold, R.id.settings_seek_bar_mv_text));
            close(threshold, DialogInterface.BUTTON_POSITIVE);
            assertEquals("60dB (0.707mV)", summary(key));
        }

        // Cleared here because earlier tests in the run may have added to the static list.
        VolumeTone.played.clear();
        AlertDialog volume = openDialog("pref_audio_alarm_volume");
        drag(volume, 80);
        assertEquals("80%", label(volume, R.id.settings_seek_bar_text));
        volume.findViewById(R.id.settings_alarm_test_checkbox).performClick();
        // The test checkbox plays tone type 93 at the slider's volume.
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        close(volume, DialogInterface.BUTTON_POSITIVE);
        assertEquals("80%", summary("pref_audio_alarm_volume"));
        // The test tone follows the slider back to the stored volume.
        volume = openDialog("pref_audio_alarm_volume");
        drag(volume, 30);
        volume.findViewById(R.id.settings_alarm_test_checkbox).performClick();
        drag(volume, 80);
        volume.findViewById(R.id.settings_alarm_test_checkbox).performClick();
        // Each started tone adds its generator's volume: 80 from the first dialog, then 30 and 80
        // from the second.
        assertEquals(Arrays.asList(80, 30, 80), VolumeTone.played);
    }
}
