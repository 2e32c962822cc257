/*
 * Hosts a two-tab pager (a data table and a graph) and starts or stops measurement from a USB
 * sensor, or from a simulated sensor in demo mode. toggleRunning first calls connectDevice to
 * build the reader, then opens it, copies the current preferences into it and an optional
 * PcmPlayer, and starts both. Sensor callbacks are posted as messages to UiHandler, which updates
 * the fragments on the thread that created the handler. Preference changes and USB attach, detach
 * and permission broadcasts are routed to the same fragments and reader. The running flag, reader
 * and player are static, so every instance shares them, and onCreate resets them.
 */
package com.MelvaTec;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.MelvaTec.sensor.PcmPlayer;
import com.MelvaTec.sensor.UsbSensor;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Each fragment it returns is also stored in meterFragment or spectrumFragment, so the handler
	 * and listeners can reach the fragments on screen.
	 */
	public final class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position 0 gives the data table and position 1 gives the graph, each built only once.
		 * Any other position gives null, but getCount limits positions to 0 and 1.
		 */
		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			if (position == 0) {
				if (meterFragment == null) {
					meterFragment = DataTableFragment.newInstance();
				}
				fragment = meterFragment;
			} else if (position == 1) {
				if (spectrumFragment == null) {
					spectrumFragment = GraphFragment.newInstance();
				}
				fragment = spectrumFragment;
			}
			return fragment;
		}
		
		/**
		 * FragmentPagerAdapter reuses a fragment already held by the FragmentManager, for example
		 * after recreation, and calls getItem only when none exists. Reassigning the fields from
		 * super keeps them pointing at the shown fragments. Any position other than 0 is taken as
		 * the graph.
		 */
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment;
			if (position == 0) {
				meterFragment = (DataTableFragment)super.instantiateItem(container, position);
				fragment = meterFragment;
			} else {
				spectrumFragment = (GraphFragment)super.instantiateItem(container, position);
				fragment = spectrumFragment;
			}
            return fragment;
        }

		@Override
		public final int getCount() {
			return 2;
		}

		/**
		 * Titles come from string resources; a position other than 0 or 1 gives null.
		 */
		@Override
		public final CharSequence getPageTitle(int position) {
			CharSequence title = null;
			switch (position) {
			case 0:
				title = getString(R.string.tab_one);
				break;
			case 1:
				title = getString(R.string.tab_two);
				break;
			}
			return title;
		}
	}

	/**
	 * The handler is static and holds the activity only weakly, so messages still queued do not
	 * keep a finished activity alive; it drops them once the activity is gone.
	 */
	private static final class UiHandler extends Handler {
		WeakReference<MainActivity> activityRef;
		int counter = 0;

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 1: // Level
					// The progress bar takes every level, but the text and graph value update only
					// on every fourth message: counter goes 1, 2, 3 over three messages, and the
					// fourth finds 3, resets it to 0 and updates.
					final float level = ((Float) msg.obj).floatValue();
					DataTableFragment.setProgressValue(level);
					if (counter >= 3) {
						counter = 0;
						activity.meterFragment.setValueText(level);
						activity.spectrumFragment.displayValue(level);
					} else {
						counter++;
					}
					break;
				case 0: // Error
					UsbSensor.SensorError error = (UsbSensor.SensorError) msg.obj;
					// Any error stops measurement; only the two known error kinds also show a
					// toast.
					activity.stopMeasurement();
					if (error == UsbSensor.SensorError.FailureToRead) {
						Toast.makeText(
								activity.getApplicationContext(),
								activity.getString(R.string.toast_error_read),
								Toast.LENGTH_SHORT).show();
					} else if (error == UsbSensor.SensorError.FailureToSetup) {
						Toast.makeText(
								activity.getApplicationContext(),
								activity.getString(R.string.toast_error_setup),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: // Block levels
					// Block levels that arrive after stopMeasurement has cleared the flag are
					// dropped rather than drawn.
					if (isRunning) {
						final float[] levels = (float[]) msg.obj;
						activity.spectrumFragment.appendSamples(levels);
						activity.spectrumFragment.refreshChart();
					}
					break;
				}
			}
		}

	}

	/**
	 * Static, so the value outlives one activity instance until onCreate resets it.
	 */
	private static boolean isRunning; // Stores whether USB device is active for input
	private static UsbSensor sensorReader;
	private static PcmPlayer audioConfig;
	private boolean demoMode = false; // When set, a simulated sensor is used instead of a USB device
	private GraphFragment spectrumFragment;
	private DataTableFragment meterFragment;

	private UiHandler uiHandler;
	private SharedPreferences prefs;
	
	private int pendingFrames = 0;

	// Callback for UI updates, errors and data
	private UsbSensor.SensorListener sensorListener = new UsbSensor.SensorListener() {

		@Override
		public final void onLevel(final float level) {
			try {
				if (uiHandler != null) {
					// The codes 1, 0 and 2 posted here must match the cases in
					// UiHandler.handleMessage. The null check drops callbacks made before onCreate
					// creates the handler.
					uiHandler.obtainMessage(1, Float.valueOf(level)).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void onError(final UsbSensor.SensorError error) {
			try {
				if (uiHandler != null) {
					uiHandler.obtainMessage(0, error).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void onBlockLevels(final float[] levels) {
			try {
				if (uiHandler != null) {
					uiHandler.obtainMessage(2, levels).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Callback for when settings are changed
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		// Each known key is read back with its resource default and pushed to the graph or table.
		// The units change here reaches only the fragments; the reader's weighting is set only
		// when toggleRunning starts measurement. Numeric preferences are stored as strings and
		// parsed with Integer.parseInt or Float.parseFloat.
		@Override
		public final void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals(getString(R.string.pref_audio_auto_squelch_key))) {
				String pref = prefs.getString(key,
						getString(R.string.pref_audio_auto_squelch_default));
				spectrumFragment.setSquelchLine(Integer.parseInt(pref));
			} else if (key.equals(getString(R.string.pref_audio_time_constant_key))) {
				String pref = prefs.getString(key,
						getString(R.string.pref_audio_time_constant_default));
				float value = Float.parseFloat(pref);
				if (value != spectrumFragment.timeSpan) {
					spectrumFragment.setTimeSpan(value);
				}
			} else if (key.equals(getString(R.string.pref_output_mode_key))) {
				String pref = prefs.getString(key,
						getString(R.string.pref_output_mode_default));
				// "ASL" selects decibels; any other output mode selects the weighted unit.
				if (pref.equals("ASL")) {
					meterFragment.setUnit(UsbSensor.Weighting.DECIBELS);
					spectrumFragment.setUnits(UsbSensor.Weighting.DECIBELS);
				} else {
					meterFragment.setUnit(UsbSensor.Weighting.WEIGHTED);
					spectrumFragment.setUnits(UsbSensor.Weighting.WEIGHTED);
				}
			} else if (key.equals(getString(R.string.pref_audio_alarm_volume_key))) {
				String pref = prefs.getString(key,
						getString(R.string.pref_audio_alarm_volume_default));
				spectrumFragment.createToneGenerator(Integer.parseInt(pref));
			} else if (key.equals(getString(R.string.pref_audio_alarm_key))) {
				String pref = prefs.getString(key,
						getString(R.string.pref_audio_alarm_default));
				spectrumFragment.setAlarmLine(Integer.parseInt(pref));
			} else if (key.equals(getString(R.string.pref_audio_alarm_halt_key))) {
				boolean pref = prefs.getBoolean(key,
						false);
				spectrumFragment.haltAlarm = pref;
			}
		}
	};
	
	// Handles device attach/detach messages
	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

		// Detach stops a running measurement and drops the reader. Attach only builds a reader
		// through connectDevice and does not start it. A granted permission retries connectDevice
		// for the device.
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				if (isRunning) {
					toggleRunning();
				}
				sensorReader = null;
				isRunning = false;
				Toast.makeText(context,
						getString(R.string.toast_device_disconnected),
						Toast.LENGTH_SHORT).show();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (connectDevice()) {
					Toast.makeText(context,
							getString(R.string.toast_device_detected), Toast.LENGTH_SHORT)
							.show();
				}
			} else if ("com.android.example.USB_PERMISSION".equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							connectDevice();
						}
					} else {
						Toast.makeText(
								context,
								getString(R.string.toast_device_permission_denied),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private void stopMeasurement() {
		// The flag is cleared first so that block messages already queued are ignored by the
		// handler. spectrumFragment must already exist here.
		isRunning = false;
		
		final ImageButton start = (ImageButton) findViewById(R.id.startStopButton);
		if (start != null) {
			start.setImageResource(android.R.drawable.ic_media_play);
		}
		
		if (sensorReader != null) {
			sensorReader.stop();
		}
		
		if (audioConfig != null) {
			audioConfig.stop();
		}
		
		spectrumFragment.stopAlarm();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Returns true only when sensorReader has been replaced with a usable reader. In demo mode the
	 * reader has no device or connection and is marked to simulate. Otherwise only the first
	 * device with a matching ID is tried. Without permission, a request is sent and false is
	 * returned; the permission broadcast later calls this method again.
	 */
	private boolean connectDevice() {
		if (demoMode) {
			sensorReader = new UsbSensor(null, null);
			sensorReader.simulate = demoMode;
			return true;
		} else {
			final UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			if (!deviceList.isEmpty()) {
				Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next().getValue();
					int vendorID = device.getVendorId();
					int productID = device.getProductId();

					// The first device with the sensor's vendor and product ID is used
					if (vendorID == 0x10c4 && productID == 0x87a0) {
						// The connection is opened only after permission is held; the reader gets
						// the device and the open connection.
						if (manager.hasPermission(device)) {
							UsbDeviceConnection connection = manager.openDevice(device);
							sensorReader = new UsbSensor(device, connection);
							return true;
						} else {
							// The result of the request arrives as a broadcast with this action,
							// which usbReceiver handles.
							PendingIntent mPermissionIntent = PendingIntent
									.getBroadcast(
											this,
											0,
											new Intent("com.android.example.USB_PERMISSION"),
											0);
							manager.requestPermission(device,
									mPermissionIntent);
							return false;
						}
					}
				}
				// Reached when devices exist but none matches the IDs.
				Toast.makeText(this, getString(R.string.toast_device_not_compatible),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				Toast.makeText(this, getString(R.string.toast_device_not_detected),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	public final void toggleRunning() { // Starts and stops meter in response to button press
		if (isRunning) {
			stopMeasurement();
		} else {
			// Measurement starts only if a reader was created and its open() succeeds; a pending
			// permission request leaves it stopped.
			if (connectDevice()) {
				if (!sensorReader.open()) {
					Toast.makeText(this, getString(R.string.toast_error_connect),
							Toast.LENGTH_SHORT).show();
				} else {
					if (prefs.getBoolean(
							getString(R.string.pref_audio_enable_key),
							Boolean.parseBoolean(getString(R.string.pref_audio_enable_default)))) {
						// With audio enabled, a new player is set to 22050 Hz, mono, 16-bit PCM,
						// streaming on the music stream, with its volume taken from the
						// preference. With audio disabled, no player is passed to the reader.
						String pref = prefs.getString(
								getString(R.string.pref_audio_volume_key),
								getString(R.string.pref_audio_volume_default));
						audioConfig = new PcmPlayer();
						audioConfig.sampleRate = 22050;
						audioConfig.streamType = AudioManager.STREAM_MUSIC;
						audioConfig.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
						audioConfig.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
						audioConfig.mode = AudioTrack.MODE_STREAM;
						audioConfig.volume.set(Integer.parseInt(pref));
					} else {
						audioConfig = null;
					}
					
					String pref_gain = prefs.getString(getString(R.string.pref_gain_key), getString(R.string.pref_gain_default));
					String pref_units = prefs.getString(getString(R.string.pref_output_mode_key), getString(R.string.pref_output_mode_default));
					String pref_squelch = prefs.getString(getString(R.string.pref_audio_auto_squelch_key), getString(R.string.pref_audio_auto_squelch_default));
					String pref_span = prefs.getString(getString(R.string.pref_audio_time_constant_key), getString(R.string.pref_audio_time_constant_default));
					float timeConstant = Float.parseFloat(pref_span);
					int squelch = Integer.parseInt(pref_squelch);
					
					// The graph may not exist yet, for example when onCreate restores a running
					// state before the pager has made its fragments.
					if (spectrumFragment != null) {
						if (timeConstant != spectrumFragment.timeSpan) {
							spectrumFragment.setTimeSpan(timeConstant);
						}
					}
					
					// Same mapping as in the preference listener: "ASL" gives decibels, anything
					// else gives weighted.
					if (pref_units.equals("ASL")) {
						sensorReader.weighting = UsbSensor.Weighting.DECIBELS;
					} else {
						sensorReader.weighting = UsbSensor.Weighting.WEIGHTED;
					}
					// Every reader field is set before start so the sensor starts with the
					// current settings.
					sensorReader.gainIndex = Integer.parseInt(pref_gain);
					sensorReader.listener = sensorListener;
					sensorReader.player = audioConfig;
					sensorReader.thresholdDb = squelch;
					sensorReader.updateRate = timeConstant;
					// The player is started before the reader, which holds it as its player.
					if (audioConfig != null) {
						audioConfig.start();
					}
					sensorReader.start();
					// The flag is set only on this success path, so a failed open leaves
					// measurement stopped.
					isRunning = true;
					
					final ImageButton start = (ImageButton) findViewById(R.id.startStopButton);
					if(start != null) {
						start.setImageResource(android.R.drawable.ic_media_pause);
					}
					
					// Keeping the screen on is optional and is undone in stopMeasurement.
					if (prefs.getBoolean(
							getString(R.string.pref_awake_key),
							Boolean.parseBoolean(getString(R.string.pref_awake_default)))) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics(), new Answers(), new CrashlyticsNdk());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain false, defaults are written only for keys never set. They are written
		// before the listener is registered, so these writes do not reach fragments that do not
		// exist yet.
		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		setContentView(R.layout.activity_main);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		myToolbar.setNavigationIcon(R.mipmap.ic_launcher);
		getDelegate().setSupportActionBar(myToolbar);

		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
		if (mViewPager != null) {
			// With two pages, this limit keeps both fragments alive, so the cached fields stay
			// usable while the other tab is shown.
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.setAdapter(mSectionsPagerAdapter);
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		if (tabLayout != null) {
			tabLayout.setupWithViewPager(mViewPager);
		}

		// Start/stop event listener
		final ImageButton start = (ImageButton) findViewById(R.id.startStopButton);
		if (start != null) {
			start.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View b) {
					toggleRunning();
				}
			});
		}

		// The static state is reset because it would otherwise carry over from an earlier instance
		// of the activity.
		isRunning = false;
		sensorReader = null;
		
		
		// Created on the main thread, so handleMessage runs there; it must exist before any
		// measurement starts.
		uiHandler = new UiHandler();
		uiHandler.activityRef = new WeakReference<MainActivity>(this);
		
		// A measurement that was running when the state was saved is started again through the
		// normal toggle path.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("running")) {
				toggleRunning();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no destroyed activity keeps receiving
		// preference changes.
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!isRunning) {
			// An intent carrying this extra starts measurement unless it is already running; it
			// never stops it.
			if (intent.getBooleanExtra("com.MelvaTec.Running", false)) {
				toggleRunning();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsActivity = new Intent(this,
					SettingsActivity.class);
			startActivity(settingsActivity);
			break;
		case R.id.action_help:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.text_version)).append(": ").append(getString(R.string.version)).append("\n\n");
			message.append(getString(R.string.text_smart_sensor_status)).append(": ");
			// The status calls open() on the reader again; demo mode always reports disconnected.
			if (!demoMode && sensorReader != null && sensorReader.open()) {
				message.append(getString(R.string.text_connected));
			} else {
				message.append(getString(R.string.text_disconnected));
			}
			builder.setMessage(message.toString());
			builder.setNegativeButton(getString(R.string.text_close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate to restart measurement after recreation.
		savedInstanceState.putBoolean("running", isRunning);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attach, detach and permission events are only received between onStart and onStop.
		IntentFilter filterDetach = new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The same receiver is registered three times, once for each action.
		registerReceiver(usbReceiver, filterDetach);
		IntentFilter filterAttach = new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(usbReceiver, filterAttach);
		registerReceiver(usbReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Measurement is stopped whenever the activity leaves the foreground.
		if (isRunning) {
			stopMeasurement();
		}
		// One unregister call removes all three registrations made in onStart.
		unregisterReceiver(usbReceiver);
	}

	/**
	 * Does the same as the click listener set in onCreate.
	 */
	public void startStopButton(View v) {
		toggleRunning();
	}
}
