/*
 * Base for the Robolectric tests: it sets the phone profile the app checks, binds a
 * ProximityService the way the system would, launches whichever activity the manifest names as
 * launcher, and offers helpers that build bonded tags, fake a tag's GATT services and read views.
 * Tests call phone, bindService and launch in that order, or startPhone for all three; bindService
 * must come before launch so the binder is in place when the activity binds. After each test
 * resetStatics clears the statics that would otherwise carry over.
 */
package com.tornebex.techble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornebex.techble.global.App;
import com.tornebex.techble.global.Define;
import com.tornebex.techble.global.ShPreferences;
import com.tornebex.techble.service.ProximityService;
import com.tornebex.techble.utils.CommonDlg;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The host's part, shared by the start and the tests: Robolectric set up as the phone the app
 * targets, the service bound the way Android binds it, and the launcher activity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	/**
	 * Address of the saved, bonded tag; DeviceListTest scans a different one.
	 */
	protected static final String TAG_ADDRESS = "00:11:22:33:44:55";

	protected Application app = RuntimeEnvironment.getApplication();
	protected ProximityService service;
	protected ProximityMonitorActivity main;
	/**
	 * Wildcard type, because launch builds whatever subclass the manifest names.
	 */
	protected ActivityController<? extends ProximityMonitorActivity> controller;

	/** Samsung, SDK_INT 17, Bluetooth on, the BLE feature present. */
	protected void phone() {
		ShadowBuild.setManufacturer("samsung");
		// Set by reflection and kept at 17 until something sets it back, as receiveResult does for
		// a moment.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * Creates the service the manifest declares and hands its binder to bindService; as on
	 * Android, unbinding does not report the service disconnected.
	 */
	protected void bindService() {
		// Created outside the activity, so the test holds the very instance the activity binds to.
		service = Robolectric.buildService(ProximityService.class).create().get();
		Intent intent = new Intent(app, ProximityService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ProximityService.class), service.onBind(intent));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Launches the manifest's launcher activity. */
	protected ProximityMonitorActivity launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The launcher is resolved from the manifest instead of a fixed class; the first match is
		// taken.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		Class<? extends ProximityMonitorActivity> activity = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(ProximityMonitorActivity.class);
		// setup runs create, start and resume; idling then runs whatever they posted to the main
		// looper.
		controller = Robolectric.buildActivity(activity, launcher).setup();
		main = controller.get();
		idle(0);
		return main;
	}

	protected ProximityMonitorActivity startPhone() throws Exception {
		phone();
		bindService();
		return launch();
	}

	/** receiveResult takes a path that SDK_INT 17 lacks, so the real level is set around it. */
	protected void receiveResult(Intent request, int result, Intent data) {
		// The real API level is set only for this call and 17 is restored afterward, so the app
		// keeps seeing the phone profile.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
		shadowOf(main).receiveResult(request, result, data);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		// Runs the work the result handling posted.
		idle(0);
	}

	protected static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due; 0 runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A bonded LE tag, known to the adapter. */
	protected static BluetoothDevice bondedTag(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Replaces the adapter's bonded set, so only the last tag built this way is bonded.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** A bonded tag whose address is saved, so the app connects it at start. */
	protected BluetoothDevice startWithSavedTag(String name) throws Exception {
		BluetoothDevice device = bondedTag(TAG_ADDRESS, name);
		// Saved before startPhone, so the address is already stored when the app launches.
		App.m_shPreference.setLEDeviceAddress(TAG_ADDRESS);
		startPhone();
		return device;
	}

	protected static int imageOf(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The latest GATT connection the service opened to the device. */
	protected static BluetoothGatt lastGatt(BluetoothDevice device) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// connect opens a new GATT each time, so the newest one is last in the list.
		return gatts.get(gatts.size() - 1);
	}

	protected static ShadowBluetoothGatt gatt(BluetoothDevice device) {
		return shadowOf(lastGatt(device));
	}

	/** The tag's side: Immediate Alert, Link Loss and Battery services. */
	protected static void tagServices(ShadowBluetoothGatt gatt) {
		BluetoothGattService ias = new BluetoothGattService(ProximityService.IMMEDIATE_ALERT_SERVICE, 0);
		// Gives write-without-response and notify, plus the configuration descriptor that
		// onServicesDiscovered writes.
		BluetoothGattCharacteristic alert = new BluetoothGattCharacteristic(ProximityService.ALERT_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		alert.addDescriptor(new BluetoothGattDescriptor(ProximityService.CLIENT_CHARACTERISTIC_CONFIG, 0));
		ias.addCharacteristic(alert);
		BluetoothGattService lls = new BluetoothGattService(ProximityService.LINK_LOSS_SERVICE, 0);
		// Link Loss reuses the ALERT_LEVEL UUID under its own service, so lookups tell the two
		// apart by service.
		lls.addCharacteristic(new BluetoothGattCharacteristic(ProximityService.ALERT_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		BluetoothGattService battery = new BluetoothGattService(ProximityService.BATTERY_SERVICE, 0);
		battery.addCharacteristic(new BluetoothGattCharacteristic(ProximityService.BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, 0));
		gatt.addDiscoverableService(ias);
		gatt.addDiscoverableService(lls);
		gatt.addDiscoverableService(battery);
	}

	/** The app's statics outlive a test in Robolectric. */
	@After
	public void resetStatics() {
		// Nulls the ShPreferences singleton so the next test builds fresh settings.
		ReflectionHelpers.setStaticField(ShPreferences.class, "instance", null);
		ProximityMonitorActivity.gState = Define.PXP_PROFILE_DISCONNECTED;
		ProximityMonitorActivity.gDevice = null;
		// Restored to true, the value each test starts from.
		ProximityMonitorActivity.gbClickDisconnectBtn = true;
		// Drops any dialog a test left behind.
		CommonDlg.dlg = null;
	}
}
