/*
 * Robolectric tests of DeviceListActivity, driven from the main screen as a user would: Scan opens
 * the list for a result, LE reports are fed through the adapter's captured scan callback, and the
 * chosen address is handed back with receiveResult to check that a GATT connection starts. The
 * other cases cover refusing the already connected tag, the scan timing out and restarting, Back
 * returning nothing, and removing a bond. Setup comes from PhoneTest, whose resetStatics clears
 * the shared statics after each test.
 */
package com.tornebex.techble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornebex.techble.global.Define;
import com.tornebex.techble.utils.CommonDlg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The device list, opened from the main screen's Scan button, and its removal of a tag. */
public class DeviceListTest extends PhoneTest {
	/**
	 * Never bonded in these tests, so the device lands in the discover list.
	 */
	private static final String FOUND_ADDRESS = "66:77:88:99:AA:BB";
	private Intent request;

	private DeviceListActivity openList() {
		main.findViewById(R.id.btn_scan).performClick();
		// The splash is started first; taking it off the queue leaves the list as the next
		// activity started for a result.
		shadowOf(main).getNextStartedActivity();
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
		// Built from the main screen's own request, so the result can later be matched to it.
		return Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
	}

	private static View row(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 320, 480);
		// A null convertView makes the adapter inflate a fresh row from its current data.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void scannedTagIsListedAndPickedThenConnected() throws Exception {
		startPhone();
		DeviceListActivity list = openList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.disvocer_msg).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.iv_loading).getVisibility());
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FOUND_ADDRESS);
		shadowOf(found).setName("Wallet");
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		// Two reports for one device: the list must keep a single row and show the later RSSI.
		scan.onLeScan(found, -61, new byte[0]);
		scan.onLeScan(found, -62, new byte[0]);
		// Runs anything the callbacks posted to the main looper before the rows are read.
		idle(0);
		ListView discovered = (ListView) list.findViewById(R.id.discover_list);
		assertEquals(1, discovered.getAdapter().getCount());
		View element = row(discovered, 0);
		assertEquals("Wallet", text(element, R.id.name));
		assertEquals(FOUND_ADDRESS, text(element, R.id.address));
		assertEquals("-62 dBm", text(element, R.id.rssi));
		// Not bonded, so the paired mark is hidden.
		assertEquals(View.GONE, element.findViewById(R.id.paired).getVisibility());
		// The RSSI map has an entry now, so the scan prompt is gone.
		assertEquals(View.GONE, list.findViewById(R.id.disvocer_msg).getVisibility());

		shadowOf(discovered).performItemClick(0);
		assertTrue(list.isFinishing());
		ShadowActivity shadowList = shadowOf(list);
		assertEquals(Activity.RESULT_OK, shadowList.getResultCode());
		assertEquals(FOUND_ADDRESS, shadowList.getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));

		// Feeds the list's result back as the answer to the main screen's request; one GATT
		// connection and the Connecting label must follow.
		receiveResult(request, Activity.RESULT_OK, shadowList.getResultIntent());
		assertEquals(1, shadowOf(found).getBluetoothGatts().size());
		assertEquals("Connecting", text(main.getWindow().getDecorView(), R.id.tv_device_name));
	}

	@Test
	public void connectedTagIsRefusedAndBackReturnsNothing() throws Exception {
		BluetoothDevice tag = bondedTag(TAG_ADDRESS, "Keys");
		startPhone();
		ProximityMonitorActivity.gDevice = tag;
		// These statics are what DeviceListActivity checks to refuse the connected tag.
		ProximityMonitorActivity.gState = Define.PXP_PROFILE_CONNECTED;
		// A list destroyed with its dialog open closes the dialog, and the next list shows its own.
		ActivityController<DeviceListActivity> closed = Robolectric.buildActivity(DeviceListActivity.class).setup();
		// Row 0 is the connected tag, so this opens the already-connected dialog on the first
		// list.
		shadowOf((ListView) closed.get().findViewById(R.id.paired_list)).performItemClick(0);
		Dialog left = CommonDlg.dlg;
		closed.destroy();
		assertFalse(left.isShowing());

		DeviceListActivity list = openList();
		ListView paired = (ListView) list.findViewById(R.id.paired_list);
		assertEquals(View.VISIBLE, row(paired, 0).findViewById(R.id.paired).getVisibility());
		shadowOf(paired).performItemClick(0);
		// A new dialog, not the one left by the destroyed list.
		assertNotSame(left, CommonDlg.dlg);
		assertEquals("This tag is already connected.", ((TextView) CommonDlg.dlg.findViewById(R.id.dialog_msg)).getText().toString());
		// The refusal sets no result and keeps the list open.
		assertFalse(list.isFinishing());
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();

		// After SCAN_PERIOD the stop timer has ended the scan: loading image hidden and no LE
		// callback registered.
		idle(10000);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.iv_loading).getVisibility());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// Search after the timeout starts exactly one new scan.
		list.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.iv_loading).getVisibility());
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
		list.findViewById(R.id.btn_back).performClick();
		assertTrue(list.isFinishing());
		// Back finishes without setResult, so the caller sees RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void removingABondedTagRefreshesTheMainScreen() throws Exception {
		BluetoothDevice tag = startWithSavedTag("Keys");
		// Prepared so the reflective removeBond call can take effect; the test later expects
		// BOND_NONE.
		shadowOf(tag).setCreatedBond(true);
		View scan = main.findViewById(R.id.btn_scan);
		DeviceListActivity list = openList();
		ListView paired = (ListView) list.findViewById(R.id.paired_list);
		// Calls the long-press listener directly for row 0, the saved tag.
		paired.getOnItemLongClickListener().onItemLongClick(paired, null, 0, 0);
		assertEquals("Remove this paired tag?", ((TextView) CommonDlg.dlg.findViewById(R.id.dialog_msg)).getText().toString());
		// Confirming clears the bond, drops the row and sends one ACTION_REMOVE_DEVICE broadcast.
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();
		idle(0);
		assertEquals(BluetoothDevice.BOND_NONE, tag.getBondState());
		assertEquals(0, paired.getAdapter().getCount());
		assertEquals(ProximityMonitorActivity.ACTION_REMOVE_DEVICE, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// The refreshed main screen stops waiting for the removed tag and asks for a scan.
		int before = shadowOf(scan.getBackground()).getCreatedFromResId();
		// The looper runs for a second before the Scan button's background is compared with its
		// earlier resource.
		idle(1000);
		assertNotEquals(before, shadowOf(scan.getBackground()).getCreatedFromResId());
	}
}
