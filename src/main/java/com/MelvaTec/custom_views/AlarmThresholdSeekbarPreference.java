/*
 * Lets the user pick an audio alarm threshold in dB on a seek bar inside a dialog, showing the
 * matching millivolt level, and stores it as a string preference. onSetInitialValue fills value
 * from storage or the XML default. Each time the dialog opens, onBindDialogView parses value to
 * place the bar and labels. The bar listener relabels while moving and records the final position
 * in changedValue. onDialogClosed saves that position only on OK.
 */
package com.MelvaTec.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelvaTec.R;

import java.text.DecimalFormat;

public class AlarmThresholdSeekbarPreference extends DialogPreference {
    /**
     * Fallback used by onSetInitialValue when restoring and nothing is stored yet.
     */
    private final String defaultValue = getContext().getString(R.string.pref_audio_alarm_default);
    private final String summaryText = getContext().getString(R.string.pref_audio_alarm_summary);
    private final String dbUnit = getContext().getString(R.string.text_dB);
    private final String mvUnit = getContext().getString(R.string.text_mV);

    /**
     * Last saved string; onBindDialogView runs Integer.parseInt on it, so it must hold a whole
     * number before the dialog opens.
     */
    public String value;
    private TextView voltageText;
    private TextView valueText;
    /**
     * Shared formatter whose maximum fraction digits updateLabels resets on each nonzero call; the
     * pattern keeps at least one fraction digit.
     */
    DecimalFormat format = new DecimalFormat("0.0");
    /**
     * Stays null unless a drag ends while the dialog is open, so pressing OK without touching the
     * bar saves nothing.
     */
    private String changedValue;

    public AlarmThresholdSeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.alarm_threshold_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Zero shows the summary text and blanks the voltage. Otherwise v = 10^(value/20) × 0.000707:
     * 60 gives 0.707 with up to four decimals, 80 gives 7.07 with up to three, and 100 gives 70.7
     * with up to two.
     */
    private void updateLabels(int value) {
        if(value == 0) {
            valueText.setText(summaryText);
            voltageText.setText("");
        } else {
            // Convert the dB value to a voltage with 0.000707 as reference
            float v = (float) Math.pow(10.0, value / 20.0 + Math.log10(0.000707));

            if(v < 1) format.setMaximumFractionDigits(4);
            else if(v < 10) format.setMaximumFractionDigits(3);
            else format.setMaximumFractionDigits(2);

            String dbString = value + dbUnit;
            String voltageString = format.format(v) + mvUnit;
            valueText.setText(dbString);
            voltageText.setText(voltageString);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Cleared on every bind so a drag from an earlier, cancelled opening is not saved later.
        changedValue = null;
        AppCompatSeekBar seekBar = (AppCompatSeekBar)view.findViewById(R.id.settings_seek_bar);
        valueText = (TextView)view.findViewById(R.id.settings_seek_bar_text);
        voltageText = (TextView)view.findViewById(R.id.settings_seek_bar_mv_text);

        int setValue = Integer.parseInt(this.value);
        // Labels are set here because the listener is attached only after setProgress, so that
        // call never reaches updateLabels.
        this.updateLabels(setValue);

        seekBar.setProgress(setValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateLabels(i);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the position where the drag ends is kept; onProgressChanged merely
                // relabels.
                changedValue = String.valueOf(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // callChangeListener lets a registered listener reject the new string, in which case
        // nothing is stored.
        if(positiveResult && changedValue != null && callChangeListener(changedValue)) {
            this.persistValue(changedValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int i) {
        return a.getString(i);
    }

    @Override
    protected void onSetInitialValue(boolean restored, Object defaultValue) {
        // On restore the stored string is read, falling back to defaultValue; otherwise the XML
        // default from onGetDefaultValue is stored at once.
        persistValue(restored ? this.getPersistedString(this.defaultValue) : (String)defaultValue);
    }

    /**
     * Keeps the in-memory value and the stored preference in step.
     */
    private void persistValue(String value) {
        this.value = value;
        this.persistString(value);
    }
}
