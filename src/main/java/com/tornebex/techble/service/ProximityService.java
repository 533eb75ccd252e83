/*
 * Holds at most one BluetoothGatt to a tag and turns its callbacks into Messages for the Handler
 * given by setActivityHandler; with no handler set, results are dropped. Once connected it sends
 * PROXIMITY_CONNECT_MSG and starts service discovery, and only after discovery succeeds are alert
 * notifications enabled and PROXIMITY_READY_MSG sent. The read and write methods look
 * characteristics up in the discovered services, so they do nothing before that point. An RSSI
 * read repeats on mRssiHandler until stopped; battery reads, alert-level notifications and
 * disconnects come back under their own codes.
 */
package com.tornebex.techble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the GATT connection to one proximity tag (the phone is the Proximity monitor). Requests
 * come from ProximityMonitorActivity; answers go back as the PROXIMITY_*_MSG messages on the
 * handler it set.
 */
public class ProximityService extends Service {
	public static final String TAG = "TechBLE_Service";

	/**
	 * Message.what codes that sendMessage delivers to the activity's handler.
	 */
	public static final int PROXIMITY_CONNECT_MSG = 21;
	public static final int PROXIMITY_DISCONNECT_MSG = 22;
	public static final int PROXIMITY_READY_MSG = 23;
	public static final int PROXIMITY_BATTERY_MSG = 24;
	public static final int PROXIMITY_RSSI_MSG = 26;
	public static final int PROXIMITY_ALERT_LEVEL_CHANGED_MSG = 27;

	public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID LINK_LOSS_SERVICE = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Level byte written to Link Loss; writeIasAlertLevel takes its level from the caller instead.
	 */
	private static final int HIGH_ALERT = 2;

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter mBtAdapter;
	private BluetoothGatt mBluetoothGatt;
	private Handler mActivityHandler;
	/**
	 * Whether the last Link Loss write was started; reset on every connect and on every
	 * disconnect.
	 */
	private boolean mbLLSstate = false;

	/**
	 * Bound to the looper of the thread that builds the service, so the RSSI reads run there.
	 */
	private final Handler mRssiHandler = new Handler();
	private int miRssiCycle;

	public class LocalBinder extends Binder {
		public ProximityService getService() {
			return ProximityService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the Bluetooth manager is missing; isBLEsupport then reports false.
		mBtAdapter = manager == null ? null : manager.getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopReadRssi();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		super.onDestroy();
	}

	public boolean isBLEsupport() {
		// Both the system LE feature and an adapter are required.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && mBtAdapter != null;
	}

	public boolean isBLEDevice(BluetoothDevice device) {
		int type = device.getType();
		return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
	}

	public void setActivityHandler(Handler handler) {
		mActivityHandler = handler;
	}

	/**
	 * Each call opens a new GATT connection; the one before it is closed, so only one tag is
	 * watched.
	 */
	public void connect(BluetoothDevice device, boolean autoConnect) {
		if (device == null) {
			return;
		}
		Log.d(TAG, "connect " + device.getAddress());
		// The earlier connection is closed, not just disconnected, so its callbacks stop before
		// the new one replaces the field.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mbLLSstate = false;
		// With autoConnect true, Android connects as soon as the tag becomes available instead of
		// trying once.
		mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
	}

	public void disconnect(BluetoothDevice device) {
		if (mBluetoothGatt != null) {
			// The GATT stays open, so the callback can still report PROXIMITY_DISCONNECT_MSG; it
			// is closed on the next connect or in onDestroy.
			mBluetoothGatt.disconnect();
		}
	}

	public void readRssi(BluetoothDevice device, int cycleMs) {
		// Cancels any running loop first so two periods never overlap; readRssi(d, 1000) reads at
		// once and then about every second.
		stopReadRssi();
		miRssiCycle = cycleMs;
		mRssiHandler.post(mReadRssi);
	}

	public void stopReadRssi() {
		mRssiHandler.removeCallbacks(mReadRssi);
	}

	private final Runnable mReadRssi = new Runnable() {
		@Override
		public void run() {
			// Without a connection the loop keeps ticking without reading, until stopReadRssi.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.readRemoteRssi();
			}
			// The next read is scheduled whatever happened to this one; answers arrive as
			// PROXIMITY_RSSI_MSG.
			mRssiHandler.postDelayed(this, miRssiCycle);
		}
	};

