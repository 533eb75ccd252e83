/*
 * Runs the main screen of a Bluetooth proximity-tag app on top of ProximityService. It starts and
 * binds the service, reconnects to the saved tag, and turns the service's messages into UI states
 * and alarms. pxpHandler receives the service events and feeds RSSI readings into a counter-based
 * weak-signal alarm. delayHandler defers the connected and out-of-range UI, deviceHandler repeats
 * alert-level writes to the tag, and mAnimationHandler and btnHandler drive the ring and
 * scan-button blinking. The static gState and gDevice are shared with the rest of the app, and the
 * service is only used after onServiceConnected has handed it pxpHandler.
 */
package com.tornebex.techble;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornebex.techble.global.App;
import com.tornebex.techble.global.Define;
import com.tornebex.techble.service.ProximityService;
import com.tornebex.techble.utils.CommonDlg;
import com.tornebex.techble.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves as the click listener for every view wired in initView. It also serves as the focus
 * listener for muteGrobalSound's audio-focus request, whose callbacks only log.
 */
public class ProximityMonitorActivity extends Activity implements OnClickListener, OnAudioFocusChangeListener{
	public static final String TAG = "TechBLE_Main";
	/**
	 * Language codes set by getLocale; only RUSSIA changes the layout, in initView.
	 */
	private static final int SPAIN = 2;
	private static final int US = 1;
	private static final int RUSSIA = 3;
	/**
	 * The only value for which drawRecImage toggles the scan button.
	 */
	private static final int iScanIcon = 1;
	
	/**
	 * Shared connection state as set in this class, one of the PXP_PROFILE_* values of Define. It
	 * starts as disconnected.
	 */
	public static int gState = Define.PXP_PROFILE_DISCONNECTED;
	public static int gRssiAlertState = Define.RSSI_ALERT_NORMAL;
	/**
	 * The tag in use, set from the scan result or by autoConnection. Service messages are matched
	 * against its address before they change any state.
	 */
	public static BluetoothDevice gDevice = null;
	/**
	 * While true, a disconnect only redraws the UI; DELAY_CONNECTING clears it, so later
	 * disconnects start the out-of-range path.
	 */
	public static boolean gbClickDisconnectBtn = true;
	
	/**
	 * Read from preferences once when the activity is constructed; setTestValue rereads these five
	 * values only in test mode. Cycles are delays in ms, and counts are numbers of writes.
	 */
	private int BATTERY_CYCLE = App.m_shPreference.getBatCycle();
	private int ALERT_CYCLE =App.m_shPreference.getAlertCycle();
	private int ALERT_COUNT = App.m_shPreference.getAlertCount();
	private int NOALERT_CYCLE = App.m_shPreference.getNoAlertCycle();
	private int NOALERT_COUNT = App.m_shPreference.getNoAlertCount();
	
	/**
	 * Center button mode, changed only through setUiStateValue. CONNECT is connected and idle,
	 * DISCONNECT disconnected, FIND_ME find-me running, FIND_PHONE alarm from the tag's button,
	 * RSSI_ALERT signal-strength alarm and OUT_OF_RANGE out-of-range alarm.
	 */
	private int mInstanceCenterBtnValue = Define.DISCONNECT;
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private ProximityService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	
	/**
	 * Fixed false here. When true, it shows the RSSI log list and makes setTestValue reload the
	 * cycles on resume; checkTestMode copies it into preferences.
	 */
	private boolean mbLogTesting = false;
	/**
	 * True from the start of a weak-signal alarm episode until three strong readings, a cancel or
	 * a disconnect end it.
	 */
	private boolean mbRssiRangeAlert = false;
	/**
	 * Silences alarms: it blocks vibration in the RSSI path and the out-of-range alarm in
	 * DELAY_DISCONNECT_UI. A strong reading or the connected UI clears it.
	 */
	private boolean mbNoAlertValue = false;
	/**
	 * Toggle for the tag's button. When false, the next alert-level change starts the find-phone
	 * alarm; when true, it stops it.
	 */
	private boolean mbDevicePXPAlert = true;
	/**
	 * Set by the RSSI and out-of-range cancels; setBatteryImage clears it once the tag reports
	 * again.
	 */
	private boolean mbOutOfRangeAlert = false;
	
	/**
	 * Set by stateConnecting. While set, a disconnect is treated as a failed attempt and retried;
	 * setBatteryImage or the failure dialog clears it.
	 */
	private boolean mbTryToConnect = false;
	/**
	 * Set when autoConnection found the saved tag, so the first disconnected redraw starts the
	 * scan-button blink once.
	 */
	private boolean mInstanceAutoConnectValue = false;
	/**
	 * Set when the adapter is turning off. It makes STATE_ON reconnect and stops the out-of-range
	 * reconnect thread meanwhile.
	 */
	private boolean mbBluetoothStateChangedOff = false;
	
	/**
	 * Limits the enable-Bluetooth request to one per activity instance.
	 */
	private boolean mbBtEnableValue = false;
	
	/**
	 * True between onStop and onResume; setForegroundApp only acts while it is set.
	 */
	private boolean mIsBackground = false;
	
	private ImageView ivBattery;
	private ImageView ivRssi;
	
	private Button btnSetting;
	private Button btnScan;

	private ImageButton ibBtnConnect;
	/**
	 * Two ring images behind the center button, animated by mAnimationHandler.
	 */
	private ImageView arrivConnectBackground[] = new ImageView[2];

	
	private TextView tvDeviceName;
	private TextView tvDeviceNotSupported;
	
	private ListView mLogListview;
	private logListAdapter mLogAdapter;
	private ArrayList<String> mLogList;
	
	private LinearLayout llInfo;
	private LinearLayout llChoiceAlramSound;

	private ImageView ivMagnifying;
	private ImageView ivSiren, ivBell, ivBird, ivSilent, ivCurrentAlram;
	
	private ImageView ivMoreAlram;

	/**
	 * 400 ms fade-in and fade-out shared by both rings.
	 */
	private AlphaAnimation aniAlpha;
	private AlphaAnimation aniAlphaReverse;
	
	private TelephonyManager mTelephonyManager;
	private MediaPlayer mMediaPlayer;
	
	private AudioManager mAudioManager;
	private int mRingmode = AudioManager.RINGER_MODE_NORMAL;	
	/**
	 * Updated by phoneStateListener. The RSSI alarm and the find-phone alarm start only while no
	 * call is active.
	 */
	private int mCallState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Counts IAS_FIND_ME writes; every setUiStateValue call resets it to 0.
	 */
	private int miFindMeCount = 0;
	private int miNoAlertCount = 0;
	/**
	 * Reconnect attempts after a failed connect, reset on success or after the failure dialog.
	 */
	private int miConnectCount = 0;

	// RSSI 알람관련 value
	private int miRssiAlertCount = 0;
	/**
	 * Set by checkRssiValue on each reading. The alarm fires on the weak reading after the count
	 * reaches it; with a max of 3, readings one to three raise the count to 3 and the fourth
	 * fires.
	 */
	private int miRssiAlertCountMax = 0;
	private int miRssiNoAlertCount = 0;
	/**
	 * Strong readings needed to end an episode are this plus one. Counts go 0 to 1 to 2, and the
	 * third strong reading resets both counters.
	 */
	private int miRssiNoAlertCountMax = 2;

	/**
	 * Thresholds on the negated RSSI. A reading of -78 gives 78, which is weak at the 76 level but
	 * not at the 80 level.
	 */
	private final int RSSI_VALUE_1 = 70;
	private final int RSSI_VALUE_2 = 76;
	private final int RSSI_VALUE_3 = 80;
	private final int RSSI_VALUE_4 = 85;
	private final int RSSI_VALUE_5 = 90;

	/**
	 * Message id for btnHandler's one-second blink loop.
	 */
	private static final int SCAN_BUTTON_GUIDE = 5001;	

	private int miRssiValue;

	private Utils mUtil;

	/**
	 * mAlertDlg is non-null while either simple dialog is up, and both dialog methods skip when it
	 * is set.
	 */
	private AlertDialog.Builder mDlg;
	private AlertDialog mAlertDlg;

