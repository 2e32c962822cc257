/*
 * Lets the user set the automatic squelch level in dB on a seek bar inside a dialog, with the
 * equivalent millivolt level shown beneath. It is stored as a string preference. onSetInitialValue
 * loads value, and onBindDialogView parses it each time the dialog opens to place the bar and
 * labels. The bar listener relabels as it moves and keeps the released position in changedValue.
 * onDialogClosed stores that position only when OK is pressed and the change listener accepts it.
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

public class AutoSquelchSeekbarPreference extends DialogPreference {

    /**
     * Used by onSetInitialValue when restoring with nothing stored.
     */
    private final String defaultValue = getContext().getString(R.string.pref_audio_auto_squelch_default);
    private final String dbUnit = getContext().getString(R.string.text_dB);
    private final String summaryText = getContext().getString(R.string.pref_audio_alarm_summary);
    private final String mvUnit = getContext().getString(R.string.text_mV);

    /**
     * Last stored string, parsed with Integer.parseInt on every bind, so it must be a whole
     * number.
     */
    public String value;
    private TextView voltageText;
    private TextView valueText;
    /**
     * Shared formatter; updateLabels changes its maximum fraction digits on each nonzero call.
     */
    DecimalFormat format = new DecimalFormat("0.0");
    /**
     * Null until a drag ends in the current dialog; OK without a drag stores nothing.
     */
    private String changedValue;

    public AutoSquelchSeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.squelch_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Zero shows summaryText with no voltage. For other values v = 10^(value/20) × 0.000707. For
     * example, 40 gives 0.0707 with up to four decimals, 80 gives 7.07 with up to three, and 100
     * gives 70.7 with up to two.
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
        // Reset on every bind so a change from a cancelled opening does not carry over.
        changedValue = null;
        AppCompatSeekBar seekBar = (AppCompatSeekBar)view.findViewById(R.id.settings_seek_bar);
        valueText = (TextView)view.findViewById(R.id.settings_seek_bar_text);
        voltageText = (TextView)view.findViewById(R.id.settings_seek_bar_mv_text);

        int setValue = Integer.parseInt(this.value);
        // Called directly since the listener is attached after setProgress and so does not see the
        // initial position.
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
                // The released position becomes the pending value; intermediate positions only
                // update the labels.
                changedValue = String.valueOf(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // callChangeListener can veto the new string, leaving the stored value unchanged.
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
        // On restore the stored string is read, with defaultValue as fallback; otherwise the XML
        // default is stored at once.
        persistValue(restored ? this.getPersistedString(this.defaultValue) : (String)defaultValue);
    }

    /**
     * Keeps the field and the stored preference equal.
     */
    private void persistValue(String value) {
        this.value = value;
        this.persistString(value);
    }
}
