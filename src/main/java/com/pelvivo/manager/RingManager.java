/*
 * Plays alert sounds from a SoundPool for numeric event codes and keeps them quiet during phone
 * calls. The constructor loads four sounds, builds five preference objects and registers a
 * call-state listener. onPopulateValue turns an event code into a loop count for playSound, which
 * picks the sound, raises or later restores the music volume, and plays it. stopSound restores the
 * saved volume, then releases and reloads the pool. iOldVolume is shared by playSound, its restore
 * thread and stopSound, with -1 meaning no volume is saved.
 */
package com.pelvivo.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RingManager {
	private final String APP_NAME = "SmartKee";
	Context context = null;
	private SoundPool sp;
	private int soundId, soundId_disconnected, soundId_findPhone, soundId_account, soundId_battery;
	private Context mContext;
	private boolean isPhones;
	/**
	 * Sets isPhones true on ringing or off-hook and false on idle; playSound reads this flag to
	 * decide whether to play.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

				case TelephonyManager.CALL_STATE_IDLE:
					Log.e("result", "待机");
					isPhones = false;
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					// 电话等待接听
					Log.e("result", "来电:" + incomingNumber);
					isPhones = true;
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					// 电话接听
					Log.e("result", "正在接电话");
					isPhones = true;
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	private TelephonyManager telephonyManager;

	public RingManager() {

	}

	public RingManager(Context context) {
		this.mContext = context;
		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		addListDevice(context);
		initSoundPool();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without this registration isPhones would stay false, and sounds would play even during
		// calls.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Runs its body only while preferences is null, so repeat calls do not add duplicates; it adds
	 * indexes 0 to 4.
	 */
	void addListDevice(Context context) {
		if (preferences == null) {
			preferences = new MySharedPreferences(context, 0);
			list_preferences.add(preferences);
			preferences = new MySharedPreferences(context, 1);
			list_preferences.add(preferences);
			preferences = new MySharedPreferences(context, 2);
			list_preferences.add(preferences);
			preferences = new MySharedPreferences(context, 3);
			list_preferences.add(preferences);
			preferences = new MySharedPreferences(context, 4);
			list_preferences.add(preferences);
		}
	}

	private String tag = "RingManager";

	/**
	 * Maps code to loop count: 11 loops until stopSound (-1), 88 uses loop 2 (played three times),
	 * 71, 72, 73, 30 and 101 play once, 10 stops, and any other code does nothing.
	 */
	public void onPopulateValue(final int value, int on) {
		if (value == 11) {
			playSound(-1, value, on);

		} else if (value == 10) {
			stopSound();
		} else if (value == 71) {
			playSound(0, value, on);
		} else if (value == 72) {
			playSound(0, value, on);
		} else if (value == 73) {
			playSound(0, value, on);
		} else if (value == 30) {
			playSound(0, value, on);
		} else if (value == 88) {// 遗失 手表 铃声
			playSound(2, value, on);
		} else if (value == 101) {// 接收 账号 通知
			playSound(0, value, on);
		}
	}

	private MySharedPreferences preferences = null;
	private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();

	int ringType = 0;

	/**
	 * loop 1 vibrates 1800 ms; 3 or 5 gives that many 1600 ms pulses 350 ms apart with no repeat;
	 * any other value does nothing.
	 */
	private void initVibrator(int loop) {
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (loop == 1) {
			mVibrator.vibrate(1800);
		} else {
			if (loop == 3) {
				mVibrator.vibrate(new long[] { 50, 1600, 350, 1600, 350, 1600 }, -1);
			} else if (loop == 5) {
				mVibrator.vibrate(new long[] { 50, 1600, 350, 1600, 350, 1600, 350, 1600, 350,
						1600 }, -1);
			}
		}
	}
	private Vibrator mVibrator = null;

	public void onPopulateBatteryValue(int type, BluetoothDevice device) {

	}

	public void onGetBondedDevices(Set<BluetoothDevice> bondedDevices) {

	}

	/**
	 * Id returned by the most recent sp.play call, 0 before any play.
	 */
	private int streamID = 0;

	private void initSoundPool() {
		Log.e(tag, "hehe initSoundPool");
		// Allows at most four streams at once, on the music stream.
		sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundId_disconnected = sp.load(mContext, R.raw.bird, 1);
		soundId_findPhone = sp.load(mContext, R.raw.cat, 1);
		soundId_account = sp.load(mContext, R.raw.pao, 1);
		soundId_battery = sp.load(mContext, R.raw.dog, 1);
	}

	AudioManager am;
	int iOldVolume = -1;

	public void playSound(final int loop, int value, int on) {
		if (am == null) {
			am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);// 取得音量服务
		}
		// For code 11 the volume is saved only when none is saved yet, so a second 11 does not
		// record the maximum volume set by the first.
		if (value != 11 || iOldVolume == -1)// 已调到最大时不再记为原来的音量
			iOldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 取得原来的音量
		Log.e("tag", "iOldVolume:" + iOldVolume);
		if (value == 11) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		} else if (value != 11) {
			// restore the previous volume once the sound has finished
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Waits before restoring the volume: loop 2 gives 2 × 2000 = 4000 ms, and
						// loop 0 or -1 gives 5500 ms.
						if (loop >= 1) {
							Thread.sleep(loop * 2000);
						} else {
							Thread.sleep(5500);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
				}
			}).start();
		}

		soundId = soundId_disconnected;
		// Reloads the pool if it is null or any sound id is 0.
		if (soundId_disconnected == 0 || soundId_findPhone == 0 || soundId_account == 0 || soundId_battery == 0 || sp == null) {
			initSoundPool();
		}
		// 11 and 88 share the find-phone sound, 71 to 73 use the battery sound, 30 and 101 use the
		// account sound, and everything else uses the disconnected sound.
		if (value == 30) {
			soundId = soundId_account;
		} else if (value == 11) {
			soundId = soundId_findPhone;
		} else if (value == 71) {
			soundId = soundId_battery;
		} else if (value == 72) {
			soundId = soundId_battery;
		} else if (value == 73) {
			soundId = soundId_battery;
		} else if (value == 88) {
			soundId = soundId_findPhone;
		} else if (value == 21) {
			soundId = soundId_disconnected;
		} else if (value == 101) {
			soundId = soundId_account;
		} else {
			soundId = soundId_disconnected;
		}

		// During a call only code 21 plays, at 30% of maximum volume; a maximum of 15 gives 15 × 3
		// / 10 = 4.
		if (!isPhones) {
			streamID = sp.play(soundId, 1, 1, 1, loop, 1);
		} else {
			if (value == 21) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 10, AudioManager.FLAG_PLAY_SOUND);
				streamID = sp.play(soundId, 1, 1, 1, loop, 1);
			}
		}
	}

	public void stopSound() {
		if (sp != null) {
			Log.e("tag", "am:" + (am == null) + "" + " iOldVolume:" + iOldVolume);
			// Restores the volume only if one was saved, then resets the marker so a second stop
			// does not reapply it.
			if (am != null && iOldVolume != -1) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
				iOldVolume = -1;
			}

			for (int i = 1; i <= streamID; i++) {
				sp.stop(streamID);
			}
			// Releasing frees every stream in the pool; rebuilding it right away lets the next
			// playSound work without a new RingManager.
			sp.release();
			sp = null;
			initSoundPool();
		}
	}

}