	// RU screen proper calc
	private int miLocaleCode;
	
	/**
	 * Rebuilt for each connect-failure dialog.
	 */
	private StringBuilder sbOutRangeMsg;
	
	/**
	 * Broadcast action that only triggers updateUi.
	 */
	public static final String ACTION_REMOVE_DEVICE = "com.techble.removedevice";
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Starts the splash before super.onCreate, so it opens over this activity.
		Intent splashIntent = new Intent(this,Activity_Splash.class);
    	startActivity(splashIntent);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Log.d(TAG, "onCreate -- Main Activity");

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		getRingMode();
		
		// RU screen proper calc
		getLocale();

		// No adapter finishes at once. Samsung at API 17 or lower gets the full screen and the
		// call listener, and any other device gets only the not-supported screen, where initView,
		// and so init and the service, never run.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		} else if (Build.VERSION.SDK_INT <= 17 && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			mUtil = new Utils(this);
			initView();
			setUiState();
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Feeds mCallState, which gates the alarms; onDestroy removes the listener.
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);			
		} else {
			Log.d(TAG, "not support!!");
			deviceNotSupported();
		}
	}

	/**
	 * Shows the not-supported message, disables scan and settings, and hides the name and sound
	 * panel; no other view of the screen is bound on this path.
	 */
	public void deviceNotSupported() {
		tvDeviceNotSupported = (TextView) findViewById(R.id.tv_not_supported);
		tvDeviceNotSupported.setVisibility(View.VISIBLE);
		
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnScan.setBackgroundResource(R.drawable.scan_pressed);
		btnScan.setEnabled(false);
		
		btnSetting = (Button) findViewById(R.id.btn_setting);
		btnSetting.setBackgroundResource(R.drawable.setting_pressed);
		btnSetting.setEnabled(false);
		
		tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
		tvDeviceName.setVisibility(View.INVISIBLE);
		
        llChoiceAlramSound = (LinearLayout) findViewById(R.id.ll_choice_alram_sound);
        llChoiceAlramSound.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Starting before binding keeps the service running independently of the binding; onDestroy
	 * both unbinds and stops it. The receiver gets adapter, bond, ACL, ringer and remove-device
	 * broadcasts.
	 */
	private void init() {
		Intent bindIntent = new Intent(this, ProximityService.class);
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(ACTION_REMOVE_DEVICE);
		registerReceiver(proximityStatusChangeReceiver, filter);
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((ProximityService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onService Connected mService= " + mService);
			// The not-supported dialog passes finishFlag true, so confirming it closes the
			// activity.
			if(!mService.isBLEsupport()) {
				showSimpleDialog(getString(R.string.popup_not_support), true);
			}		
			// Service events PROXIMITY_*_MSG arrive on pxpHandler from here on; only then is the
			// saved tag reconnected.
			mService.setActivityHandler(pxpHandler);
			autoConnection();
		}

		// Disconnects the tag first, since mService is cleared right after.
		public void onServiceDisconnected(ComponentName classname) {
			Log.d(TAG, "onService DisConnected mService= " + mService);
			if(gDevice != null) {
				mService.disconnect(gDevice);
			}
			mService = null;
		}
	};


	private final BroadcastReceiver proximityStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Present only for device broadcasts; for the other actions it is null and never read.
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (action.equals(ACTION_REMOVE_DEVICE)) {
				updateUi();
			}
			
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// Bond changes of the current tag are only logged.
				if (device.equals(gDevice)) {
					runOnUiThread(new Runnable() {
						public void run() {
							
							String address = device.getAddress();
							int state = device.getBondState();
							
							switch (state) {
								case BluetoothDevice.BOND_BONDED:
									Log.d(TAG, "BluetoothDevice.BOND_BONDED : " + address);
									break;
								
								case BluetoothDevice.BOND_BONDING:
									Log.d(TAG, "BluetoothDevice.BOND_BONDING : " + address);
									break;
								
								case BluetoothDevice.BOND_NONE:
									Log.d(TAG, "BluetoothDevice.BOND_NONE : " + address);
									break;
								
								default:
									
									break;
							}
						}
					});
					
				} 
			}

			// Turning off marks the profile disconnected and the adapter flag; STATE_ON reconnects
			// only if that flag was set and no connection came back meanwhile.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				runOnUiThread(new Runnable() {
					public void run() {
						if (state == BluetoothAdapter.STATE_TURNING_OFF) {
							Log.d(TAG, "BluetoothAdapter STATE_TURNING_OFF");
							gState = Define.PXP_PROFILE_DISCONNECTED;
							setUiStateForBTOff();
							mbBluetoothStateChangedOff = true;
						} else if (state == BluetoothAdapter.STATE_ON) {
							Log.d(TAG, "BluetoothAdapter STATE_ON");
							
							if (mbBluetoothStateChangedOff) {
								if(gState == Define.PXP_PROFILE_DISCONNECTED){
									mService.connect(gDevice, false);
								}
							}
							mbBluetoothStateChangedOff = false;
						}
					}
				});
			}
			
			if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				mRingmode = mAudioManager.getRingerMode();
				switch (mRingmode) {
					case AudioManager.RINGER_MODE_SILENT:
						break;
					case AudioManager.RINGER_MODE_VIBRATE:
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						break;
				}
			}
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			}
		}
	};
	
	/**
	 * Messages from ProximityService: connected, disconnected, ready, battery, RSSI and alert level
	 * changed on the tag. READ_BATTERY_LEVEL is the self-posted battery poll.
	 */
	private Handler pxpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The bundle is read here because the runnables below need a final reference. This
			// handler runs on the main thread, so runOnUiThread executes them at once.
			final Bundle data = msg.getData();
			
			switch (msg.what) {
			// Events for any address other than gDevice are ignored.
			case ProximityService.PROXIMITY_CONNECT_MSG:
				runOnUiThread(new Runnable() {
					public void run() {
						if ((gDevice != null)
								&& (gDevice.getAddress().equals(data.getString(BluetoothDevice.EXTRA_DEVICE)))) {
							Log.d(TAG, "PXP_CONNECT_MSG");
							gState = Define.PXP_PROFILE_CONNECTED;
							// Cancels a pending out-of-range alarm (DELAY_DISCONNECT_UI). The
							// message DELAY_CONNECTING applies the connected UI after 1 s, and only if
							// gState is still connected then.
							delayHandler.removeMessages(Define.DELAY_DISCONNECT_UI);
							delayHandler.sendEmptyMessageDelayed(DELAY_CONNECTING, 1 * 1000);
						}
					}
				});
				break;

			case ProximityService.PROXIMITY_DISCONNECT_MSG:
				runOnUiThread(new Runnable() {
					public void run() {
						if ((gDevice != null)
								&& (gDevice.getAddress().equals(data.getString(BluetoothDevice.EXTRA_DEVICE)))) {
							Log.d(TAG, "PXP_DISCONNECT_MSG");
							gState = Define.PXP_PROFILE_DISCONNECTED;
							
							setProgressState(Define.INVISIBLE_LAYOUT);
							mService.stopReadRssi();
							
							// Up to three retries: the count goes 0 to 1 to 2 to 3 across
							// disconnects. The fourth disconnect shows the failure dialog, resets
							// the count and then falls through to the normal disconnect handling.
							if (mbTryToConnect) {
								
								if (miConnectCount < 3) {
									miConnectCount++;
									Log.d(TAG, "try to Connect : " + miConnectCount);
									mService.connect(gDevice, false);
									stateConnecting();
									return;
								} else {
									Log.d(TAG, "fail to Connect");

									failToConnectDialog();
									miConnectCount = 0;
								}
							}
							
							if (gbClickDisconnectBtn) {
								setUiState();
								
							} else {
								// The out-of-range alarm fires 2 s later unless a reconnect
								// removes DELAY_DISCONNECT_UI first.
								delayHandler.sendEmptyMessageDelayed(Define.DELAY_DISCONNECT_UI, 2000);
								// Off the UI thread, it asks for a reconnect, waits 500 ms and
								// brings the app to the front, unless Bluetooth is being turned
								// off.
								new Thread() {
									@Override
									public void run() {
										if(!mbBluetoothStateChangedOff) {
											Log.i(TAG, "Out Of Range !! - Request connected Thread");
											if (gState == Define.PXP_PROFILE_DISCONNECTED) {
											mService.connect(gDevice, false);
									}
										try { sleep(500); 
										} catch (InterruptedException e) {
											e.printStackTrace();
								}
										
											setForegroundApp();
											super.run();
										}
									}
								}.start();
							}
						}
					}
				});
				break;

			// Shows a full battery as a placeholder, starts RSSI polling at the preference cycle,
			// and makes the first real battery read 3 s later.
			case ProximityService.PROXIMITY_READY_MSG:
				Log.d(TAG, "PXP_READY_MSG");
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (gDevice != null) {
							setBatteryImage(100);
							mService.readRssi(gDevice, App.m_shPreference.getRssiCycle());
							pxpHandler.sendEmptyMessageDelayed(Define.READ_BATTERY_LEVEL, 3000);
						}
						
						setDisplayDeviceName();
				    }
				});		

				break;

			/* RSSI, Battery Level Handling */
			case Define.READ_BATTERY_LEVEL:
				mService.readBatteryLevel(gDevice);
				// Removing pending polls first keeps a single polling chain, since the poll is
				// also posted by DELAY_CONNECTING and setTestValue. The chain stops only in
				// setUiState for the disconnected state and in onDestroy.
				pxpHandler.removeMessages(Define.READ_BATTERY_LEVEL);
			
				pxpHandler.sendEmptyMessageDelayed(Define.READ_BATTERY_LEVEL, BATTERY_CYCLE);
				
				break;

			// A missing or empty value shows full. Otherwise the first byte is the percentage, and
			// the first reply also writes the link-loss alert level while the service reports it
			// unwritten.
			case ProximityService.PROXIMITY_BATTERY_MSG:
				final byte[] battery = data.getByteArray("VALUE");
				if(battery == null || battery.length == 0) {
					setBatteryImage(100);
				} else {
				Log.d(TAG, "PXP_VALUE_Battery : " + battery[0]);

				setBatteryImage(battery[0]);
				if (!mService.getLLSstate()) {
					mService.writeLlsAlertLevel(gDevice);
				}
				}
				break;

			case ProximityService.PROXIMITY_RSSI_MSG:
				// Read before posting, like data above, so the runnable can use them.
				final int value = data.getInt("RSSI");
				final BluetoothDevice remoteDevice = data.getParcelable("DEVICE");

				runOnUiThread(new Runnable() {
					public void run() {
						miRssiValue = value;
						
						// A hidden RSSI icon means the info panel is hidden. A battery read makes
						// setBatteryImage show it again.
						if(!ivRssi.isShown()){
							mService.readBatteryLevel(gDevice);
						}
						
						// Only nonzero readings from the current tag while not disconnected count
						// toward the alarm.
						if ((gDevice != null) && (remoteDevice != null) && gDevice.equals(remoteDevice)
							&& (miRssiValue != 0)&& (gState != Define.PXP_PROFILE_DISCONNECTED)) {
						
						// Keeps the last 15 readings, dropping the oldest first.
						if (mbLogTesting) {
							if (mLogList.size() >= 15) {
								mLogList.remove(0);
							}
							mLogList.add(String.valueOf(miRssiValue));
							mLogAdapter.notifyDataSetChanged();
						}

						setRssiImage(miRssiValue);

							// A weak reading counts only with sensitivity enabled, the center
							// button idle or already in RSSI alarm, and no active call; any other
							// reading counts as strong.
							if (checkRssiValue(miRssiValue)
									&& App.m_shPreference.isSensitivityOnOff()
									&& (mInstanceCenterBtnValue == Define.CONNECT || 
									mInstanceCenterBtnValue == Define.RSSI_ALERT)
									&& (mCallState == TelephonyManager.CALL_STATE_IDLE)) {
								if (miRssiAlertCount < miRssiAlertCountMax) {
									miRssiNoAlertCount = 0;
									miRssiAlertCount++;
								} else {
									
									// Stops the find-phone vibration loop so it does not restart
									// vibration against the setting below.
									deviceHandler.removeMessages(Define.FIND_PHONE_CHECK);
									if(App.m_shPreference.isVibOnOff()) {
									if (!mbNoAlertValue && !mUtil.isVibration()) {
										mUtil.startVibration();
									}
									} else {
										mUtil.stopVibration();
									}

									// The alarm starts once per episode. RSSI_ALERT_CHECK stops it
									// after 300000 ms, which is 5 minutes.
									if (!mbRssiRangeAlert) {
										Log.i(TAG, "RSSI_Alert_Start");
										
										muteGrobalSound();
										alertIASmsg(Define.IAS_FIND_ME);

										setUiStateValue(Define.RSSI_ALERT);

										initMedia();
										mbRssiRangeAlert = true;
										deviceHandler.sendEmptyMessageDelayed(Define.RSSI_ALERT_CHECK, 300000);
									}
								}
							} else {
								
								// Clears the silence flag, so a later weak stretch can vibrate
								// again.
								mbNoAlertValue = false;

								if (miRssiNoAlertCount < miRssiNoAlertCountMax) {
									miRssiNoAlertCount++;
								} else {
									miRssiAlertCount = 0;
									miRssiNoAlertCount = 0;
									
									// Ending an episode cancels the timeout and re-sends no-alert
									// through IAS_FIND_ME_COMPLETE.
									if (mbRssiRangeAlert) {
										deviceHandler.removeMessages(Define.RSSI_ALERT_CHECK);
										deviceHandler.removeMessages(Define.IAS_FIND_ME_COMPLETE);
										deviceHandler.sendEmptyMessage(Define.IAS_FIND_ME_COMPLETE);
										stopUtils();
										setUiStateValue(Define.CONNECT);
										mbRssiRangeAlert = false;
									}
								}
							}
						}
					} 
				});
				
				break;
			// The tag's button changed its alert level.
			case ProximityService.PROXIMITY_ALERT_LEVEL_CHANGED_MSG:
				 final byte[] alertLevel = data.getByteArray("VALUE");
				
				 Log.d(TAG,"PROXIMITY_ALERT_LEVEL_CHANGED value of alertlevel is "+alertLevel[0]);
				 runOnUiThread(new Runnable() {
						public void run() {
				// A disconnected tag is reconnected. A running find-me or RSSI alarm is cancelled
				// from the tag, and otherwise the press toggles the find-phone alarm.
				if((gState == Define.PXP_PROFILE_DISCONNECTED)  &&  (gDevice !=null)	){
					mService.connect(gDevice, false);
					stateConnecting();
				} else if ((mInstanceCenterBtnValue == Define.FIND_ME)
						|| ((mInstanceCenterBtnValue == Define.RSSI_ALERT)&& (gDevice != null))) {
					setUiStateValue(Define.CONNECT);
					stopUtils();
					alertIASmsg(Define.IAS_NO_ALERT);
					mbRssiRangeAlert = false;
					mbNoAlertValue = true;
				} 
				else {

					// During a call the press never starts the alarm; it takes the stop branch
					// instead.
					if ((false == mbDevicePXPAlert)&& (mCallState == TelephonyManager.CALL_STATE_IDLE)) {
							mbDevicePXPAlert = true;
							setUiStateValue(Define.FIND_PHONE);
							try {
								muteGrobalSound();
								initMedia();
								if(App.m_shPreference.isVibOnOff()) {
								mUtil.startVibration();
								}
								deviceHandler.sendEmptyMessage(Define.FIND_PHONE_CHECK);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					} else {
						mbDevicePXPAlert = false;
						stopUtils();
						setUiStateValue(Define.CONNECT);
					}
					}
					}
				});
				 break;
			
			default:
				super.handleMessage(msg);
			break;
			}
		}
	};

	/**
	 * Its parity picks the scan button image in drawRecImage.
	 */
	private int recImageCounter_Setting;

	/**
	 * INVISIBLE_LAYOUT hides the two rings and VISIVLE_LAYOUT shows them. FIND_DEVICE loops every
	 * 500 ms: ring 0 fades in, then ring 1, then both fade out. It runs until setProgressState
	 * removes it.
	 */
	Handler mAnimationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Define.INVISIBLE_LAYOUT:
				arrivConnectBackground[0].setVisibility(View.INVISIBLE);
				arrivConnectBackground[1].setVisibility(View.INVISIBLE);
				break;
			case Define.VISIVLE_LAYOUT:
				arrivConnectBackground[0].setVisibility(View.VISIBLE);
				arrivConnectBackground[1].setVisibility(View.VISIBLE);
				break;
			
			case Define.FIND_DEVICE:
				if (!arrivConnectBackground[0].isShown()) {
					arrivConnectBackground[0].setVisibility(View.VISIBLE);
					arrivConnectBackground[0].startAnimation(aniAlpha);
				} else if (arrivConnectBackground[0].isShown() && !arrivConnectBackground[1].isShown()) {
					arrivConnectBackground[1].setVisibility(View.VISIBLE);
					arrivConnectBackground[1].startAnimation(aniAlpha);
				} else if (arrivConnectBackground[0].isShown() && arrivConnectBackground[1].isShown()) {
					arrivConnectBackground[1].setVisibility(View.INVISIBLE);
					arrivConnectBackground[0].setVisibility(View.INVISIBLE);
					arrivConnectBackground[1].startAnimation(aniAlphaReverse);
					arrivConnectBackground[0].startAnimation(aniAlphaReverse);
				}
				// Re-posts itself; each step of the three-step ring cycle is one message.
				mAnimationHandler.sendEmptyMessageDelayed(Define.FIND_DEVICE, 500);
				break;
			}
		}
	};
	
	/**
	 * Used as a message id, not a delay; the connect path posts it with a 1 s delay.
	 */
	private final int DELAY_CONNECTING = 5000;
	Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Define.DELAY_DISCONNECT_UI:
				
				// setUiState runs first. It resets mbNoAlertValue unless a cancel set
				// mbOutOfRangeAlert, so the check below sees that reset value.
				Log.d(TAG, "DELAY_DISCONNECT_UI : mbNoAlertValue(" + mbNoAlertValue + ")");
				setUiState();
				if (!mbNoAlertValue) {
					muteGrobalSound();
					setUiStateValue(Define.OUT_OF_RANGE);
					stopUtils();
					initMedia();
				}
				break;
			// Ends the 3 s siren preview started in setSelectedAlram.
			case Define.PRE_PLAY_TIMER:
				mUtil.stopSound();
				break;
			// Applies the connected UI only if no disconnect came within the delay. It then
			// dismisses any dialog and starts battery polling.
			case DELAY_CONNECTING:
				if (gState == Define.PXP_PROFILE_CONNECTED) {
					Log.d(TAG, "DELAY_CONNECTING : Connect UI update");

					if (mAlertDlg != null) {
						mAlertDlg.dismiss();
						mAlertDlg = null;
					}
					setUiStateValue(Define.CONNECT);
					setUiState();
					gbClickDisconnectBtn = false;
					miConnectCount = 0;
					pxpHandler.sendEmptyMessage(Define.READ_BATTERY_LEVEL);
				}
				
				break;
			}
		}

	};
	
	/**
	 * Repeats alert-level writes to the tag. IAS_NO_ALERT writes level 0 NOALERT_COUNT times,
	 * NOALERT_CYCLE ms apart. IAS_FIND_ME writes level 2 ALERT_COUNT times, ALERT_CYCLE ms apart,
	 * then posts IAS_FIND_ME_COMPLETE. FIND_PHONE_CHECK keeps vibration in line with the setting
	 * every 1 s.
	 */
	Handler deviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Define.IAS_NO_ALERT:
				if (mService != null && gDevice != null) {
					Log.i(TAG, "request no alert Device : " +  miNoAlertCount);
					// With NOALERT_COUNT 3, writes go out at 0, one cycle and two cycles; the
					// fourth message stops the chain and resets the count.
					if (miNoAlertCount >= NOALERT_COUNT) {
						deviceHandler.removeMessages(Define.IAS_NO_ALERT);
						miNoAlertCount = 0;
					} else {
						miNoAlertCount++;
						mService.writeIasAlertLevel(gDevice, 0);
						deviceHandler.sendEmptyMessageDelayed(Define.IAS_NO_ALERT, NOALERT_CYCLE);	
					}
				}
				break;
			case Define.IAS_FIND_ME:
				if (mService != null && gDevice != null) {
					Log.i(TAG, "request find me alert : " + miFindMeCount);
		
					// Once ALERT_COUNT writes are done, COMPLETE follows. Its setUiStateValue call
					// resets miFindMeCount for the next run.
					if (miFindMeCount >= ALERT_COUNT) {
						Log.d(TAG, "FIND_ME_COMPLETE");
						deviceHandler.sendEmptyMessage(Define.IAS_FIND_ME_COMPLETE);
					} else {
						Log.d(TAG, "FIND_ME");
						setForegroundApp();
						// Resets the no-alert count so the sequence after find-me starts from
						// zero.
						miNoAlertCount = 0;
						miFindMeCount++;
						mService.writeIasAlertLevel(gDevice, 2);
						deviceHandler.sendEmptyMessageDelayed(Define.IAS_FIND_ME, ALERT_CYCLE);	
					}
				}
				break;
			case Define.FIND_PHONE_CHECK:
				if(!App.m_shPreference.isVibOnOff()) {
					mUtil.stopVibration();
				} else if(!mUtil.isVibration()) {
					mUtil.startVibration();
				}
				setForegroundApp();
				deviceHandler.sendEmptyMessageDelayed(Define.FIND_PHONE_CHECK, 1000);
				break;
			
			case Define.RSSI_ALERT_CHECK:	
				// The five-minute timeout silences the alarm but leaves mbRssiRangeAlert set.
				// Further weak readings therefore neither vibrate nor restart it until three
				// strong readings end the episode.
				if (mbRssiRangeAlert) {
					mbNoAlertValue = true;	
					alertIASmsg(Define.IAS_NO_ALERT);
					stopUtils();
					setUiStateValue(Define.CONNECT);
				}
				break;
			case Define.IAS_FIND_ME_COMPLETE:
				alertIASmsg(Define.IAS_NO_ALERT);
				// During an RSSI episode, the center button stays in alarm after the tag is told
				// to stop.
				if(mInstanceCenterBtnValue == Define.RSSI_ALERT){
					setUiStateValue(Define.RSSI_ALERT);	
				}	else {
					setUiStateValue(Define.CONNECT);
				}
				
				break;
			// Disconnects and re-enables the center button.
			case Define.IAS_DISCONNECT:
				mService.disconnect(gDevice);
				ibBtnConnect.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Blinks the scan button every second until removed by a scan click, the connected UI or
	 * onDestroy.
	 */
	private Handler btnHandler = new Handler() {
		 @Override
         public void handleMessage(Message msg) {
                 switch (msg.what) {
                 case SCAN_BUTTON_GUIDE:
                         drawRecImage(iScanIcon);
                         btnHandler.sendEmptyMessageDelayed(SCAN_BUTTON_GUIDE, 1000);
                         break;
                 default:
                         break;
                 }
                 super.handleMessage(msg);
         }
	};
	
	/**
	 * Cancels every pending alert sequence so only one runs, then starts IAS_NO_ALERT or
	 * IAS_FIND_ME. Any other value only cancels.
	 */
	public void alertIASmsg(int msg) {
		deviceHandler.removeMessages(Define.IAS_FIND_ME_COMPLETE);
		deviceHandler.removeMessages(Define.IAS_NO_ALERT);
		deviceHandler.removeMessages(Define.IAS_FIND_ME);
		
		switch (msg) {
		case Define.IAS_NO_ALERT:
			deviceHandler.sendEmptyMessage(Define.IAS_NO_ALERT);
			break;
		case Define.IAS_FIND_ME:
			deviceHandler.sendEmptyMessage(Define.IAS_FIND_ME);
			break;	
		}
	}

	@Override
	public void onClick(View v) {
		Intent newIntent;
		switch (v.getId()) {

		case R.id.btn_setting:
			Log.i(TAG, "OnClick : Setting Activity");
			
			Intent goSetting = new Intent(this, SettingActivity.class);
			startActivity(goSetting);
			break;

		case R.id.btn_scan:
			Log.i(TAG, "OnClick : Scan Device Activity");
			
			// Stops the blink and restores the button's normal background before the scan list
			// opens; the result comes back in onActivityResult.
			btnHandler.removeMessages(SCAN_BUTTON_GUIDE);
			btnScan.setBackgroundResource(R.xml.btn_scan);
			newIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(newIntent, Define.REQUEST_SELECT_DEVICE);
		
			break;
			
		case R.id.iv_siren:
			setSelectedAlram(Define.ALRAM_SIREN);
			
			break;
		case R.id.iv_bell:
			setSelectedAlram(Define.ALRAM_BELL);
			
			break;
		case R.id.iv_bird:
			setSelectedAlram(Define.ALRAM_BIRD);
			
			break;
		case R.id.iv_silent:
			setSelectedAlram(Define.ALRAM_SILENT);
		
			break;	
		// The current-alarm icon shares the center button's cancel actions but cannot start
		// find-me from CONNECT.
		case R.id.iv_alram:
		case R.id.ibtn_connect:
			
			Log.i(TAG, "OnClick : ibtn_connect state is " + mInstanceCenterBtnValue );
			switch (mInstanceCenterBtnValue) {
			
			case Define.CONNECT: 
				if (v.getId() != R.id.iv_alram) {
					alertIASmsg(Define.IAS_FIND_ME);
					setUiStateValue(Define.FIND_ME);
				}
				break;
			case Define.FIND_ME:
				alertIASmsg(Define.IAS_NO_ALERT);
				setUiStateValue(Define.CONNECT);
				break;
			// Clearing the toggle lets the next press on the tag start the alarm again.
			case Define.FIND_PHONE:// Device Btn
				stopUtils();
				setUiStateValue(Define.CONNECT);
				mbDevicePXPAlert = false;
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
				break;
			case Define.RSSI_ALERT://Cancel Btn (RSSI ALERT)
				alertIASmsg(Define.IAS_NO_ALERT);
				stopUtils();
				setUiStateValue(Define.CONNECT);
				mbRssiRangeAlert = false;
				mbNoAlertValue = true;
				// mbOutOfRangeAlert keeps mbNoAlertValue set through setUiState, so
				// DELAY_DISCONNECT_UI will not restart the alarm.
				mbOutOfRangeAlert = true;
				mbDevicePXPAlert = false;
				miRssiAlertCount = 0;
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}	
				
				break;
			// Unlike the RSSI cancel, this one returns to DISCONNECT and re-arms the tag-button
			// toggle.
			case Define.OUT_OF_RANGE://Cancel Btn (Out of RANGE)
				alertIASmsg(Define.IAS_NO_ALERT);
				stopUtils();
				setUiStateValue(Define.DISCONNECT);
				mbRssiRangeAlert = false;
				mbNoAlertValue = true;
				mbOutOfRangeAlert = true;
				mbDevicePXPAlert = true;
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
				break;
			}
			
			break;
			
		case R.id.iv_more:
			setAlramListLayout();
			break;
	
		// Renaming is offered only while a tag is connecting or connected.
		case R.id.tv_device_name: // Rename the connected device
			if(gState != Define.PXP_PROFILE_DISCONNECTED && gDevice != null){
				nameChangeDialog();
			}
			break;

		default:
			break;
		}
	}

	//Animation으로 layout이 보이거나 사라지게 처리
	private void setAlramListLayout() {
		// Slides the panel by its layout height over 300 ms, downward when hiding and upward when
		// showing.
		if (llChoiceAlramSound.getVisibility() == View.VISIBLE) {
			ivMoreAlram.setBackgroundResource(R.drawable.alram_list_btn_nomal);
			llChoiceAlramSound.setVisibility(View.GONE);
			TranslateAnimation ani = new TranslateAnimation(0, 0, 0, llChoiceAlramSound.getLayoutParams().height);
			ani.setDuration(300);
			llChoiceAlramSound.startAnimation(ani);
		} else {
			ivMoreAlram.setBackgroundResource(R.drawable.alram_list_btn_click);
			llChoiceAlramSound.setVisibility(View.VISIBLE);
			TranslateAnimation ani = new TranslateAnimation(0, 0, llChoiceAlramSound.getLayoutParams().height, 0);
			ani.setDuration(300);
			llChoiceAlramSound.startAnimation(ani);
		}
	}

	// alramIcon 클릭시 해당 icon 선택 처리 및 현재 icon 설정
	private void setSelectedAlram(int alram) {
		// Cancels a pending preview stop, so an old timer cannot cut short the new preview.
		delayHandler.removeMessages(Define.PRE_PLAY_TIMER);
		
		ivSiren.setSelected(false);
		ivBell.setSelected(false);
		ivBird.setSelected(false);
		ivSilent.setSelected(false);
		
		switch (alram) {
		case Define.ALRAM_SIREN:
			ivSiren.setSelected(true);
			ivCurrentAlram.setImageResource(R.drawable.symbol_siren);
			mUtil.prePlaySound(alram);
			
			// Only the siren preview is stopped after 3 s; bell and bird keep playing until
			// another choice or stopUtils.
			delayHandler.sendEmptyMessageDelayed(Define.PRE_PLAY_TIMER, 3000);
			
			break;
		case Define.ALRAM_BELL:
			ivBell.setSelected(true);
			ivCurrentAlram.setImageResource(R.drawable.symbol_bell);
			mUtil.prePlaySound(alram);
			
			break;
		case Define.ALRAM_BIRD:
			ivBird.setSelected(true);
			ivCurrentAlram.setImageResource(R.drawable.symbol_bird);
			mUtil.prePlaySound(alram);
			
			break;
		case Define.ALRAM_SILENT:
			ivSilent.setSelected(true);
			ivCurrentAlram.setImageResource(R.drawable.symbol_silent);
			mUtil.stopSound();
			
			break;
		}
		
		// Saves the choice and toggles the panel. Because initView calls this at startup, the
		// startup call also previews the sound and toggles the panel.
		App.m_shPreference.setAlram(alram);
		setAlramListLayout();
		
	}

	
	/**
	 * Stops the FIND_PHONE_CHECK vibration loop and pauses the player without releasing it.
	 */
	private void stopUtils() {
		deviceHandler.removeMessages(Define.FIND_PHONE_CHECK);
		if (mMediaPlayer != null) {
		mMediaPlayer.pause();
		}
		mUtil.stopSound();
		mUtil.stopVibration();

	}

	
	/**
	 * With finishFlag set, confirming closes the activity and leaves mAlertDlg set. Otherwise it
	 * clears mAlertDlg so later dialogs can show.
	 */
	private void showSimpleDialog (String msg, final boolean finishFlag) {
		if (mAlertDlg == null) {
			mDlg = new AlertDialog.Builder(this);
			mDlg.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.popup_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(finishFlag) {
								finish();
							} else {
								dialog.dismiss();
								mAlertDlg = null;
							}
						}
					});
			
			mAlertDlg = mDlg.create();
			mAlertDlg.show();
		}
	}
	
	private void failToConnectDialog () {
		if (mAlertDlg == null) {
			// Strips every whitespace character from the name shown in the message.
			String deviceName = gDevice.getName().replaceAll("\\p{Space}", "");

			sbOutRangeMsg = new StringBuilder();
			sbOutRangeMsg.append(getString(R.string.msg_fail_to_connect1));
			sbOutRangeMsg.append(" ");
			sbOutRangeMsg.append(deviceName);
			sbOutRangeMsg.append(". ");
			sbOutRangeMsg.append(getString(R.string.msg_fail_to_connect2));
		
			mDlg = new AlertDialog.Builder(this);
			mDlg.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title)
				.setMessage(sbOutRangeMsg.toString())
				.setPositiveButton(R.string.popup_sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mAlertDlg = null;
							// Clearing the flag stops disconnects from being treated as failed
							// attempts.
							mbTryToConnect = false;
							
						}
					});
			
			mAlertDlg = mDlg.create();
			mAlertDlg.show();
		}
	}
	
	private void setRssiImage(int rssi) {
		// The signal icon comes from the negated RSSI. -60 gives 60 and antenna003, -90 gives 90
		// and antenna006, and a reading of 0 or above falls into antenna001.
		int value = -(rssi);

		if (value < 45) {
			ivRssi.setImageResource(R.drawable.antenna001);
		} else if (value > 44 && value < 55) {
			ivRssi.setImageResource(R.drawable.antenna002);
		} else if (value > 54 && value < 65) {
			ivRssi.setImageResource(R.drawable.antenna003);
		} else if (value > 64 && value < 85) {
			ivRssi.setImageResource(R.drawable.antenna004);
		} else if (value > 84 && value < 89) {
			ivRssi.setImageResource(R.drawable.antenna005);
		} else if (value > 88 && value < 92) {
			ivRssi.setImageResource(R.drawable.antenna006);
		} else if (value > 91 && value < 96) {
			ivRssi.setImageResource(R.drawable.antenna007);
		} else if (value > 95) {
			ivRssi.setImageResource(R.drawable.antenna008);
		}
	}

	/**
	 * A battery reading means the tag is reachable. It shows the info panel and clears the
	 * connecting and out-of-range flags. 75 gives battery5, and 10 or any lower value gives
	 * battery1.
	 */
	private void setBatteryImage(int value) {
		/* Battery Level (%) */
		visibilityDeviceInfo(true);
		mbTryToConnect = false;
		mbOutOfRangeAlert = false;
		
		if (value > 80) {
			ivBattery.setImageResource(R.drawable.battery6);
		} else if (value <= 80 && value > 60) {
			ivBattery.setImageResource(R.drawable.battery5);
		} else if (value <= 60 && value > 40) {
			ivBattery.setImageResource(R.drawable.battery4);
		} else if (value <= 40 && value > 20) {
			ivBattery.setImageResource(R.drawable.battery3);
		} else if (value <= 20 && value > 10) {
			ivBattery.setImageResource(R.drawable.battery2);
		} else if (value <= 10) {
			ivBattery.setImageResource(R.drawable.battery1);
		}
	}

	private void visibilityDeviceInfo(boolean value) {
		if (value) {
			llInfo.setVisibility(View.VISIBLE);
		} else {
			llInfo.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// BT Device Scan 완료되었을시
			case Define.REQUEST_SELECT_DEVICE:
				// User selected a Bluetooth Device
				if (resultCode == Activity.RESULT_OK && data != null && mInstanceCenterBtnValue != Define.OUT_OF_RANGE) {
					// 두번째 Activity가 정상적으로 종료되면
					String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
	
					gDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
					Log.d(TAG, "onActivityResultdevice.SELECTED_DEVICE : " + deviceAddress);
					
					setUiState();
					
					mService.connect(gDevice, false);
					stateConnecting();

				}
				break;

			case Define.REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled. The service starts once, and never on the
					// not-supported screen.
					if (tvDeviceNotSupported == null && mService == null) {
						// The tvDeviceNotSupported check keeps the service from starting on the
						// not-supported screen, and the mService check keeps it from starting
						// twice.
						init();
					}
				} else {
					// User did not enable Bluetooth or an error occured
					Log.d(TAG, "BT not enabled");
					finish();
				}
				break;
			default:
				Log.e(TAG, "wrong request code");
				break;
		}
	}

	/**
	 * The name and connect button stay disabled until setUiState reaches the connected state.
	 */
	public void stateConnecting() {
		Log.d(TAG, "PXP_PROFILE_CONNECTING");
		
		gState = Define.PXP_PROFILE_CONNECTING;
		
		mbTryToConnect = true;
		setProgressState(Define.FIND_DEVICE);
		
		tvDeviceName.setText(getString(R.string.connecting));
		setEnableButton(false);
	}

	private void setEnableButton(boolean value) {
		tvDeviceName.setEnabled(value);
		ibBtnConnect.setEnabled(value);
	}

	
	/**
	 * Lets the receiver and the rename dialog trigger a redraw from any thread.
	 */
	private void updateUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUiState();
			}
		});
	}
	
	/**
	 * On adapter shutdown, only an unbonded tag loses its name.
	 */
	private void setUiStateForBTOff() {
		if(gDevice != null && gDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			tvDeviceName.setText(R.string.select_device);
		}
	}
	
	private void setUiState() {	
		// An unbonded tag shows the select prompt, and a bonded one its custom or device name.
		if(gDevice != null && gDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			tvDeviceName.setText(R.string.select_device);
		}
		
		if(gDevice != null && gDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			setDisplayDeviceName();
		}

		switch (gState) {
			case Define.STATE_READY:
				break;

			case Define.PXP_PROFILE_DISCONNECTED:
				if (mInstanceAutoConnectValue) {
					btnHandler.sendEmptyMessage(SCAN_BUTTON_GUIDE);
					mInstanceAutoConnectValue = false;
				}			
				
				// An active out-of-range alarm stays on screen; any other center state drops to
				// DISCONNECT with sound and vibration stopped.
				if (mInstanceCenterBtnValue == Define.OUT_OF_RANGE) {
					setUiStateValue(mInstanceCenterBtnValue);
					
				} else {			
					setUiStateValue(Define.DISCONNECT);
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}
					stopUtils();
				}
				
				// Ends the battery polling chain.
				pxpHandler.removeMessages(Define.READ_BATTERY_LEVEL);
	
					mbRssiRangeAlert = false;
						
						// A cancelled RSSI or out-of-range alarm stays silenced across this
						// redraw.
						if (!mbOutOfRangeAlert) {
							mbNoAlertValue = false;
						}
						
						mbDevicePXPAlert = true;
	
						tvDeviceName.setText(R.string.select_device);
						ivRssi.setImageResource(R.drawable.antenna009);
						ivBattery.setImageResource(R.drawable.battery1);
	
				break;
				
			case Define.PXP_PROFILE_CONNECTING:
				stateConnecting();
				break;
				
			case Define.PXP_PROFILE_CONNECTED:
				// Stops the scan blink. DISCONNECT is not re-applied because DELAY_CONNECTING sets
				// CONNECT before calling here.
				btnHandler.removeMessages(SCAN_BUTTON_GUIDE);
				btnScan.setBackgroundResource(R.drawable.scan_normal);
				
				setDisplayDeviceName();
				
				if (mInstanceCenterBtnValue != Define.DISCONNECT) {
					setUiStateValue(mInstanceCenterBtnValue);
				}

				// An RSSI alarm or the find-phone alarm keeps sounding across the redraw; all
				// others are stopped.
				if (!mbRssiRangeAlert && mInstanceCenterBtnValue != Define.FIND_PHONE) {
					stopUtils();
				}
			
				mbNoAlertValue = false;

				if (mInstanceCenterBtnValue != Define.FIND_PHONE) {
					mbDevicePXPAlert = false;
				} else {
					mbDevicePXPAlert = true;
				}
				setEnableButton(true);
				
				// Save paired device
				App.m_shPreference.setLEDeviceAddress(gDevice.getAddress());
				
				break;
				
			default:
				Log.e(TAG, "wrong mState");
				break;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// unregisterReceiver throws when init never registered it, so that case is caught and
		// logged.
		try {
			unregisterReceiver(proximityStatusChangeReceiver);
			deviceHandler.removeMessages(Define.IAS_NO_ALERT);
			deviceHandler.removeMessages(Define.IAS_FIND_ME);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		// Unbinds and stops the service only if it was bound, then clears every repeating handler
		// loop.
		if (mService != null) {
			unbindService(mServiceConnection);
			stopService(new Intent(this, ProximityService.class));
		}
		
		pxpHandler.removeMessages(Define.READ_BATTERY_LEVEL);
		deviceHandler.removeMessages(Define.FIND_PHONE_CHECK);
		btnHandler.removeMessages(SCAN_BUTTON_GUIDE);
		mAnimationHandler.removeMessages(Define.FIND_DEVICE);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		CommonDlg.release(this);

		if (mUtil != null) {
		mUtil.stopSound();
		mUtil.stopVibration();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		mIsBackground = false;

		checkTestMode();
		
		// RU screen proper calc
		getLocale();

		setTestValue();
		// If Bluetooth is off, the enable request goes out once, and its result starts init or
		// finishes the activity.
		if (!mBtAdapter.isEnabled() && mbBtEnableValue == false) {
			mbBtEnableValue = true;
			Log.i(TAG, "onResume - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, Define.REQUEST_ENABLE_BT);
		}
		
		// On API 17 Samsung devices, each resume redraws the UI.
		if(Build.VERSION.SDK_INT == 17 && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			updateUi();
		}		
	}
	
	public void onStop() {
		super.onStop();
		mIsBackground = true;
	}

	/**
	 * In test mode it restarts RSSI and battery polling and reloads the alert cycles and counts
	 * from preferences.
	 */
	private void setTestValue() {
		if (mbLogTesting) {
			if (mService != null && gDevice != null) {
				mService.readRssi(gDevice, App.m_shPreference.getRssiCycle());
			}
			BATTERY_CYCLE = App.m_shPreference.getBatCycle();
			pxpHandler.sendEmptyMessage(Define.READ_BATTERY_LEVEL);
			
			ALERT_COUNT = App.m_shPreference.getAlertCount();
			ALERT_CYCLE =App.m_shPreference.getAlertCycle();
			NOALERT_CYCLE =App.m_shPreference.getNoAlertCycle();
			NOALERT_COUNT = App.m_shPreference.getNoAlertCount();
		}
	}

	
	/**
	 * Index 3 is silent and plays nothing. Each call releases the previous player and creates a
	 * new looping one on the alarm stream, and any exception leaves the alarm without sound.
	 */
	public void initMedia() {
		if (App.m_shPreference.getAlram() != Define.ALRAM_SILENT ) {
			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// The sound is built as a resource URI from the raw id, with siren as the default
				// and bell or bird per preference.
				Uri uri = Uri.parse("android.resource://com.tornebex.techble/" + R.raw.siren);
				if (App.m_shPreference.getAlram() == Define.ALRAM_BELL) {
					uri = Uri.parse("android.resource://com.tornebex.techble/" + R.raw.bell);
				} else if (App.m_shPreference.getAlram() == Define.ALRAM_BIRD) {
					uri = Uri.parse("android.resource://com.tornebex.techble/" + R.raw.bird);
				}
				mMediaPlayer.setDataSource(this, uri);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
 
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Builds the fade animations, binds and wires the views, and restores the saved alarm choice.
	 * It calls init only when Bluetooth is already on; otherwise init waits for the enable result.
	 */
	private void initView() {
		aniAlpha = new AlphaAnimation(0.0f, 1.0f);
		aniAlpha.setDuration(400);
		aniAlphaReverse = new AlphaAnimation(1.0f, 0.0f);
		aniAlphaReverse.setDuration(400);

		arrivConnectBackground[0] = (ImageView) findViewById(R.id.center_back_2);
		arrivConnectBackground[1] = (ImageView) findViewById(R.id.center_back_3);
		arrivConnectBackground[0].setVisibility(View.INVISIBLE);
		arrivConnectBackground[1].setVisibility(View.INVISIBLE);

		ivBattery = (ImageView) findViewById(R.id.iv_bat);
		ivRssi = (ImageView) findViewById(R.id.iv_rssi);
		
		tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
		tvDeviceName.setOnClickListener(this);
		
        ivSiren = (ImageView) findViewById(R.id.iv_siren);
        ivBell = (ImageView) findViewById(R.id.iv_bell);
        ivBird = (ImageView) findViewById(R.id.iv_bird);
        ivSilent = (ImageView) findViewById(R.id.iv_silent);
        ivCurrentAlram = (ImageView) findViewById(R.id.iv_alram);
      	ivMoreAlram = (ImageView) findViewById(R.id.iv_more);
        
      	ivSiren.setOnClickListener(this);
      	ivBell.setOnClickListener(this);
      	ivBird.setOnClickListener(this);
      	ivSilent.setOnClickListener(this);
      	ivCurrentAlram.setOnClickListener(this);
      	ivMoreAlram.setOnClickListener(this);

        llChoiceAlramSound = (LinearLayout) findViewById(R.id.ll_choice_alram_sound);

        setSelectedAlram(App.m_shPreference.getAlram());
        
		ibBtnConnect = (ImageButton) findViewById(R.id.ibtn_connect);
		ibBtnConnect.setOnClickListener(this);

		btnScan = (Button) findViewById(R.id.btn_scan);
		btnSetting = (Button) findViewById(R.id.btn_setting);
		
		btnScan.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		
		//For Russian version
		if(miLocaleCode == RUSSIA) {
			btnScan.setText(R.string.scan);
			btnSetting.setText(R.string.setting);
			
			// A tablet here is a screen with the extra-large size bit set.
			if(isTablet(this)) {
				btnSetting.setTextSize(13);
				btnScan.setTextSize(13);
			} else {
				btnSetting.setTextSize(10);
				btnScan.setTextSize(10);
			}
		}
		
		llInfo = (LinearLayout) findViewById(R.id.info_layout);
		llInfo.setVisibility(View.GONE);
		
		ivMagnifying = (ImageView) findViewById(R.id.iv_magnifying);

		mLogListview = (ListView) findViewById(R.id.log_listview);
		mLogList = new ArrayList<String>();
		mLogAdapter = new logListAdapter(this, 0, mLogList);
		mLogListview.setAdapter(mLogAdapter);

		// The RSSI log list appears only in test mode.
		if (!mbLogTesting) {
			mLogListview.setVisibility(View.GONE);
		}
		if (mBtAdapter.isEnabled()) {
			init();
		}
		
	}

	/**
	 * Connects the first bonded BLE device whose address matches the saved one and starts the ring
	 * animation. With no match, it blinks the scan button to prompt a scan.
	 */
	private void autoConnection() {
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		for (BluetoothDevice bonded : pairedDevices) {
			if (!mService.isBLEDevice(bonded)) {
				continue;
			}
			String address = App.m_shPreference.getLEDeviceAddress();
			if(address != null && bonded.getAddress().equals(address)) {
				mInstanceAutoConnectValue = true;
				mService.connect(bonded, false);
				gDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				setProgressState(Define.FIND_DEVICE);
				return;
			}
		}
		btnHandler.sendEmptyMessage(SCAN_BUTTON_GUIDE);
	}

	@Override
	public void onBackPressed() {
		
		// While connected, Back moves to the home screen and keeps this activity and its
		// monitoring alive; otherwise it asks before closing.
		if (gState == Define.PXP_PROFILE_CONNECTED) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		} else {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.popup_title).setMessage(R.string.popup_message)
			.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.popup_no, null).show();
		}
	}
	
	
    /**
     * Removes all three pending ring messages so only one state applies. FIND_DEVICE starts after
     * 50 ms, and the other two run at once.
     */
    private void setProgressState(int state) {
		mAnimationHandler.removeMessages(Define.INVISIBLE_LAYOUT);
		mAnimationHandler.removeMessages(Define.VISIVLE_LAYOUT);
		mAnimationHandler.removeMessages(Define.FIND_DEVICE);
		if(state == Define.FIND_DEVICE){
			mAnimationHandler.sendEmptyMessageDelayed(state, 50);
		} else{
			mAnimationHandler.sendEmptyMessage(state);
		}
	}

	/**
	 * Every change of center state resets the find-me write count.
	 */
	public void setUiStateValue(int value) {
	miFindMeCount = 0;
		mInstanceCenterBtnValue = value;

		switch (mInstanceCenterBtnValue) {
			case Define.CONNECT:
				ibBtnConnect.setImageResource(R.drawable.connect);
				ivMagnifying.setVisibility(View.VISIBLE);
				setProgressState(Define.INVISIBLE_LAYOUT);
				break;
			case Define.DISCONNECT:
				ibBtnConnect.setImageResource(R.drawable.disconnect);
				ivMagnifying.setVisibility(View.GONE);
				visibilityDeviceInfo(false);
				setProgressState(Define.INVISIBLE_LAYOUT);
				break;
			case Define.FIND_ME: 
				ibBtnConnect.setImageResource(R.drawable.connect);
				ivMagnifying.setVisibility(View.VISIBLE);
				setProgressState(Define.FIND_DEVICE);
				break;
			case Define.FIND_PHONE:
			// All three alarm states show the silence icon and the ring animation.
			case Define.RSSI_ALERT:
			case Define.OUT_OF_RANGE:
				ibBtnConnect.setImageResource(R.drawable.silence_tag1);
				ivMagnifying.setVisibility(View.GONE);
				setProgressState(Define.FIND_DEVICE);
				break;
			default:
				break;
		}
	}
	
	public void drawRecImage(int value) {
        if(value == iScanIcon) {
         recImageCounter_Setting++;
         
         // The counter rises once per second, so odd counts show normal and even counts show
         // pressed.
         if (recImageCounter_Setting % 2 == 1) {
                 btnScan.setBackgroundResource(R.drawable.scan_normal);
         } else {
                 btnScan.setBackgroundResource(R.drawable.scan_pressed);
         }
        }
	}
	
	/**
	 * Only while in the background, it scans up to 100 running tasks and moves each one whose top
	 * activity's package contains the app's package name to the front. It is also called from the
	 * reconnect thread.
	 */
	private void setForegroundApp() {
		
		if (mIsBackground) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<RunningTaskInfo> tasks = am.getRunningTasks(100);
			if (!tasks.isEmpty()) {
				int tasksSize = tasks.size();
				for (int i = 0; i < tasksSize; ++i) {
				RunningTaskInfo taskinfo = tasks.get(i);

				if (taskinfo.topActivity.getPackageName().contains("com.tornebex.techble")) {
							am.moveTaskToFront(taskinfo.id, 0);
				}
			}
		}
		}
	}
	
	public void muteGrobalSound() {
		// Requests focus on the music stream with this activity as listener, so other audio gets
		// focus loss while the alarm plays on the alarm stream.
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public void getRingMode() {
		mRingmode = mAudioManager.getRingerMode();

		switch (mRingmode) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				break;
			default:
				break;
		}
	}
	
	// RU screen proper calc
	private void getLocale() {
		// en, es and ru map to their codes; any other language counts as US.
		String locale = Locale.getDefault().getLanguage();
		Log.i(TAG, "Locale : " + locale);
		
		if(locale.equalsIgnoreCase("en")) {
			miLocaleCode = US;
		}else if(locale.equalsIgnoreCase("es")) {
			miLocaleCode = SPAIN;
		}else if(locale.equalsIgnoreCase("ru")) {
			miLocaleCode = RUSSIA;
		}else {
			miLocaleCode = US;
		}
		
	}
	
	private void nameChangeDialog() {
		
		// The dialog is held in CommonDlg's static field, which onDestroy releases through
		// CommonDlg.
		if (CommonDlg.dlg != null) {
			CommonDlg.dlg = null;
		}
		
		CommonDlg.dlg = new Dialog(this);
		CommonDlg.dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonDlg.dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		CommonDlg.dlg.setContentView(R.layout.custom_name_dialog);
		CommonDlg.dlg.setCancelable(true);
		CommonDlg.dlg.setOnCancelListener(CommonDlg.clearOnCancel);

		final EditText etDeviceName = (EditText) CommonDlg.dlg.findViewById(R.id.dialog_edittext);
		etDeviceName.setTextColor(Color.BLACK);
	
		// The hint shows the custom name if one is saved, otherwise the device's own name.
		String changedDeviceName = App.m_shPreference.getDeviceName(gDevice.getAddress());
		if(changedDeviceName != null) {
			etDeviceName.setHint(changedDeviceName);
		}else {
			etDeviceName.setHint(gDevice.getName());
		}
		Button btnPositive = (Button) CommonDlg.dlg.findViewById(R.id.dialog_btn_ok);
		Button btnNegative = (Button) CommonDlg.dlg.findViewById(R.id.dialog_btn_cancel);

		btnPositive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strName = etDeviceName.getText().toString();
				String spaceName = strName.replace(" ", "");

				// A name made only of spaces, such as "   ", is ignored and the dialog stays open;
				// any other name is saved exactly as typed.
				if (strName.length() != 0 && !spaceName.equals("")) {
					App.m_shPreference.setDeviceName(gDevice.getAddress(), strName);
					Log.i(TAG, "Device Name Change : " + strName);
					updateUi();

					CommonDlg.dlg.dismiss();
					CommonDlg.dlg = null;
				}
			}
		});

		btnNegative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDlg.dlg.dismiss();
				CommonDlg.dlg = null;
			}
		});

		CommonDlg.dlg.show();
	}

	/**
	 * A custom name saved for the tag's address takes precedence over the device's own name.
	 */
	private void setDisplayDeviceName() {
		String changedDeviceName = App.m_shPreference.getDeviceName(gDevice.getAddress());
		if(changedDeviceName != null) {
			 tvDeviceName.setText(changedDeviceName);
		}else {
			 tvDeviceName.setText(gDevice.getName());
		}		
	}
	