	/**
	 * The battery poll: reads the tag's Battery Level; the answer comes as PROXIMITY_BATTERY_MSG.
	 */
	public void readBatteryLevel(BluetoothDevice device) {
		BluetoothGattCharacteristic level = getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL);
		if (level != null) {
			// getCharacteristic is non-null only when mBluetoothGatt is set, so a connection
			// exists here.
			mBluetoothGatt.readCharacteristic(level);
		}
	}

	/**
	 * Sets the tag's Link Loss alert level to high, so the tag alarms by itself when the link drops.
	 */
	public void writeLlsAlertLevel(BluetoothDevice device) {
		BluetoothGattCharacteristic level = getCharacteristic(LINK_LOSS_SERVICE, ALERT_LEVEL);
		if (level != null) {
			level.setValue(new byte[] { HIGH_ALERT });
			// Records whether the write was started, not whether the tag confirmed it; getLLSstate
			// returns this.
			mbLLSstate = mBluetoothGatt.writeCharacteristic(level);
		}
	}

	public boolean getLLSstate() {
		return mbLLSstate;
	}

	/**
	 * 2 sets the tag ringing and 0 stops it.
	 */
	public void writeIasAlertLevel(BluetoothDevice device, int level) {
		BluetoothGattCharacteristic alert = getCharacteristic(IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL);
		if (alert != null) {
			// The call returns without waiting for the tag's acknowledgement.
			alert.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			// Only the low byte of level is sent, so 2 goes out as 0x02.
			alert.setValue(new byte[] { (byte) level });
			mBluetoothGatt.writeCharacteristic(alert);
		}
	}

	/**
	 * Null before connect, before discovery, or when the tag lacks the service or characteristic;
	 * every caller checks for it.
	 */
	private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService gattService = mBluetoothGatt.getService(service);
		return gattService == null ? null : gattService.getCharacteristic(characteristic);
	}

	private void sendMessage(int what, Bundle data) {
		if (mActivityHandler != null) {
			Message msg = mActivityHandler.obtainMessage(what);
			// Every message carries a Bundle, even an empty one, so getData on the receiving side
			// is never null.
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	private void sendAddress(int what, BluetoothGatt gatt) {
		Bundle data = new Bundle();
		// Same EXTRA_DEVICE key DeviceListActivity uses for its result.
		data.putString(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice().getAddress());
		sendMessage(what, data);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status " + status + " state " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendAddress(PROXIMITY_CONNECT_MSG, gatt);
				// Discovery runs on every connect, reconnects included, because all characteristic
				// lookups depend on it.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// getLLSstate reports false until the Link Loss level is written again on a later
				// connection.
				mbLLSstate = false;
				sendAddress(PROXIMITY_DISCONNECT_MSG, gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// The tag reports its button by notifying its Immediate Alert level.
			BluetoothGattCharacteristic alert = getCharacteristic(IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL);
			if (alert != null) {
				// Enabling locally only routes notifications to onCharacteristicChanged; the
				// descriptor write below asks the tag to send them.
				gatt.setCharacteristicNotification(alert, true);
				BluetoothGattDescriptor config = alert.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(config);
				}
			}
			// Sent even when the tag lacks Immediate Alert or its descriptor; only a failed
			// discovery holds it back.
			sendMessage(PROXIMITY_READY_MSG, new Bundle());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Bundle data = new Bundle();
			// The handler reads the value back under RSSI and the device under DEVICE.
			data.putInt("RSSI", rssi);
			data.putParcelable("DEVICE", gatt.getDevice());
			sendMessage(PROXIMITY_RSSI_MSG, data);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only Battery Level reads are forwarded, as raw bytes under VALUE.
			if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
				Bundle data = new Bundle();
				data.putByteArray("VALUE", characteristic.getValue());
				sendMessage(PROXIMITY_BATTERY_MSG, data);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Link Loss uses the same ALERT_LEVEL UUID, but only the Immediate Alert
			// characteristic had notifications enabled above.
			if (ALERT_LEVEL.equals(characteristic.getUuid())) {
				Bundle data = new Bundle();
				data.putByteArray("VALUE", characteristic.getValue());
				sendMessage(PROXIMITY_ALERT_LEVEL_CHANGED_MSG, data);
			}
		}
	};
}
