/*
 * Fills two lists of tags for the user to pick from: bonded devices of LE or dual type, read once
 * in onCreate, and devices reported by a timed LE scan that starts at once and again on Search.
 * The scan callback moves to the UI thread, stores each address's latest RSSI in mRssiMap and
 * appends new devices to the discover list; both adapters read that map when they draw rows. A
 * pick ends the activity with the address as its result, unless it is the tag
 * ProximityMonitorActivity holds connected, which gets a dialog instead.
 */
package com.tornebex.techble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornebex.techble.global.Define;
import com.tornebex.techble.utils.CommonDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the bonded LE tags and the tags an LE scan finds. A tapped tag goes back to the main screen
 * under BluetoothDevice.EXTRA_DEVICE; a long press on a bonded tag offers to remove it.
 */
public class DeviceListActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "TechBLE_DeviceList";
	/**
	 * Scan length in ms; mStopScan is posted with this delay to end the scan.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Delay between loading frames; with eight images the animation loops every 8 × 150 = 1200 ms
	 * while a scan runs.
	 */
	private static final long LOADING_FRAME = 150;
	private static final int[] LOADING_IMAGES = { R.drawable.loading_1, R.drawable.loading_2,
			R.drawable.loading_3, R.drawable.loading_4, R.drawable.loading_5, R.drawable.loading_6,
			R.drawable.loading_7, R.drawable.loading_8 };

	private BluetoothAdapter mBtAdapter;
	private ImageView ivLoading;
	private TextView tvDiscoverMsg;
	private List<BluetoothDevice> mPairedList = new ArrayList<BluetoothDevice>();
	private List<BluetoothDevice> mDiscoverList = new ArrayList<BluetoothDevice>();
	/**
	 * Keyed by address and filled by every scan report, bonded tags included, so paired rows show
	 * RSSI too; its emptiness decides whether the scan prompt shows. Only Search clears it.
	 */
	private Map<String, Integer> mRssiMap = new HashMap<String, Integer>();
	private DeviceAdapter mPairedAdapter;
	private DeviceAdapter mDiscoverAdapter;
	/**
	 * True from the start of a scan until its stop; Search is ignored while it holds.
	 */
	private boolean mbScanning = false;
	/**
	 * Index into LOADING_IMAGES, kept in range by the modulo in mLoading and carried over from one
	 * scan to the next.
	 */
	private int miLoadingFrame = 0;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		tvDiscoverMsg = (TextView) findViewById(R.id.disvocer_msg);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		ListView lvPaired = (ListView) findViewById(R.id.paired_list);
		mPairedAdapter = new DeviceAdapter(this, mPairedList);
		lvPaired.setAdapter(mPairedAdapter);
		lvPaired.setOnItemClickListener(mDeviceClickListener);
		lvPaired.setOnItemLongClickListener(mRemoveListener);

		ListView lvDiscover = (ListView) findViewById(R.id.discover_list);
		mDiscoverAdapter = new DeviceAdapter(this, mDiscoverList);
		lvDiscover.setAdapter(mDiscoverAdapter);
		lvDiscover.setOnItemClickListener(mDeviceClickListener);

		// Classic-only bonds are skipped. The bonded set is read only here, so a bond made later
		// shows only in a new list.
		for (BluetoothDevice bonded : mBtAdapter.getBondedDevices()) {
			int type = bonded.getType();
			if (type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
				mPairedList.add(bonded);
			}
		}
		mPairedAdapter.notifyDataSetChanged();
		// The scan starts with the screen, so the loading image is visible right after setup.
		scanLeDevice(true);
	}

	@Override
	protected void onDestroy() {
		scanLeDevice(false);
		CommonDlg.release(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// A Search during a running scan does nothing, so the running timer and found list are
			// left as they are.
			if (!mbScanning) {
				mDiscoverList.clear();
				mRssiMap.clear();
				// The paired adapter is refreshed too, because its rows take their RSSI from the
				// map just cleared.
				mPairedAdapter.notifyDataSetChanged();
				mDiscoverAdapter.notifyDataSetChanged();
				scanLeDevice(true);
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Scans for SCAN_PERIOD ms, turning the loading frames meanwhile.
	 */
	private void scanLeDevice(boolean enable) {
		// Both pending Runnables are removed first, so a second start never leaves two stop timers
		// or two frame loops, and a stop also halts the animation.
		mHandler.removeCallbacks(mStopScan);
		mHandler.removeCallbacks(mLoading);
		if (enable) {
			mbScanning = true;
			mBtAdapter.startLeScan(mLeScanCallback);
			mHandler.postDelayed(mStopScan, SCAN_PERIOD);
			ivLoading.setVisibility(View.VISIBLE);
			mHandler.post(mLoading);
		} else {
			mbScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
			ivLoading.setVisibility(View.INVISIBLE);
		}
		// Run on both start and stop, so the prompt always matches the map after either.
		updateDiscoverMsg();
	}

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private final Runnable mLoading = new Runnable() {
		@Override
		public void run() {
			// Advances before drawing, so the first frame of the first scan is loading_2; after
			// index 7 it wraps to 0.
			miLoadingFrame = (miLoadingFrame + 1) % LOADING_IMAGES.length;
			ivLoading.setImageResource(LOADING_IMAGES[miLoadingFrame]);
			// Reschedules itself; only the removeCallbacks in scanLeDevice ends this loop.
			mHandler.postDelayed(this, LOADING_FRAME);
		}
	};

	private void updateDiscoverMsg() {
		// With nothing found by the scan, the message asks to scan.
		tvDiscoverMsg.setVisibility(mRssiMap.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// runOnUiThread puts the update on the UI thread, where the lists and adapters are
			// also read and changed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "onLeScan " + device.getAddress() + " " + rssi);
					// Each report overwrites the value, so a row shows the latest one: reports of
					// -61 then -62 show -62 dBm.
					mRssiMap.put(device.getAddress(), rssi);
					// A bonded tag stays in the paired list; each tag shows once.
					if (!mPairedList.contains(device) && !mDiscoverList.contains(device)) {
						mDiscoverList.add(device);
					}
					// The paired adapter is refreshed as well, since a bonded tag's row gains the
					// RSSI just stored.
					mPairedAdapter.notifyDataSetChanged();
					mDiscoverAdapter.notifyDataSetChanged();
					updateDiscoverMsg();
				}
			});
		}
	};

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
			// gState and gDevice are static fields of ProximityMonitorActivity; the tag it already
			// has connected gets a dialog, no result is set and the scan keeps running.
			if (ProximityMonitorActivity.gState == Define.PXP_PROFILE_CONNECTED
					&& device.equals(ProximityMonitorActivity.gDevice)) {
				CommonDlg.Dialog(DeviceListActivity.this, getString(R.string.device_already), mCloseDialog);
				return;
			}
			// The scan is stopped before finishing, so no scan callback or timer keeps running for
			// a closed screen.
			scanLeDevice(false);
			Intent result = new Intent();
			// Only the address string goes back, under the EXTRA_DEVICE key.
			result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	};

	private final AdapterView.OnItemLongClickListener mRemoveListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the paired list has this listener, so position indexes mPairedList.
			final BluetoothDevice device = mPairedList.get(position);
			CommonDlg.Dialog(DeviceListActivity.this, getString(R.string.remove), getString(R.string.popup_yes),
					getString(R.string.popup_no), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// removeBond is hidden from apps, so it is reached by reflection.
							try {
								device.getClass().getMethod("removeBond").invoke(device);
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
							// The row is removed whatever the reflective call did, since any
							// exception is only logged.
							mPairedList.remove(device);
							mPairedAdapter.notifyDataSetChanged();
							// Tells ProximityMonitorActivity a bond was removed; DeviceListTest
							// shows the main screen changing its Scan button afterwards.
							sendBroadcast(new Intent(ProximityMonitorActivity.ACTION_REMOVE_DEVICE));
							mCloseDialog.onClick(v);
						}
					}, mCloseDialog);
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	private final View.OnClickListener mCloseDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by every dialog on this screen; the static reference is cleared after
			// dismissing, so the next dialog is built anew.
			CommonDlg.dlg.dismiss();
			CommonDlg.dlg = null;
		}
	};

	private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
		private LayoutInflater inflator;

		public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
			// Resource id 0, since getView inflates device_element itself.
			super(context, 0, devices);
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Reused rows skip inflation; every field is set below on both paths, so a reused
				// row never keeps another device's text.
				view = inflator.inflate(R.layout.device_element, null);
			}
			BluetoothDevice device = getItem(position);
			// Null until a scan reports this address, and the RSSI text is then left blank.
			Integer rssi = mRssiMap.get(device.getAddress());
			((TextView) view.findViewById(R.id.name)).setText(device.getName());
			((TextView) view.findViewById(R.id.address)).setText(device.getAddress());
			((TextView) view.findViewById(R.id.rssi)).setText(rssi == null ? "" : rssi + " dBm");
			// The mark follows the device's bond state, not which list the row is in.
			view.findViewById(R.id.paired).setVisibility(
					device.getBondState() == BluetoothDevice.BOND_BONDED ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
