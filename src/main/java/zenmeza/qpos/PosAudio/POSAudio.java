/*
 * Tracks whether a device is plugged into the headset jack by listening for system plug and
 * noisy-audio broadcasts, and reports each change through setEvent(POSPlug, isPlugin). setListener
 * must run with a context before any broadcast can arrive, and it removes the receiver from an
 * earlier context first. On unplug, Stop runs and isRunning is cleared before the event is sent.
 */
package zenmeza.qpos.PosAudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import zenmeza.qpos.Controller.Event;
import zenmeza.qpos.Controller.POS;
import zenmeza.qpos.Record.L;

public class POSAudio extends POS{
	private Context mContext;
	/**
	 * Volatile so that a change made by the receiver is seen by any other thread that tests it.
	 */
	protected volatile boolean isPlugin = false;

	@Override
	public boolean setListener(Context mContexts, Event mEvents) {
		super.setListener(mContexts, mEvents);
		if (mContexts == null) {
			return false;
		}
		// unregisterReceiver throws if the receiver is not registered with that context; such a
		// failure is only logged.
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mHeadsetListener);
			} catch (Exception e) {
				L.e("音频注销广播崩溃");
			}
		}
		mContext = mContexts;

		boolean isReceiver = false;
		try {
			IntentFilter mAudioMonitorFilter = new IntentFilter();
			mAudioMonitorFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mAudioMonitorFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			mAudioMonitorFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			mContext.registerReceiver(mHeadsetListener, mAudioMonitorFilter);
			isReceiver = true;
		} catch (Exception e) {
			L.e("音频注册广播异常！");
		}
		// True only when registration succeeded.
		return isReceiver;
	}

	@Override
	public void CancelListener() {
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mHeadsetListener);
			} catch (Exception e) {
				L.e("音频注销广播异常！");
			}
		}
		mContext = null;
		super.CancelListener();
	}

	private final BroadcastReceiver mHeadsetListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				if (isPlugin) {
					Stop();
					isRunning = false;
					isPlugin = false;
					setEvent(POSPlug, isPlugin);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A state of 0 means unplugged and 1 means plugged; a missing extra or any other
				// value changes nothing. The isPlugin guards send an event only on a real change,
				// so repeated broadcasts do not repeat it.
				if (intent.hasExtra("state")) {
					if (0 == intent.getIntExtra("state", 0)) {
						if (isPlugin) {
							Stop();
							isRunning = false;
							isPlugin = false;
							setEvent(POSPlug, isPlugin);
						}
					} else if (1 == intent.getIntExtra("state", 0)) {
						if (!isPlugin) {

							isPlugin = true;
							setEvent(POSPlug, isPlugin);
						}
					}
				}
			}
		}
	};

}
