/*
 * Builds the settings screen of a BLE app: it edits the alarm volume, vibration and sensitivity
 * switches, and a five-step sensitivity bar, and in test mode seven numeric timing values, all
 * stored through App.m_shPreference. initView must run after setContentView. It reads the stored
 * values into the widgets, then wires listeners that write changes back as they happen. Test
 * values are changed either through a pop-up dialog held in the shared CommonDlg.dlg slot or all
 * at once by the Apply button. The log button dumps filtered logcat output on a background thread
 * into a timestamped text file under external storage.
 */
package com.tornebex.techble;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tornebex.techble.global.App;
import com.tornebex.techble.global.Define;
import com.tornebex.techble.utils.CommonDlg;
import com.tornebex.techble.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "TechBLE_DeviceList";
	
	private AudioManager mAudioManager;
	private SeekBar sbSound;
	private SeekBar sbSensitivity;
	private Button btnHelp;
	private Switch mVibSwitch;
	private Switch mSensitivitySwitch;
	/**
	 * Alarm stream maximum and current volume, read once in initView to set the range and start
	 * position of the volume bar.
	 */
	private int nMax;
	private int nCurrentVolumn;
	private Utils mUtil;
	private TextView tv_version;
	/**
	 * Last position reported by the sensitivity bar, snapped to one of five steps when the finger
	 * lifts.
	 */
	int miProgress;
	
	private Button btnApply;
	private LinearLayout llTestLayout;
	private RelativeLayout rlCompanyLogo;
	private TextView etRssiCycle;
	private TextView etRssiAve;
	private TextView etBatCycle;
	private TextView etAlertCycle;
	private TextView etAlertCount;
	private TextView etNoAlertCycle;
	private TextView etNoAlertCount;
	
	private Button btnGetlog;
	
	/**
	 * One listener shared by all seven test fields; the dialog works out which field was tapped
	 * from the view id.
	 */
	private View.OnClickListener textViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			valueChangeDailog(v);
			}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The layout must be inflated before initView, because every findViewById there depends on
		// it.
		setContentView(R.layout.setting);
		
		mUtil = new Utils(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		CommonDlg.release(this);
		super.onDestroy();
	}
	
	public void initView() {
		
		// 볼륨 조정
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    
		// App Version
		tv_version = (TextView) findViewById(R.id.tv_version);
		try {
			// PackageInfo를 Build하기 위한 클래스
			PackageManager pm = this.getPackageManager();
			// Flags 0 asks for basic package data only; if the lookup fails, the exception is
			// swallowed and the label keeps its layout text.
			PackageInfo packageinfo = pm.getPackageInfo(getPackageName(), 0);
			tv_version.setText("v"+packageinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		sbSound = (SeekBar) findViewById(R.id.sb_sound);
		// The listener is attached before setProgress, so the initial setProgress below already
		// passes the current volume into progVal.
		sbSound.setOnSeekBarChangeListener(mSeekBarChangedListener);
		 
		nMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		nCurrentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		  
		// Bar positions map one to one onto alarm volume steps, e.g. a maximum of 7 gives
		// positions 0 to 7 and progress 5 means volume index 5.
		sbSound.setMax(nMax);
		sbSound.setProgress(nCurrentVolumn);
		//-----------------------------------------------------------------------------
		
		// 진동 on/off
		mVibSwitch = (Switch) findViewById(R.id.vib_onoff);
		mVibSwitch.setChecked(App.m_shPreference.isVibOnOff());
		// setChecked runs before the listener is attached, so loading the stored state does not
		// write it back.
		mVibSwitch.setOnCheckedChangeListener(mVibSwitchChangedListener);
		
		// 민감도 on/off
		mSensitivitySwitch = (Switch) findViewById(R.id.sensitivty_switch);
		mSensitivitySwitch.setChecked(App.m_shPreference.isSensitivityOnOff());
		mSensitivitySwitch.setOnCheckedChangeListener(mSensitivitySwitchChangedListener);
		
		// 민감도 조절
		sbSensitivity = (SeekBar) findViewById(R.id.sb_sensitivity);
		sbSensitivity.setOnSeekBarChangeListener(seekChangedListener);
		// Attaching the listener first means setSensitivityUI's setProgress updates miProgress,
		// but snapping only happens on touch release.
		setSensitivityUI(App.m_shPreference.getSensitivity());
		
		// help
		btnHelp = (Button) findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);
		

		llTestLayout = (LinearLayout) findViewById(R.id.ll_log_test);
		rlCompanyLogo = (RelativeLayout) findViewById(R.id.rl_tornebex);
		
		// Test mode swaps the company logo for the test fields and log button area.
		if( App.m_shPreference.getTestMode()) {
			llTestLayout.setVisibility(View.VISIBLE);
			rlCompanyLogo.setVisibility(View.GONE);
		} else {
			llTestLayout.setVisibility(View.GONE);
			rlCompanyLogo.setVisibility(View.VISIBLE);
		}
		
		etRssiCycle = (TextView) findViewById(R.id.test_rssi_cycle);
		etRssiAve = (TextView) findViewById(R.id.test_rssi_ave);
		etBatCycle = (TextView) findViewById(R.id.test_bat_cycle);
		etAlertCycle = (TextView) findViewById(R.id.test_alert_cycle);
		etAlertCount = (TextView) findViewById(R.id.test_alert_count);
		etNoAlertCycle = (TextView) findViewById(R.id.test_nolaert_cycle);
		etNoAlertCount = (TextView) findViewById(R.id.test_noalert_count);
		
		// Each field shows the stored integer as text; tapping one opens the edit dialog.
		etRssiCycle.setText(String.valueOf(App.m_shPreference.getRssiCycle()));
		etRssiAve.setText(String.valueOf(App.m_shPreference.getRssiAve()));
		etBatCycle.setText(String.valueOf(App.m_shPreference.getBatCycle()));
		etAlertCycle.setText(String.valueOf(App.m_shPreference.getAlertCycle()));
		etAlertCount.setText(String.valueOf(App.m_shPreference.getAlertCount()));
		etNoAlertCycle.setText(String.valueOf(App.m_shPreference.getNoAlertCycle()));
		etNoAlertCount.setText(String.valueOf(App.m_shPreference.getNoAlertCount()));
		
		etRssiCycle.setOnClickListener(textViewClickListener);
		etRssiAve.setOnClickListener(textViewClickListener);
		etBatCycle.setOnClickListener(textViewClickListener);
		etAlertCycle.setOnClickListener(textViewClickListener);
		etAlertCount.setOnClickListener(textViewClickListener);
		etNoAlertCycle.setOnClickListener(textViewClickListener);
		etNoAlertCount.setOnClickListener(textViewClickListener);
		
		btnApply = (Button) findViewById(R.id.btnApply);
		btnApply.setOnClickListener(this);

		btnGetlog = (Button) findViewById(R.id.btn_getlog);
		btnGetlog.setOnClickListener(this);
	}

	/**
	 * Tracks the bar position as it moves and applies it to the alarm stream only when the finger
	 * lifts, with flags 0 so no system volume panel appears.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {
		int progVal = 0;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, progVal, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			progVal = progress; 
		} 
	};
	
	// 볼륨업/다운 키누를때 알람볼륨과 연동
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true; 
		int action = event.getAction();

		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				// Reading the volume back after the adjustment keeps the bar in step, and
				// setProgress also refreshes progVal in the bar listener.
				sbSound.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
				
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				sbSound.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
			}
			break;
		default:
			Log.i(TAG, "dispatchKeyEvent : " + action +" / "+keyCode);
			result = super.dispatchKeyEvent(event);
			break;
		} 

		return result;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_help: {
			Intent help = new Intent(this, HelpActivity.class);
			startActivity(help);
			break;
		} 

		case R.id.btnApply : {
			// Stores every non-empty test field, then leaves the screen as if Back were pressed.
			setTestValue();
			onBackPressed();
			break;
		}
		
		case R.id.btn_getlog :{
			// Runs off the UI thread because reading logcat and writing the file can block.
			new Thread() {
				public void run() {
					File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/SmartGuardian/");
					if(!directory.exists()){
						directory.mkdirs();
					}
					
				// The name changes once per second, so a second tap within the same second finds
				// the file already there and writes nothing.
				File file = new File(directory, getSystemTime());
				Log.i(TAG, file.getAbsolutePath());
					
					if(file!= null && !file.exists()){
						try{
							file.createNewFile();
						}catch(IOException e){
							Log.e(TAG, e.toString());
							return;
						}
						
							// The whole log is built in memory as one string before it is written.
							boolean result = writeFile(file, getLog().getBytes());
						
						if(result){
							// Toasts must be shown on the UI thread, so the message is posted back
							// to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SettingActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath()+"/SmartGuardian/" + "log write complete", Toast.LENGTH_SHORT).show();
								}
							});
							super.run();
						}
						
					} else {
						Log.i(TAG, "file.exists");
					}
				}
			}.start();
			break;
		}
			
		default:
			break;
		}
	}
	
	/**
	 * Writes only into a file that already exists, and FileOutputStream replaces its old contents.
	 * Returns true only after write and flush both succeed, and false for null arguments, a
	 * missing file or a write error. The stream is closed in finally even when writing fails.
	 */
	private boolean writeFile(File file, byte[] file_content){
		boolean result = false;
		if (file == null  ||  !file.exists()  ||  file_content == null){
			return result;
		}
		else{
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(file_content);
		            fos.flush();
		            result = true;
				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Builds names of the form SG_ followed by a 14-digit timestamp and .txt. The hour uses a
	 * 24-hour clock, so 14:05:09 ends the name with 140509.txt.
	 */
	public String getSystemTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.KOREA);
		Date currentTime = new Date(System.currentTimeMillis());
		String dTime = formatter.format(currentTime);
		return "SG_"+dTime+".txt";
	}
	
	
	/**
	 * Snaps a released position to the nearest of 0, 25, 50, 75 and 100 and stores the matching
	 * sensitivity constant. For example, a release at 40 is above 37 and at most 62, so the bar
	 * jumps to 50 and RSSI_VALUE_3 is saved. 12 goes to 0, 13 goes to 25.
	 */
	private SeekBar.OnSeekBarChangeListener seekChangedListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			miProgress = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (miProgress <= 12)
			{
				// Calling setProgress here fires onProgressChanged, so miProgress becomes the
				// snapped value.
				sbSensitivity.setProgress(0);
				App.m_shPreference.setSensitivity(Define.RSSI_VALUE_1);
			}
			if (miProgress > 12 && miProgress <=37) {
				sbSensitivity.setProgress(25);
				App.m_shPreference.setSensitivity(Define.RSSI_VALUE_2);
			}
			if (miProgress > 37 && miProgress <=62) {
				sbSensitivity.setProgress(50);
				App.m_shPreference.setSensitivity(Define.RSSI_VALUE_3);
			}
			// The else binds only to this test, but the ranges do not overlap, so exactly one
			// branch runs for any value from 0 to 100.
			if (miProgress > 62 && miProgress <=87) {
				sbSensitivity.setProgress(75);
				App.m_shPreference.setSensitivity(Define.RSSI_VALUE_4);
			}
			else if( miProgress > 87) {
				sbSensitivity.setProgress(100);
				App.m_shPreference.setSensitivity(Define.RSSI_VALUE_5);
			} 
		}
	};
	
	// 진동 on/off
	private CompoundButton.OnCheckedChangeListener mVibSwitchChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choice is saved at once; switching it on also calls stopVibration on the Utils
			// helper.
			App.m_shPreference.setVibOnOff(isChecked);
			if( isChecked ) {
				mUtil.stopVibration();
			} 
		}	
	};
	
	// 민감도 on/off
	private CompoundButton.OnCheckedChangeListener mSensitivitySwitchChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saved on each toggle; this screen does nothing else with it.
			App.m_shPreference.setSensitivityOnOff(isChecked);
		}	
	};

	/**
	 * Maps a stored sensitivity constant to its bar step and writes the same value back to
	 * preferences. A value that matches none of the five constants is still written but leaves the
	 * bar where it is.
	 */
	private void setSensitivityUI(int valueOfSensitivity) {
		App.m_shPreference.setSensitivity(valueOfSensitivity);
		switch (valueOfSensitivity) {
		case Define.RSSI_VALUE_1:
			sbSensitivity.setProgress(0);
			break;
		case Define.RSSI_VALUE_2:
			sbSensitivity.setProgress(25);
			break;
		case Define.RSSI_VALUE_3:
			sbSensitivity.setProgress(50);
			break;
		case Define.RSSI_VALUE_4:
			sbSensitivity.setProgress(75);
			break;
		case Define.RSSI_VALUE_5:
			sbSensitivity.setProgress(100);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 시험용 값을 설정한다.
	 */
	public void setTestValue() {
		/* RSSI Ave  */
		String rssiAve = etRssiAve.getText().toString();
		// Empty text is skipped so the stored value stays. Integer.valueOf throws
		// NumberFormatException for text that is not a whole number in int range.
		if(!rssiAve.equals("")) {
			App.m_shPreference.setRssiAve(Integer.valueOf(rssiAve));
		}
		/* RSSI Cycle */
		String rssiCycle = etRssiCycle.getText().toString();
		if(!rssiCycle.equals("")) {
			App.m_shPreference.setRssiCycle(Integer.valueOf(rssiCycle));
		}
		/* Battery Cycle */
		String batCycle = etBatCycle.getText().toString();
		if(!batCycle.equals("")) {
			App.m_shPreference.setBatCycle(Integer.valueOf(batCycle));
		}
		/* Alert Cycle */
		String alertCycle = etAlertCycle.getText().toString();
		if(!alertCycle.equals("")) {
			App.m_shPreference.setAlertCycle(Integer.valueOf(alertCycle));
		}
		/* AlertCount */
		String alertCount = etAlertCount.getText().toString();
		if(!alertCount.equals("")) {
			App.m_shPreference.setAlertCount(Integer.valueOf(alertCount));
		}
		/* NoAlert Cycle */
		String noAlertCycle = etNoAlertCycle.getText().toString();
		if(!noAlertCycle.equals("")) {
			App.m_shPreference.setNoAlertCycle(Integer.valueOf(noAlertCycle));
		}
		/* NoAlertCount */
		String noAlertCount = etNoAlertCount.getText().toString();
		if(!noAlertCount.equals("")) {
			App.m_shPreference.setNoAlertCount(Integer.valueOf(noAlertCount));
		}
	}
	
	/**
	 * 설정값을 변경하기 위한 Dialog를 생성한다.
	 */
	private void valueChangeDailog(View v) {
		// Only one dialog at a time is kept in the shared CommonDlg.dlg. While it is non-null,
		// further taps do nothing, so each way that closes it also resets it to null.
		if(CommonDlg.dlg == null){
			// The transparent window background lets the custom layout's own shape show, and back
			// or an outside tap cancels through CommonDlg.clearOnCancel.
			CommonDlg.dlg = new Dialog(this);
			CommonDlg.dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			CommonDlg.dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			CommonDlg.dlg.setContentView(R.layout.custom_name_dialog);
			CommonDlg.dlg.setCancelable(true);
			CommonDlg.dlg.setOnCancelListener(CommonDlg.clearOnCancel);
			
			final EditText etValue = (EditText) CommonDlg.dlg.findViewById(R.id.dialog_edittext);
			final TextView tvTitle = (TextView) CommonDlg.dlg.findViewById(R.id.dialog_title);
			final TextView targetTextView;
			final Button btnPositive = (Button) CommonDlg.dlg.findViewById(R.id.dialog_btn_ok);
			final Button btnNegative = (Button) CommonDlg.dlg.findViewById(R.id.dialog_btn_cancel);
			
			// Picks the field to edit and its title from the tapped view's id; the titles marked
			// ms are time values and the Count titles are plain numbers.
			switch(v.getId()) {
			case R.id.test_rssi_cycle :
				targetTextView = etRssiCycle;
				tvTitle.setText("RSSI Cycle(ms)");
				break;
			case R.id.test_rssi_ave :
				targetTextView = etRssiAve;
				tvTitle.setText("RSSI Ave(ms)");
				break;
			case R.id.test_bat_cycle :
				targetTextView = etBatCycle;
				tvTitle.setText("Battery Cycle(ms)");
				break;
			case R.id.test_alert_cycle :
				targetTextView = etAlertCycle;
				tvTitle.setText("Alert Cycle(ms)");
				break;
			case R.id.test_alert_count :
				targetTextView = etAlertCount;
				tvTitle.setText("Alert Count");
				break;
			case R.id.test_nolaert_cycle :
				targetTextView = etNoAlertCycle;
				tvTitle.setText("NoAlert Cycle(ms)");
				break;
			case R.id.test_noalert_count :
				targetTextView = etNoAlertCount;
				tvTitle.setText("NoAlert Count");
				break;
			default :
				targetTextView = null;
				break;
			}
			
			// The hint shows the current value, so the input starts empty and leaving it empty
			// keeps that value.
			if(targetTextView != null)
				etValue.setHint(targetTextView.getText().toString());
			
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strValue = etValue.getText().toString();
					// Empty input stores nothing, but the fields are still refreshed and the
					// dialog closed.
					if(!strValue.equals("")) {
						// Goes through the same ids as the switch that chose the target, so each
						// field writes only its own preference.
						switch(targetTextView.getId()) {
						case R.id.test_rssi_cycle :
							App.m_shPreference.setRssiCycle(Integer.valueOf(strValue));
							break;
						case R.id.test_rssi_ave :
							App.m_shPreference.setRssiAve(Integer.valueOf(strValue));
							break;
						case R.id.test_bat_cycle :
							App.m_shPreference.setBatCycle(Integer.valueOf(strValue));
							break;
						case R.id.test_alert_cycle :
							App.m_shPreference.setAlertCycle(Integer.valueOf(strValue));
							break;
						case R.id.test_alert_count :
							App.m_shPreference.setAlertCount(Integer.valueOf(strValue));
							break;
						case R.id.test_nolaert_cycle :
							App.m_shPreference.setNoAlertCycle(Integer.valueOf(strValue));
							break;
						case R.id.test_noalert_count :
							App.m_shPreference.setNoAlertCount(Integer.valueOf(strValue));
							break;
						}
					}
					// All seven fields are reloaded from preferences, so the display shows exactly
					// what was stored.
					refreshValue();
					
					CommonDlg.dlg.dismiss();
					CommonDlg.dlg = null;
				}
			});
			
			
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonDlg.dlg.dismiss();
					CommonDlg.dlg = null;
				}
			});
			
			CommonDlg.dlg.show();
		}
	}
 
	public void refreshValue() {
		// Returns early if initView has not yet bound the fields; the test field is checked as a
		// marker for all seven.
		if(etRssiCycle == null)
			return;
		
		etRssiCycle.setText(String.valueOf(App.m_shPreference.getRssiCycle()));
		etRssiAve.setText(String.valueOf(App.m_shPreference.getRssiAve()));
		etBatCycle.setText(String.valueOf(App.m_shPreference.getBatCycle()));
		etAlertCycle.setText(String.valueOf(App.m_shPreference.getAlertCycle()));
		etAlertCount.setText(String.valueOf(App.m_shPreference.getAlertCount()));
		etNoAlertCycle.setText(String.valueOf(App.m_shPreference.getNoAlertCycle()));
		etNoAlertCount.setText(String.valueOf(App.m_shPreference.getNoAlertCount()));
	}

	public String getLog() {
	    // -d dumps the current buffer and exits instead of following it, which is what lets
	    // readLine reach end of stream.
	    String[] LOGCAT_CMD = new String[] { "logcat", "-d", "BtGatt:* Bluetooth:* TechBLE:*"};  
	    Process logcatProc = null;
	    try {  
	    	// If logcat cannot be started, an empty string is returned and the caller writes an
	    	// empty file.
	    	logcatProc = Runtime.getRuntime().exec(LOGCAT_CMD);  
	    } catch (IOException e1) {  
	        e1.printStackTrace();
	        return "";
	    }  
	      
	    BufferedReader reader = null;  
	    String lineSeparatoer = System  
	            .getProperty("line.separator");  
	    StringBuilder strOutput = new StringBuilder();  
	    try {  
	        // Reads the process output through a 1024-character buffer.
	        reader = new BufferedReader(new InputStreamReader(  
	                logcatProc.getInputStream()), 1024);  
	        String line = "";  
	        while ((line = reader.readLine()) != null) {  
	        	// rssi로그 제외하고 저장
	        	if(!line.contains("rssi") && !line.contains("Rssi")) {
	        		strOutput.append(line);  
	        		strOutput.append(lineSeparatoer);  	
	        	}
	        }  
	        reader.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	    	// Ending the process also closes the stream the reader reads.
	    	logcatProc.destroy();
	    }  
	    
	    // The whole collected log is also echoed to logcat at info level under this screen's tag.
	    Log.i(TAG, strOutput.toString());
	    return strOutput.toString();
	}
}
