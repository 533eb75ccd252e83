/*
 * Plays one of three preloaded alarm tones through a SoundPool limited to one stream on the alarm
 * channel, and runs a repeating vibration. The id of the playing stream is kept in streamId1, so
 * callers can stop the sound and ask whether it runs.
 */
package com.tornebex.techble.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.tornebex.techble.R;
import com.tornebex.techble.global.App;
import com.tornebex.techble.global.Define;

public class Utils {
	private SoundPool mSp;
	private int siren, bell, bird;
	/**
	 * -1 means no stream. stopSound resets it to -1, but stopBirdSound leaves it unchanged, so
	 * isPlaySound stays true after stopBirdSound.
	 */
	private int streamId1 = -1;
	private Vibrator mVib;
	private boolean isVib = false;
	private Context mContext;
	private AudioManager mAm;

	public Utils(Context cxt) {
		mContext = cxt;
		mSp = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		mVib = (Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
		mAm = (AudioManager) cxt.getSystemService(Context.AUDIO_SERVICE);
		siren = mSp.load(cxt, R.raw.siren, 1);
		bell = mSp.load(cxt, R.raw.bell, 1);
		bird = mSp.load(cxt, R.raw.bird, 1);
	}

	public void playSound() {
		int n = siren;
		if (App.m_shPreference.getAlram() == Define.ALRAM_BELL) {
			n = bell;
		} else if (App.m_shPreference.getAlram() == Define.ALRAM_BIRD) {
			n = bird;
		}
		// A loop value of -1 repeats until stopped. The tone comes from the saved preference, and
		// siren is used when it is neither bell nor bird.
		streamId1 = mSp.play(n, 1.0f, 1.0f, 0, -1, 1.0f);
	}
	
	public void prePlaySound(int alram) {
		int n = siren;
		// A loop count of 1 plays the tone twice; the bird's count of 2 plays it three times.
		int loop = 1;
		if (alram == Define.ALRAM_BELL) {
			n = bell;
		} else if (alram == Define.ALRAM_BIRD) {
			n = bird;
			loop = 2;
		}
		stopSound();
		streamId1 = mSp.play(n, 1.0f, 1.0f, 0, loop, 1.0f);
	}

	public void stopSound() {
		if (streamId1 != -1) {
			mSp.stop(streamId1);
			streamId1 = -1;
		}
	}
	
	public void stopBirdSound() {
		if (streamId1 != -1) {
			mSp.stop(streamId1);
		}
	}

	public void startVibration() {
		long[] patten = { 1000, 1000 };
		// The pattern waits 1000 ms, then vibrates 1000 ms. Repeat index 0 cycles it until cancel.
		mVib.vibrate(patten, 0);
		isVib = true;
	}

	public void stopVibration() {
		mVib.cancel();
		isVib = false;
	}

	public boolean isVibration() {
		return isVib;
	}
	
	public boolean isPlaySound() {
		return streamId1 != -1 ? true : false;
	}
}
