/*
 * Drives the settings and help screens under Robolectric on the phone that PhoneTest sets up,
 * checking that each control lands in App.m_shPreference or in the alarm stream. Each settings
 * test goes through open(), which sets the alarm volume to 2 before SettingActivity is built, so
 * the volume bar starts from a known value. The test-mode test sets the preference before open(),
 * edits values through CommonDlg, applies them, and then waits for the log writer to report by
 * toast. The help test changes the default locale and restores it in finally, so later tests see
 * the original one.
 */
package com.tornebex.techble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornebex.techble.global.App;
import com.tornebex.techble.utils.CommonDlg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** The settings screen, its test mode and log, and the help screen. */
public class SettingsTest extends PhoneTest {

	/**
	 * Alarm-stream service fetched by open() and read back by the tests; it is null until open()
	 * has run.
	 */
	private AudioManager audio;

	/** The settings screen on the phone, with the alarm volume at 2. */
	private SettingActivity open() {
		phone();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Set before setup() so that the volume bar's starting progress of 2 comes from the stream
		// itself.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Acts like a finished drag: setProgress, then the listener's onStopTrackingTouch, which is
	 * the callback on which these tests expect a value to be saved or snapped.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void settingsShowAndSaveEachValue() throws Exception {
		SettingActivity settings = open();
		assertEquals("v1.0", text(settings.getWindow().getDecorView(), R.id.tv_version));

		SeekBar volume = (SeekBar) settings.findViewById(R.id.sb_sound);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume.getMax());
		assertEquals(2, volume.getProgress());
		release(volume, 5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		settings.findViewById(R.id.vib_onoff).performClick();
		assertTrue(App.m_shPreference.isVibOnOff());
		settings.findViewById(R.id.sensitivty_switch).performClick();
		assertTrue(App.m_shPreference.isSensitivityOnOff());

		SeekBar sensitivity = (SeekBar) settings.findViewById(R.id.sb_sensitivity);
		// 75 is the step that the table below pairs with level 3.
		assertEquals(75, sensitivity.getProgress());
		// Each row is {released at, snapped progress, saved level}. The bar snaps to steps of 25
		// and stores the step index: 30 goes to 25 and level 1, 40 to 50 and level 2, 87 to 75 and
		// level 3, and 88 to 100 and level 4, so the edge between levels 3 and 4 falls between 87
		// and 88.
		int[][] stops = { { 5, 0, 0 }, { 30, 25, 1 }, { 40, 50, 2 }, { 87, 75, 3 }, { 88, 100, 4 } };
		for (int[] stop : stops) {
			release(sensitivity, stop[0]);
			assertEquals(stop[1], sensitivity.getProgress());
			assertEquals(stop[2], App.m_shPreference.getSensitivity());
		}

		settings.findViewById(R.id.btn_help).performClick();
		// Help opens as a separate activity, so the check reads the next started intent rather
		// than the current window.
		assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void volumeKeysMoveTheVolumeBar() throws Exception {
		SettingActivity settings = open();
		// Only the key's action differs here: ACTION_UP on volume up raises the stream from 2 to
		// 3, ACTION_DOWN on volume down lowers it again, and the bar follows the stream both
		// times.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(3, ((SeekBar) settings.findViewById(R.id.sb_sound)).getProgress());
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, ((SeekBar) settings.findViewById(R.id.sb_sound)).getProgress());
	}

	@Test
	public void testModeEditsAppliesAndWritesTheLog() throws Exception {
		// Set before open() because the screen chooses its test layout at creation: the log and
		// test panel is shown and the other panel is gone.
		App.m_shPreference.setTestMode(true);
		SettingActivity settings = open();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_log_test).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.rl_tornebex).getVisibility());

		TextView alertCount = (TextView) settings.findViewById(R.id.test_alert_count);
		alertCount.performClick();
		((EditText) CommonDlg.dlg.findViewById(R.id.dialog_edittext)).setText("7");
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();
		assertEquals(7, App.m_shPreference.getAlertCount());
		assertEquals("7", alertCount.getText().toString());
		// Backing out of the dialog saves nothing and lets the next click open a new dialog;
		// pressing OK there without typing leaves the count at 7.
		alertCount.performClick();
		CommonDlg.dlg.onBackPressed();
		idle(0);
		alertCount.performClick();
		assertTrue(CommonDlg.dlg.isShowing());
		CommonDlg.dlg.findViewById(R.id.dialog_btn_ok).performClick();
		assertEquals(7, App.m_shPreference.getAlertCount());

		((TextView) settings.findViewById(R.id.test_bat_cycle)).setText("5000");
		settings.findViewById(R.id.btnApply).performClick();
		assertEquals(5000, App.m_shPreference.getBatCycle());
		assertTrue(settings.isFinishing());

		// Log directory on Robolectric's external storage; after one press it must hold exactly
		// one file.
		File dir = new File(Environment.getExternalStorageDirectory(), "SmartGuardian");
		settings.findViewById(R.id.btn_getlog).performClick();
		// The log is written off the main thread, so the test polls up to 100 times at 50 ms
		// (about 5 s), draining the main looper each round so that the completion toast can post.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/SmartGuardian/log write complete"));
		String[] logs = dir.list();
		assertEquals(1, logs.length);
		assertTrue(logs[0].matches("SG_\\d{14}\\.txt"));
	}

	@Test
	public void helpLoadsThePageForTheLanguage() throws Exception {
		Locale before = Locale.getDefault();
		try {
			// Spanish and Korean each have their own page, while Russian and French fall back to
			// HELP_US.
			String[][] pages = { { "es", HelpActivity.HELP_ES }, { "ru", HelpActivity.HELP_US },
					{ "ko", HelpActivity.HELP_KO }, { "fr", HelpActivity.HELP_US } };
			for (String[] page : pages) {
				Locale.setDefault(new Locale(page[0]));
				HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
				assertEquals(page[1], shadowOf((WebView) help.findViewById(R.id.web_help)).getLastLoadedUrl());
			}
		} finally {
			// Restored even when an assertion fails, so that the locale set in the loop does not
			// leak into other tests.
			Locale.setDefault(before);
		}
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
		WebView web = (WebView) help.findViewById(R.id.web_help);
		assertEquals(HelpActivity.HELP_US, shadowOf(web).getLastLoadedUrl());
		// The client returns true for a link and loads it in the same WebView itself, so the last
		// loaded URL becomes the clicked one.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://docs.example/help/en/2"));
		assertEquals("http://docs.example/help/en/2", shadowOf(web).getLastLoadedUrl());

		// With history available, Back steps the page back once and keeps the screen open; the
		// back button finishes the screen regardless of history.
		shadowOf(web).setCanGoBack(true);
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(help.isFinishing());
		help.findViewById(R.id.btn_back).performClick();
		assertTrue(help.isFinishing());
	}
}
