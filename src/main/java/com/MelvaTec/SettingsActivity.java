/*
 * Settings screen: it loads the preference hierarchy from XML, keeps the summary line of six
 * preferences in step with their stored values, and adds a toolbar with back, play and help
 * actions. onCreate caches the unit strings and fills the first summaries, and onPostCreate puts
 * the toolbar above the list. onResume registers a change listener that sends each changed key to
 * updateSummary, and onPause unregisters that same listener, so the two calls must stay paired.
 */
package com.MelvaTec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.MelvaTec.custom_views.AlarmThresholdSeekbarPreference;
import com.MelvaTec.custom_views.AlarmThresholdVolumeSeekbarPreference;
import com.MelvaTec.custom_views.AutoSquelchSeekbarPreference;
import com.MelvaTec.custom_views.GainSeekbarPreference;

import java.text.DecimalFormat;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class SettingsActivity extends PreferenceActivity {
	// Replaced with a new instance on every onResume; onPause unregisters whichever instance is
	// current.
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	// Compares the key with six preference keys and rewrites the matching preference's summary;
	// any other key is ignored. It reads the unit fields, so it must not run before onCreate has
	// set them.
	private void updateSummary(String key) {
		Preference preference;
		if(key.equals(getString(R.string.pref_gain_key))) {
			preference = findPreference(key);
			GainSeekbarPreference gainSeekbarPreference = (GainSeekbarPreference) preference;
			// A stored value of "0" means automatic gain, so it shows the auto text instead of "0
			// dB".
			if(gainSeekbarPreference.value.equals("0")) {
				gainSeekbarPreference.setSummary(autoText);
			} else {
				gainSeekbarPreference.setSummary(gainSeekbarPreference.value + dbUnit);
			}
		} else if(key.equals(getString(R.string.pref_audio_time_constant_key))) {
			preference = findPreference(key);
			ListPreference listPreference = (ListPreference) preference;
			// Values are milliseconds stored as strings: "1000" shows as one second, ".1" as 100
			// microseconds, and any other value, such as "10", becomes "10" plus the ms unit.
			if(listPreference.getValue().equals("1000")) {
				listPreference.setSummary("1 " + getString(R.string.text_second));
			} else if(listPreference.getValue().equals(".1")) {
				listPreference.setSummary("100 " + getString(R.string.symbol_micro_second));
			} else {
				listPreference.setSummary(listPreference.getValue() + msUnit);
			}
		} else if(key.equals(getString(R.string.pref_audio_auto_squelch_key))) {
			preference = findPreference(key);
			AutoSquelchSeekbarPreference autoSquelchSeekbarPreference = (AutoSquelchSeekbarPreference) preference;
			// Zero shows the default summary text; any other value shows dB plus the derived
			// voltage, such as "-20" followed by the dB unit and the bracketed voltage.
			if(autoSquelchSeekbarPreference.value.equals("0")) {
				autoSquelchSeekbarPreference.setSummary(getString(R.string.pref_audio_auto_squelch_summary));
			} else {
				autoSquelchSeekbarPreference.setSummary(autoSquelchSeekbarPreference.value + dbUnit + " (" + formatDbAsVoltage(autoSquelchSeekbarPreference.value) + mvUnit + ")");
			}
		} else if(key.equals(getString(R.string.pref_output_mode_key))) {
			preference = findPreference(key);
			ListPreference listPreference = (ListPreference) preference;
			// Shows the stored value as it is, with no unit added.
			listPreference.setSummary(listPreference.getValue());
		} else if(key.equals(getString(R.string.pref_audio_alarm_volume_key))) {
			preference = findPreference(key);
			AlarmThresholdVolumeSeekbarPreference alarmThresholdVolumeSeekbarPreference = (AlarmThresholdVolumeSeekbarPreference) preference;
			if(alarmThresholdVolumeSeekbarPreference.value.equals("0")) {
				alarmThresholdVolumeSeekbarPreference.setSummary(getString(R.string.pref_audio_alarm_volume_summary));
			} else {
				// Nonzero volume is shown as a percentage; zero falls back to the default summary.
				alarmThresholdVolumeSeekbarPreference.setSummary(alarmThresholdVolumeSeekbarPreference.value + "%");
			}
		} else if(key.equals(getString(R.string.pref_audio_alarm_key))) {
			preference = findPreference(key);
			AlarmThresholdSeekbarPreference alarmThresholdSeekbarPreference = (AlarmThresholdSeekbarPreference) preference;
			if(alarmThresholdSeekbarPreference.value.equals("0")) {
				alarmThresholdSeekbarPreference.setSummary(getString(R.string.pref_audio_alarm_summary));
			} else {
				alarmThresholdSeekbarPreference.setSummary(alarmThresholdSeekbarPreference.value + dbUnit + " (" + formatDbAsVoltage(alarmThresholdSeekbarPreference.value) + mvUnit + ")");
			}
		}
	}
	/**
	 * Converts Decibels (dB) to milliVolts (mV)
	 * relative to a reference of 0.000707 (707 uV)
	 */
	private static String formatDbAsVoltage(String dBString) {
		// Throws NumberFormatException if the stored value is not numeric.
		double db = Double.parseDouble(dBString);
		double exponent = db / 20;
		double referenceVoltage = .000707;
		DecimalFormat df = new DecimalFormat("0.0");
		// Adding log10 of the reference to the exponent is the same as reference times 10^(dB/20).
		// For example, 20 dB gives exponent 1 and 0.00707.
		float milliVoltageFactor = (float) Math.pow(10, (exponent + Math.log10(referenceVoltage)));
		// Larger results keep fewer decimals; the "0.0" pattern always keeps at least one. For
		// example, 0.00707 is below 1, so it allows four digits and formats as "0.0071".
		if(milliVoltageFactor < 1) {
			df.setMaximumFractionDigits(4);
		} else if (milliVoltageFactor < 10) {
			df.setMaximumFractionDigits(3);
		} else {
			df.setMaximumFractionDigits(2);
		}
		return df.format(milliVoltageFactor);
	}
	// Unit and label strings read once in onCreate and appended by updateSummary.
	private String dbUnit;
	private String autoText;
	private String msUnit;
	private String mvUnit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbUnit = getString(R.string.text_dB);
		autoText = getString(R.string.text_auto);
		msUnit = getString(R.string.text_ms);
		mvUnit = getString(R.string.text_mV);
		// Must run before the updateSummary calls, because findPreference finds nothing until the
		// hierarchy is loaded.
		addPreferencesFromResource(R.xml.pref_general);
		updateSummary(getString(R.string.pref_gain_key));
		updateSummary(getString(R.string.pref_audio_time_constant_key));
		updateSummary(getString(R.string.pref_audio_auto_squelch_key));
		updateSummary(getString(R.string.pref_output_mode_key));
		updateSummary(getString(R.string.pref_audio_alarm_volume_key));
		updateSummary(getString(R.string.pref_audio_alarm_key));
	}
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Climbs three parents up from the list view to reach the screen's LinearLayout; the cast
		// fails if that layout nesting is different.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		// Inflated against root so it gets root's layout params, but not attached here; index 0
		// below places it above the list.
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		bar.setTitleTextColor(Color.WHITE);
		Drawable drawable = bar.getNavigationIcon();
		// Tints the navigation icon white; this assumes the toolbar layout defines one, since a
		// missing icon would be null here.
		drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		bar.setNavigationIcon(drawable);
		root.addView(bar, 0);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both buttons are optional; when the id is not found, no handler is attached.
		ImageButton playButton = (ImageButton) findViewById(R.id.settingsPlayButton);
		if(playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					// Starts MainActivity with this boolean extra set; what the flag does is
					// decided in MainActivity.
					intent.putExtra("com.MelvaTec.Running", true);
					startActivity(intent);
				}
			});
		}
		ImageButton helpButton = (ImageButton) findViewById(R.id.settingsHelpButton);
		if(helpButton != null) {
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater inflater = getLayoutInflater();
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
					dialogBuilder.setTitle(getString(R.string.pref_title_settings_help));
					dialogBuilder.setNegativeButton(getString(R.string.text_close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = dialogBuilder.create();
					// The help content view is set on the built dialog just before it is shown.
					dialog.setView(inflater.inflate(R.layout.settings_help_dialog, null));
					dialog.show();
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-created on each resume so that updateSummary runs for every preference change while
		// the screen is in the foreground.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				updateSummary(key);
			}
		};
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
	}
}
