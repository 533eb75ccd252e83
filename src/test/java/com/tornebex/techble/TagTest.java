/*
 * Plays a BLE tag against the main screen with Robolectric's Bluetooth shadows: the tag is bonded,
 * the app opens a GATT connection, and the tests feed services, signal strength, battery values
 * and alert notifications through the callback the app registered. Most tests start from
 * connectedTag(), which leaves a connected tag at -50 dBm with battery 50 after 1 s of looper
 * time. Every connection attempt adds one BluetoothGatt to the device shadow, so counting them
 * counts connects and reconnects. Alarm state is read from the activity's private mMediaPlayer by
 * reflection, and writes to the tag come from getLatestWrittenBytes.
 */
package com.tornebex.techble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import com.tornebex.techble.global.App;
import com.tornebex.techble.global.Define;
import com.tornebex.techble.service.ProximityService;
import com.tornebex.techble.utils.CommonDlg;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** The connected tag, played by Robolectric's Bluetooth shadows. */
public class TagTest extends PhoneTest {
	/**
	 * The tag under test; it must be set before characteristic() or awaitReconnect() can be used.
	 */
	private BluetoothDevice tag;

	/** A saved, bonded tag that the app connects at start; services, battery and signal answer. */
	private ShadowBluetoothGatt connectedTag() throws Exception {
		tag = startWithSavedTag("Keys");
		ShadowBluetoothGatt gatt = gatt(tag);
		// Services and signal are put in place before the connection is reported, so they are
		// already there when the app reacts to it.
		tagServices(gatt);
		gatt.setRssi(-50);
		gatt.notifyConnection(TAG_ADDRESS);
		battery().setValue(new byte[] { 50 });
		// One second of looper time lets the app read the battery value and the signal after
		// connecting.
		idle(1000);
		return gatt;
	}

	/**
	 * Looks up the characteristic on the newest GATT the app opened for the tag: battery level for
	 * the battery service, alert level for any other. The == check compares references, which
	 * holds because callers pass the shared constant itself.
	 */
	private BluetoothGattCharacteristic characteristic(UUID service) {
		return lastGatt(tag).getService(service).getCharacteristic(
				service == ProximityService.BATTERY_SERVICE ? ProximityService.BATTERY_LEVEL : ProximityService.ALERT_LEVEL);
	}

	private BluetoothGattCharacteristic battery() {
		return characteristic(ProximityService.BATTERY_SERVICE);
	}