/**
 * Returns true for a weak signal and, as a side effect, sets the alarm count limit. Sensitivity
 * RSSI_VALUE_4 with an RSSI of -87 gives 87, which is not below 85, so it is weak with a limit of
 * 4. An unknown sensitivity returns false and leaves the limit unchanged.
 */
private boolean checkRssiValue(int rssi) {
	boolean bWeakSignal = true;
	int value = -(rssi);
	
	switch (App.m_shPreference.getSensitivity()) {
		case Define.RSSI_VALUE_1:
		miRssiAlertCountMax = 2;
		if (value < RSSI_VALUE_1) { 
			bWeakSignal = false;
		}
		break;
		case Define.RSSI_VALUE_2:
		miRssiAlertCountMax = 2;
		if (value < RSSI_VALUE_2) {
			bWeakSignal = false;
		}
		break;
		case Define.RSSI_VALUE_3:
		miRssiAlertCountMax = 3;
		if (value < RSSI_VALUE_3) {
			bWeakSignal = false;
		}
		break;
		case Define.RSSI_VALUE_4:
		miRssiAlertCountMax = 4;
		if (value < RSSI_VALUE_4) {
			bWeakSignal = false;
		}
		break;
		case Define.RSSI_VALUE_5:
		miRssiAlertCountMax = 5;
		if (value < RSSI_VALUE_5) {
			bWeakSignal = false;
		}
		break;
		default:
		bWeakSignal = false;
		break;
		}
		
		return bWeakSignal;
	}


	/**
	 * Shows the RSSI log. The count comes straight from mLogList, and rows are inflated from
	 * log_list_low and reused when a recycled view is passed in.
	 */
	public class logListAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflator;

		public logListAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflator.inflate(R.layout.log_list_low, null);
			}

			TextView tvRssi = (TextView) view.findViewById(R.id.log_rssi);
			tvRssi.setText(mLogList.get(position));
			return view;
		}
	}

	/**
	 * Only records the call state for the alarm checks.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			mCallState = state;
			switch (mCallState) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "STATE_IDLE");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "STATE_IDLE : STATE_OFFHOOK");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "STATE_IDLE : Calling .... Ringing");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
				
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
				
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
				
				break;
			default:
				Log.e(TAG, "Unknown audio focus change code");
		}
	}
	
	/**
	 * Both volume keys are consumed and move the alarm stream with the volume panel. Up acts on
	 * release and down on press, so each key press changes the volume once; all other keys pass
	 * through.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bReturn = true;
		int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                }
                break;
            default:
                bReturn = super.dispatchKeyEvent(event);
                break;
        }
        
        return bReturn;
    }
	/**
	 * Stores the activity's test-mode flag in preferences for other screens to read.
	 */
	public void checkTestMode() {
		App.m_shPreference.setTestMode(mbLogTesting);
	}
	
    /**
     * Tests only whether the extra-large size bits are all set in screenLayout.
     */
    public boolean isTablet(Context context) {
        int xlargeBit = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        Configuration config = context.getResources().getConfiguration();
        return (config.screenLayout & xlargeBit) == xlargeBit;
    }
}
