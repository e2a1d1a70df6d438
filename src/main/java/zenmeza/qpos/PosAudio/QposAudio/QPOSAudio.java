package zenmeza.qpos.PosAudio.QposAudio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import zenmeza.qpos.Controller.Event;
import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.Controller.StatusCode;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.PosAudio.POSAudio;
import zenmeza.qpos.Record.L;
import zenmeza.qpos.Record.Lw;

/**
 * A two-way audio link: encoded messages are played as sound and microphone input is decoded by
 * the codec, both at 44100 Hz, mono, 16-bit.
 */
public class QPOSAudio extends POSAudio {

	protected AudioRecorder recorder;
	protected AudioPlayer player;

	private Context mContext;
	private final int frequency = 44100;
	private final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	protected Codec codec;
	private StringBuilder wrote = new StringBuilder();
	private boolean isStart = false;
	private AudioManager audioManager;
	private int mCurrentVolume;

	public QPOSAudio() {
		L.e("creating VoiceModem");
		codec = new Codec();
		recorder = new AudioRecorder(codec);
		player = new AudioPlayer();
	}

	@Override
	public boolean setListener(Context mContexts, Event mEvents) {
		super.setListener(mContexts, mEvents);
		if (mContexts == null)
			return false;
		mContext = mContexts;
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The music volume is captured here and set back in Stop.
		mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return true;
	}

	@Override
	public void CancelListener() {
		audioManager = null;
		mContext = null;
		super.CancelListener();
	}

	/**
	 * Returns 8196 when a context is set and nothing is plugged in, otherwise 8195. The first
	 * start opens a new recorder and player, and later calls only reset the codec. With no context
	 * set, the plug state is not checked.
	 */
	protected int Start() {
		if (mContext == null || isPlugin) {
			if (!isStart) {
				isStart = true;
				// Sets the music volume to eight tenths of its maximum with integer division: a
				// maximum of 15 gives 12.
				turnUpVolume(8);
				recorder = new AudioRecorder(codec);
				player = new AudioPlayer();
				startRecorder();
				startPlayer();
				// Gives recording and playback 300 ms to come up before the first message is
				// played.
				sleep_ms(300);
			} else {
				codec.reset();
			}
		} else {
			return StatusCode.STATE_DISCONNECT;
		}
		return StatusCode.STATE_CONNECTED;
	}

	private final void turnUpVolume(int factor) {
		if (audioManager != null) {
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume
					* factor / 10, AudioManager.FLAG_PLAY_SOUND);
		}
	}

	private void startRecorder() {
		recorder.startRecorder(frequency, channelConfiguration, audioEncoding);

	}

	private void startPlayer() {
		player.start(frequency, channelConfiguration, audioEncoding, 0.7f);
	}

	@Override
	public void Reset() {
		codec.reset();

	}

	@Override
	public void Stop() {
		if (isStart) {
			isStart = false;
			recorder.stopRecorder();
			player.stop();
			if (audioManager != null)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume,
						AudioManager.FLAG_PLAY_SOUND);
			// After stopping, one device model pauses 3500 ms and every other model 500 ms.
			if (Build.MODEL.equals("LNV-Lenovo A790e")) {
				sleep_ms(3500);
			} else {
				sleep_ms(500);
			}
		}
	}

	@Override
	public void Close() {
		Stop();
	}

	@Override
	public void Destroy() {
		super.Destroy();
		player = null;
		recorder = null;
	}

	@Override
	public void setDebugMode(int f) {
		codec.setDebugMode(f);
	}

	@Override
	public int write(byte[] msgArr, int verify_mode, int timeout, boolean isGive) {
		int mState = Start();
		if (mState != StatusCode.STATE_CONNECTED)
			return mState;
		// Keeps the text of the last message so that read can recognise its echo. A loopback test
		// (no verification) gets its own text back from the reader, so none is kept for it.
		wrote.setLength(0);
		if (verify_mode != Packet.NO_Verify_NO_LENGTH)
			wrote.append(new String(msgArr));
		byte[] tmpBuf = codec.encode(msgArr);
		// play only queues the buffer, so both resets happen before the sound has gone out.
		codec.reset();
		L.e("开始发送数据");
		player.play(tmpBuf);

		codec.reset();
		return 0;
	}

	@Override
	public byte[] read() {
		// The recorder also hears what was played. A reply equal to the last written text resets
		// the codec and is returned as nothing heard. Any other reply is logged as hex.
		byte[] response = codec.readMessage();
		String bs = new String(response);
		if (response.length > 0) {
			// the recorder also picks up what was just played
			if (bs.equals(wrote.toString())) {
				codec.reset();
				L.e("Echo Ignored");
				response = new byte[0];
			} else {
				String msg = util.byteArray2Hex(response);
				Lw.WriteLog(mContext, "READ：" + msg);
				L.e("READ:" + msg);
			}
		}
		return response;
	}

}