	/**
	 * Stands in for a press of the tag's own button: it first checks that the app enabled
	 * notifications on the alert characteristic, then sets the value to 1, delivers
	 * onCharacteristicChanged through the app's callback, and drains the looper so the screen
	 * updates.
	 */
	private void pressTagButton(ShadowBluetoothGatt gatt) {
		BluetoothGattCharacteristic alert = characteristic(ProximityService.IMMEDIATE_ALERT_SERVICE);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				alert.getDescriptor(ProximityService.CLIENT_CHARACTERISTIC_CONFIG).getValue());
		alert.setValue(new byte[] { 1 });
		gatt.getGattCallback().onCharacteristicChanged(lastGatt(tag), alert);
		idle(0);
	}

	/** The alarm's sounds play under Robolectric once their media info is known. */
	private void registerSounds() {
		// Each of the three raw sounds gets a 1000 ms duration and no preparation delay, keyed by
		// an android.resource URI built from its id.
		for (int raw : new int[] { R.raw.siren, R.raw.bell, R.raw.bird }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse("android.resource://com.tornebex.techble/" + raw)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	private boolean alarmPlaying() {
		// Reads the private field by name, so renaming mMediaPlayer breaks this helper; a null
		// player counts as silent.
		MediaPlayer player = ReflectionHelpers.getField(main, "mMediaPlayer");
		return player != null && player.isPlaying();
	}

	@Test
	public void phoneWithoutBleSaysSoAndOkCloses() throws Exception {
		phone();
		// With the BLE feature off before launch, the app shows its unsupported dialog instead of
		// connecting.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		bindService();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This phone does not support Bluetooth LE.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedBondedTagIsConnectedAtStart() throws Exception {
		tag = startWithSavedTag("Keys");
		// A single GATT means the saved address was connected exactly once at start, and gDevice
		// holds that device.
		assertEquals(1, shadowOf(tag).getBluetoothGatts().size());
		assertEquals(tag, ProximityMonitorActivity.gDevice);
		idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.center_back_2).getVisibility());
	}

	@Test
	public void withoutSavedTagTheScanButtonBlinks() throws Exception {
		bondedTag(TAG_ADDRESS, "Keys");
		startPhone();
		View scan = main.findViewById(R.id.btn_scan);
		// The background's source resource is compared before and after 1 s; the blink shows as a
		// switch between the normal and pressed scan drawables.
		int first = shadowOf(scan.getBackground()).getCreatedFromResId();
		idle(1000);
		int second = shadowOf(scan.getBackground()).getCreatedFromResId();
		assertTrue(first != second);
		assertTrue(first == R.drawable.scan_normal || first == R.drawable.scan_pressed);
		assertTrue(second == R.drawable.scan_normal || second == R.drawable.scan_pressed);
	}

	@Test
	public void pickedTagConnectsAndShowsItsState() throws Exception {
		tag = bondedTag(TAG_ADDRESS, "Keys");
		startPhone();
		main.findViewById(R.id.btn_scan).performClick();
		// The scan click also starts a plain activity first; it is discarded so that the activity
		// started for a result, the device list, can be answered with the tag's address.
		shadowOf(main).getNextStartedActivity();
		Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
		receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, TAG_ADDRESS));
		View screen = main.getWindow().getDecorView();
		assertEquals("Connecting", text(screen, R.id.tv_device_name));

		ShadowBluetoothGatt gatt = gatt(tag);
		tagServices(gatt);
		gatt.setRssi(-70);
		gatt.notifyConnection(TAG_ADDRESS);
		battery().setValue(new byte[] { 15 });
		idle(1000);
		assertEquals(Define.PXP_PROFILE_CONNECTED, ProximityMonitorActivity.gState);
		assertEquals("Keys", text(screen, R.id.tv_device_name));
		assertEquals(R.drawable.battery2, imageOf(screen, R.id.iv_bat));
		// The app shows -70 dBm as antenna004 and a battery value of 15 as battery2.
		assertEquals(R.drawable.antenna004, imageOf(screen, R.id.iv_rssi));
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));
		assertEquals(TAG_ADDRESS, App.m_shPreference.getLEDeviceAddress());
		// Once connected, the app writes 2 to the link-loss alert level, and it has already saved
		// the address as the tag to connect at start.
		assertArrayEquals(new byte[] { 2 }, characteristic(ProximityService.LINK_LOSS_SERVICE).getValue());
	}

	@Test
	public void tagDroppingWhileConnectingIsRetriedThreeTimes() throws Exception {
		tag = startWithSavedTag("My Keys");
		// Forces the connecting state, in which each drop counts as a failed attempt.
		main.stateConnecting();
		for (int retry = 1; retry <= 4; retry++) {
			// Status 133 with DISCONNECTED each round; the GATT count goes 2, 3, 4, 4, which is
			// three retries, and the fourth drop opens nothing new but shows the failure dialog.
			gatt(tag).getGattCallback().onConnectionStateChange(lastGatt(tag), 133, BluetoothProfile.STATE_DISCONNECTED);
			idle(0);
			assertEquals(Math.min(retry, 3) + 1, shadowOf(tag).getBluetoothGatts().size());
		}
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// The message quotes the saved name "My Keys" without its space.
		assertEquals("Could not connect to MyKeys. Check that the tag is on and nearby, then try again.",
				shadowOf(failed).getMessage().toString());
	}

	@Test
	public void findMeAlertsTheTagUntilStopped() throws Exception {
		// With an alert count of 2 the third alert ends by itself: the tag still holds 2 after 1 s
		// of looper time and is sent 0 by 2 s. The first two clicks show a manual start and stop,
		// writing 2 and then 0.
		App.m_shPreference.setAlertCount(2);
		ShadowBluetoothGatt gatt = connectedTag();
		View button = main.findViewById(R.id.ibtn_connect);
		button.performClick();
		idle(0);
		assertArrayEquals(new byte[] { 2 }, gatt.getLatestWrittenBytes());
		button.performClick();
		idle(0);
		assertArrayEquals(new byte[] { 0 }, gatt.getLatestWrittenBytes());

		button.performClick();
		idle(1000);
		assertArrayEquals(new byte[] { 2 }, gatt.getLatestWrittenBytes());
		idle(1000);
		assertArrayEquals(new byte[] { 0 }, gatt.getLatestWrittenBytes());
		assertEquals(R.drawable.connect, imageOf(main.getWindow().getDecorView(), R.id.ibtn_connect));
	}

	@Test
	public void weakSignalStartsTheAlarmAndInRangeEndsIt() throws Exception {
		App.m_shPreference.setSensitivityOnOff(true);
		App.m_shPreference.setSensitivity(0);
		App.m_shPreference.setVibOnOff(true);
		ShadowBluetoothGatt gatt = connectedTag();
		registerSounds();
		View screen = main.getWindow().getDecorView();
		// At -72 dBm with sensitivity level 0, the alarm has not started after 2 s but has after 3
		// s, so the weak signal must last between 2 and 3 s of looper time. It then writes 2 to
		// the tag, plays a sound and vibrates.
		gatt.setRssi(-72);
		idle(2000);
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));
		idle(1000);
		assertEquals(R.drawable.silence_tag1, imageOf(screen, R.id.ibtn_connect));
		assertArrayEquals(new byte[] { 2 }, gatt.getLatestWrittenBytes());
		assertTrue(alarmPlaying());
		assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// -60 dBm counts as in range: within 3 s the app writes 0, stops playback and shows
		// connect again.
		gatt.setRssi(-60);
		idle(3000);
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));
		assertArrayEquals(new byte[] { 0 }, gatt.getLatestWrittenBytes());
		assertFalse(alarmPlaying());
	}

	@Test
	public void droppedTagAlarmsUnlessItReconnectsInTime() throws Exception {
		ShadowBluetoothGatt gatt = connectedTag();
		registerSounds();
		View screen = main.getWindow().getDecorView();
		gatt.notifyDisconnection(TAG_ADDRESS);
		idle(0);
		// The reconnect runs on the activity's own thread, so it is awaited in real time;
		// reconnecting within 2 s raises no alarm.
		ShadowBluetoothGatt again = awaitReconnect(2);
		again.notifyConnection(TAG_ADDRESS);
		idle(2000);
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));

		// A second drop that stays down for 2 s sounds the alarm; tapping the button then silences
		// it and shows disconnect.
		again.notifyDisconnection(TAG_ADDRESS);
		idle(0);
		awaitReconnect(3);
		idle(2000);
		assertEquals(R.drawable.silence_tag1, imageOf(screen, R.id.ibtn_connect));
		assertTrue(alarmPlaying());
		main.findViewById(R.id.ibtn_connect).performClick();
		assertEquals(R.drawable.disconnect, imageOf(screen, R.id.ibtn_connect));
		assertFalse(alarmPlaying());
	}

	/** The activity reconnects from a thread of its own. */
	private ShadowBluetoothGatt awaitReconnect(int gatts) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 s, for the expected GATT count, then asserts it
		// so that a slow reconnect fails here rather than later.
		for (int i = 0; i < 100 && shadowOf(tag).getBluetoothGatts().size() < gatts; i++) {
			Thread.sleep(20);
		}
		assertEquals(gatts, shadowOf(tag).getBluetoothGatts().size());
		return gatt(tag);
	}

	@Test
	public void tagButtonTogglesThePhoneAlarmAndSilencesFindMe() throws Exception {
		App.m_shPreference.setVibOnOff(true);
		ShadowBluetoothGatt gatt = connectedTag();
		registerSounds();
		View screen = main.getWindow().getDecorView();
		// While connected and quiet, a press starts the phone alarm and the next press stops it.
		pressTagButton(gatt);
		assertEquals(R.drawable.silence_tag1, imageOf(screen, R.id.ibtn_connect));
		assertTrue(alarmPlaying());
		pressTagButton(gatt);
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));
		assertFalse(alarmPlaying());

		// While find-me is running, a press on the tag silences the tag by writing 0 instead of
		// starting the phone alarm.
		main.findViewById(R.id.ibtn_connect).performClick();
		idle(0);
		assertArrayEquals(new byte[] { 2 }, gatt.getLatestWrittenBytes());
		pressTagButton(gatt);
		assertArrayEquals(new byte[] { 0 }, gatt.getLatestWrittenBytes());
		assertEquals(R.drawable.connect, imageOf(screen, R.id.ibtn_connect));

		// Closing the screen during the phone's alarm ends its vibration for good.
		pressTagButton(gatt);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		controller.pause().stop().destroy();
		// Two more seconds of looper time give any scheduled vibration a chance to resume; it must
		// stay off.
		idle(2000);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void tagButtonReconnectsADroppedTag() throws Exception {
		ShadowBluetoothGatt gatt = connectedTag();
		// With this flag set and the tag dropped, a press on the tag's button opens a second GATT
		// and shows Connecting.
		ProximityMonitorActivity.gbClickDisconnectBtn = true;
		gatt.notifyDisconnection(TAG_ADDRESS);
		idle(0);
		pressTagButton(gatt);
		assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
		assertEquals("Connecting", text(main.getWindow().getDecorView(), R.id.tv_device_name));
	}

	@Test
	public void renameRefusesBlankAndSavesTheName() throws Exception {
		connectedTag();
		main.findViewById(R.id.tv_device_name).performClick();
		// Backing out sets CommonDlg.dlg to null, so the next click builds a new dialog whose hint
		// is the current name.
		CommonDlg.dlg.onBackPressed();
		idle(0);
		assertEquals(null, CommonDlg.dlg);
		main.findViewById(R.id.tv_device_name).performClick();
		EditText name = (EditText) CommonDlg.dlg.findViewById(R.id.dialog_edittext);
		assertEquals("Keys", name.getHint().toString());
		// A name made only of spaces is refused: the dialog stays open and nothing is stored for
		// the address.
		name.setText("   ");
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();
		assertNotNull(CommonDlg.dlg);
		assertEquals(null, App.m_shPreference.getDeviceName(TAG_ADDRESS));

		name.setText("Bag");
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();
		idle(0);
		assertEquals(null, CommonDlg.dlg);
		assertEquals("Bag", App.m_shPreference.getDeviceName(TAG_ADDRESS));
		assertEquals("Bag", text(main.getWindow().getDecorView(), R.id.tv_device_name));
	}

	@Test
	public void backGoesHomeWhileConnectedAndAsksOtherwise() throws Exception {
		connectedTag();
		// Clears any intent started while connecting, so the next one read comes from Back.
		shadowOf(main).getNextStartedActivity();
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());

		// Forcing the disconnected state turns Back into a close prompt, and OK on it finishes the
		// activity.
		ProximityMonitorActivity.gState = Define.PXP_PROFILE_DISCONNECTED;
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bluetoothOffThenOnReconnectsTheTag() throws Exception {
		ShadowBluetoothGatt gatt = connectedTag();
		// A turning-off broadcast marks the tag disconnected at once, and the drop that follows
		// opens no new GATT within 600 ms, so no reconnect is tried while Bluetooth is off.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		idle(0);
		assertEquals(Define.PXP_PROFILE_DISCONNECTED, ProximityMonitorActivity.gState);
		gatt.notifyDisconnection(TAG_ADDRESS);
		idle(600);
		assertEquals(1, shadowOf(tag).getBluetoothGatts().size());

		// When Bluetooth is on again the app opens a second GATT right away, and reporting that
		// connection restores the connected state.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle(0);
		assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
		gatt(tag).notifyConnection(TAG_ADDRESS);
		idle(1000);
		assertEquals(Define.PXP_PROFILE_CONNECTED, ProximityMonitorActivity.gState);
	}
}
