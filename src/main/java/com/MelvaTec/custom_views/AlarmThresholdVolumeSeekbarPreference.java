/*
 * Lets the user choose an alarm volume on a seek bar in a dialog, shown as a percentage, and
 * stores it as a string preference. onSetInitialValue loads value, and onBindDialogView parses it
 * to place the bar and label. The bar listener records the released position in changedValue. A
 * test button plays a short alarm tone at the pending or saved volume through a ToneGenerator kept
 * between clicks. onDialogClosed saves the pending value on OK and always releases that generator.
 */
package com.MelvaTec.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.DialogPreference;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelvaTec.R;

public class AlarmThresholdVolumeSeekbarPreference extends DialogPreference {
    /**
     * Fallback read by onSetInitialValue when restoring and nothing is stored yet.
     */
    private final String defaultValue = getContext().getString(R.string.pref_audio_alarm_volume_default);
    private final String dbUnit = getContext().getString(R.string.text_dB);
    private final String summaryText = getContext().getString(R.string.pref_audio_alarm_volume_summary);

    /**
     * Last saved string. It is parsed as an int for the bar position and, when no change is
     * pending, as the tone volume.
     */
    public String value;
    private TextView valueText;
    private AppCompatButton testButton;
    /**
     * Null until a drag ends in the current dialog. Both the test button and onDialogClosed treat
     * null as "no change".
     */
    private String changedValue;

    /**
     * Lives across button clicks within one dialog opening and is released and cleared in
     * onDialogClosed.
     */
    private ToneGenerator toneGenerator;
    /**
     * Volume string the current toneGenerator was built with. It is compared with the wanted
     * volume to decide whether the generator can be reused.
     */
    private String toneValue;

    public AlarmThresholdVolumeSeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.alarm_volume_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Zero shows the summary text; any other value is shown as a percentage, for example 75 as
     * "75%".
     */
    private void updateLabel(int value) {
        if(value == 0) {
            valueText.setText(summaryText);
        } else {
            String percentString = value + "%";
            valueText.setText(percentString);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Cleared on each bind so a drag from a cancelled opening is neither tested nor saved.
        changedValue = null;
        AppCompatSeekBar seekBar = (AppCompatSeekBar)view.findViewById(R.id.settings_seek_bar);
        valueText = (TextView)view.findViewById(R.id.settings_seek_bar_text);
        testButton = (AppCompatButton)view.findViewById(R.id.settings_alarm_test_checkbox);

        // A ToneGenerator's volume is fixed when it is built, so a new one is needed whenever the
        // volume to test differs. The existing one is reused only when it was built at the volume
        // to test: the recorded change, or the stored value when there is none.
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because changedValue changes only when a drag ends, a tone played mid-drag uses
                // the last released position.
                final String testValue = changedValue != null ? changedValue : value;
                if(toneGenerator != null && testValue.equals(toneValue)) {
                    // Plays the call-guard tone for 200 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                } else {
                    // The old generator is released before it is replaced, so only one is held at
                    // a time.
                    if(toneGenerator != null) toneGenerator.release();
                    // ToneGenerator takes its volume as 0 to 100, the same numbers the bar stores.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, Integer.parseInt(testValue));
                    toneValue = testValue;
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                }
            }
        });

        int setValue = Integer.parseInt(this.value);
        // Called directly because the bar listener is attached only after the initial setProgress.
        this.updateLabel(setValue);

        seekBar.setProgress(setValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateLabel(i);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the position where the drag ends is recorded; onProgressChanged only
                // relabels.
                changedValue = String.valueOf(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Saves only on OK, after a finished drag, and if no change listener vetoes the string.
        if(positiveResult && changedValue != null && callChangeListener(changedValue)) {
            this.persistValue(changedValue);
        }
        // The test tone's generator is released with the dialog.
        if(toneGenerator != null) {
            toneGenerator.release();
            // Nulling the field makes the next test in a later opening build a fresh generator.
            toneGenerator = null;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int i) {
        return a.getString(i);
    }

    @Override
    protected void onSetInitialValue(boolean restored, Object defaultValue) {
        // On restore the stored string wins over defaultValue; otherwise the XML default is stored
        // immediately.
        persistValue(restored ? this.getPersistedString(this.defaultValue) : (String)defaultValue);
    }

    /**
     * Updates both the field and the stored preference.
     */
    private void persistValue(String value) {
        this.value = value;
        this.persistString(value);
    }
}
