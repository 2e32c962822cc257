/*
 * Lets the user choose a gain in a dialog, either automatic, stored as "0", or one of six fixed
 * steps from 21 to 76 dB, and stores the choice as a string preference. onBindDialogView maps the
 * stored string to a check box state and one of six bar positions (0, 20 … 100). The bar listener
 * labels any position by its step and, when a drag ends, snaps the bar to the step's position and
 * records the step in changedValue. The check box switches between auto and the bar's step,
 * enabling or disabling the bar. onDialogClosed stores changedValue on OK.
 */
package com.MelvaTec.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelvaTec.R;

public class GainSeekbarPreference extends DialogPreference {

    /**
     * Fallback used by onSetInitialValue when restoring with nothing stored.
     */
    private final String defaultValue = getContext().getString(R.string.pref_gain_default);
    private final String dbUnit = getContext().getString(R.string.text_dB);
    private final String autoText = getContext().getString(R.string.text_auto);

    /**
     * Last stored string: "0" for auto, otherwise one of the step values matched in
     * onBindDialogView.
     */
    public String value;
    /**
     * Kept as a field because the listeners move the bar after snapping.
     */
    private AppCompatSeekBar seekBar;
    private TextView valueText;
    /**
     * Null until the user finishes a drag or toggles the check box, so OK with no interaction
     * stores nothing.
     */
    private String changedValue;

    public GainSeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.gain_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onBindDialogView(View view) {
        // Cleared on each bind so a cancelled choice from an earlier opening is not saved.
        changedValue = null;
        AppCompatCheckBox autoGain = (AppCompatCheckBox) view.findViewById(R.id.settings_auto_gain_checkbox);
        seekBar = (AppCompatSeekBar)view.findViewById(R.id.settings_seek_bar);
        valueText = (TextView)view.findViewById(R.id.settings_seek_bar_text);
        // Default label; the branches below override it for auto, so any other string is shown
        // as-is with the dB unit.
        valueText.setText(value + dbUnit);

        // These setChecked and setProgress calls run before any listener is attached, so they
        // neither relabel through the listener nor set changedValue.
        if(value.equals("0")) {
            autoGain.setChecked(true);
            seekBar.setEnabled(false);
            valueText.setEnabled(false);
            seekBar.setProgress(0);
            valueText.setText(autoText);
        } else if(value.equals("21")) {
            seekBar.setProgress(0);
        } else if(value.equals("32")) {
            seekBar.setProgress(20);
        } else if(value.equals("43")) {
            seekBar.setProgress(40);
        } else if(value.equals("54")) {
            seekBar.setProgress(60);
        } else if(value.equals("65")) {
            seekBar.setProgress(80);
        } else if(value.equals("76")) {
            seekBar.setProgress(100);
        } else {
            // A string matching no step leaves the bar at 0 while the label keeps the raw value.
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Cut points 17, 34, 50, 67 and 83 split the bar into six bands. For example,
                // position 45 is below 50 and shows 43 dB. Each snapped position (0, 20, 40, 60,
                // 80, 100) falls in its own band, so relabeling after a snap keeps the same step.
                if(i < 17) {
                    String dbString = "21" + dbUnit;
                    valueText.setText(dbString);
                } else if(i < 34) {
                    String dbString = "32" + dbUnit;
                    valueText.setText(dbString);
                } else if(i < 50) {
                    String dbString = "43" + dbUnit;
                    valueText.setText(dbString);
                } else if(i < 67) {
                    String dbString = "54" + dbUnit;
                    valueText.setText(dbString);
                } else if(i < 83) {
                    String dbString = "65" + dbUnit;
                    valueText.setText(dbString);
                } else {
                    String dbString = "76" + dbUnit;
                    valueText.setText(dbString);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snap the seek bar to the nearest gain step
                int progressValue = seekBar.getProgress();
                // Snapping uses the same bands as the label. For example, a drag released at 45
                // jumps to 40 and records "43". The setProgress call fires onProgressChanged again
                // with the snapped position.
                if(progressValue < 17) {
                    GainSeekbarPreference.this.seekBar.setProgress(0);
                    changedValue = "21";
                } else if(progressValue < 34) {
                    GainSeekbarPreference.this.seekBar.setProgress(20);
                    changedValue = "32";
                } else if(progressValue < 50) {
                    GainSeekbarPreference.this.seekBar.setProgress(40);
                    changedValue = "43";
                } else if(progressValue < 67) {
                    GainSeekbarPreference.this.seekBar.setProgress(60);
                    changedValue = "54";
                } else if(progressValue < 83) {
                    GainSeekbarPreference.this.seekBar.setProgress(80);
                    changedValue = "65";
                } else {
                    GainSeekbarPreference.this.seekBar.setProgress(100);
                    changedValue = "76";
                }
            }
        });

        autoGain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking stores "0" at once, whatever the bar shows.
                if(b) {
                    changedValue = "0";
                    valueText.setText(autoText);
                } else {
                    // Unchecking relabels from the bar's current position and then snaps it, so
                    // the recorded step always matches the label. For example, bar at 90 gives 76
                    // dB, snapped to 100.
                    int progressValue = seekBar.getProgress();
                    if(progressValue < 17) {
                        String dbString = "21" + dbUnit;
                        valueText.setText(dbString);
                    } else if(progressValue < 34) {
                        String dbString = "32" + dbUnit;
                        valueText.setText(dbString);
                    } else if(progressValue < 50) {
                        String dbString = "43" + dbUnit;
                        valueText.setText(dbString);
                    } else if(progressValue < 67) {
                        String dbString = "54" + dbUnit;
                        valueText.setText(dbString);
                    } else if(progressValue < 83) {
                        String dbString = "65" + dbUnit;
                        valueText.setText(dbString);
                    } else {
                        String dbString = "76" + dbUnit;
                        valueText.setText(dbString);
                    }
                    if(progressValue < 17) {
                        GainSeekbarPreference.this.seekBar.setProgress(0);
                        changedValue = "21";
                    } else if(progressValue < 34) {
                        GainSeekbarPreference.this.seekBar.setProgress(20);
                        changedValue = "32";
                    } else if(progressValue < 50) {
                        GainSeekbarPreference.this.seekBar.setProgress(40);
                        changedValue = "43";
                    } else if(progressValue < 67) {
                        GainSeekbarPreference.this.seekBar.setProgress(60);
                        changedValue = "54";
                    } else if(progressValue < 83) {
                        GainSeekbarPreference.this.seekBar.setProgress(80);
                        changedValue = "65";
                    } else {
                        GainSeekbarPreference.this.seekBar.setProgress(100);
                        changedValue = "76";
                    }
                }
                // The bar and its label are usable only while auto is off.
                GainSeekbarPreference.this.seekBar.setEnabled(!b);
                GainSeekbarPreference.this.valueText.setEnabled(!b);
            }
        });

        // Called after setup rather than first.
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Stores only on OK, after some interaction, and if no change listener rejects the string.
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
        // default is stored immediately.
        persistValue(restored ? this.getPersistedString(this.defaultValue) : (String)defaultValue);
    }

    /**
     * Keeps the field that onBindDialogView reads in step with storage.
     */
    private void persistValue(String value) {
        this.value = value;
        this.persistString(value);
    }
}
