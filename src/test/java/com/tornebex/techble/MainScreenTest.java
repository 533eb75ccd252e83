/*
 * Robolectric tests of ProximityMonitorActivity's start and controls on the phone PhoneTest sets
 * up, or on variants of it: no adapter, Bluetooth off, or phone() skipped. Launch starts the
 * splash first and, with Bluetooth off, asks to enable it; the service starts only once the user
 * agrees. The later cases press views and keys and read the outcome from the SoundPool, the saved
 * preferences and AudioManager.
 */
package com.tornebex.techble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.tornebex.techble.global.App;
import com.tornebex.techble.global.ShPreferences;
import com.tornebex.techble.service.ProximityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: start, unsupported phones, Bluetooth off, alarm sound and volume keys. */
public class MainScreenTest extends PhoneTest {

	@Test
	public void startLoadsSettingsAndOpensMainWithSplash() throws Exception {
		startPhone();
		// The app's settings object is the ShPreferences singleton that resetStatics clears.
		assertSame(ShPreferences.getSharedInstance(), App.getSharedInstance().getSettings());
		Intent splash = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_Splash.class.getName(), splash.getComponent().getClassName());
		assertEquals("Select a device", text(main.getWindow().getDecorView(), R.id.tv_device_name));

		Activity shown = Robolectric.buildActivity(Activity_Splash.class, splash).setup().get();
		// SPLASH_TIME is 2000 ms: still open after 1000, finishing after 2000.
		idle(1000);
		assertFalse(shown.isFinishing());
		idle(1000);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void noAdapterClosesTheApp() throws Exception {
		// No default adapter: creating the activity alone shows a toast and finishes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		main = Robolectric.buildActivity(ProximityMonitorActivity.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void otherPhonesSeeNotSupported() throws Exception {
		// phone() is skipped here, so none of its settings apply and the main screen shows
		// not-supported with Scan and Setting disabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bindService();
		main = Robolectric.buildActivity(ProximityMonitorActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_not_supported).getVisibility());
		assertFalse(main.findViewById(R.id.btn_scan).isEnabled());
		assertFalse(main.findViewById(R.id.btn_setting).isEnabled());
		assertEquals(R.drawable.scan_pressed, shadowOf(main.findViewById(R.id.btn_scan).getBackground()).getCreatedFromResId());

		// Turning Bluetooth on from the not-supported screen starts no service.
		shadowOf(main).getNextStartedActivity();
		// The enable request queued after the splash is granted; on this phone that starts no
		// service and keeps the activity open.
		receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertFalse(main.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() throws Exception {
		phone();
		// Bluetooth is turned off after the phone profile and before binding and launch, so launch
		// asks to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bindService();
		launch();
		shadowOf(main).getNextStartedActivity();
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertEquals(null, shadowOf(app).getNextStartedService());

		// Granting starts ProximityService; refusing afterward closes the main screen.
		receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(ProximityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(main.isFinishing());

		receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void alarmSoundIsPickedPreviewedShownAndSaved() throws Exception {
		startPhone();
		View list = main.findViewById(R.id.ll_choice_alram_sound);
		assertEquals(View.GONE, list.getVisibility());
		// The more button opens the sound list; picking a sound closes it again.
		main.findViewById(R.id.iv_more).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		main.findViewById(R.id.iv_bell).performClick();
		// Reads the private mUtil.mSp SoundPool by reflection to see which resource played.
		ShadowSoundPool pool = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(
				ReflectionHelpers.getField(main, "mUtil"), "mSp"));
		assertTrue(pool.wasResourcePlayed(R.raw.bell));
		assertTrue(main.findViewById(R.id.iv_bell).isSelected());
		assertEquals(R.drawable.symbol_bell, imageOf(main.getWindow().getDecorView(), R.id.iv_alram));
		// The preferences store bell as 1 and silent as 3.
		assertEquals(1, App.m_shPreference.getAlram());
		assertEquals(View.GONE, list.getVisibility());

		main.findViewById(R.id.iv_more).performClick();
		main.findViewById(R.id.iv_silent).performClick();
		assertEquals(3, App.m_shPreference.getAlram());
		assertFalse(main.findViewById(R.id.iv_bell).isSelected());
	}

	@Test
	public void volumeKeysSetTheAlarmVolume() throws Exception {
		startPhone();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		// Volume up acts on key-up and consumes the event: 3 becomes 4, and the key-down below
		// leaves 4.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		// Volume down acts on key-down, taking 4 back to 3.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}
}
