/*
 * Plays PCM buffers through a stream-mode AudioTrack on its own HandlerThread, so play returns at
 * once and buffers play one at a time in the order sent. start must be called before play, and it
 * first stops any earlier track and worker. handleMessage and stop lock the same object, so a
 * track is never released during a write.
 */
package zenmeza.qpos.PosAudio.QposAudio;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import zenmeza.qpos.Record.L;

final class AudioPlayer {
	private PlayThread worker;
	private AudioTrack audioTrack;
	private Handler mHandler;
	private int playBufSize;

	public AudioPlayer() {
		L.e(" creating Player");
	}

	public void play(byte buf[]) {
		Message msg = new Message();
		msg.obj = buf;
		mHandler.sendMessage(msg);
		L.e("Sent data to worker ");
	}

	public void start(int frequency, int channelConfiguration,
			int audioEncoding, float playerVolumeSize) {
		stop();
		// Example: a minimum of 4096 bytes gives playBufSize 8192 and a track buffer of 81920
		// bytes.
		playBufSize = 2 * AudioTrack.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfiguration, audioEncoding, playBufSize * 10,
				AudioTrack.MODE_STREAM);
		worker = new PlayThread();
		worker.start();
		// getLooper waits until the worker has prepared its looper, so the handler is bound to
		// that thread.
		mHandler = new PlayHandler(worker.getLooper());
	}

	public synchronized void stop() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
			// quit drops any queued messages, so buffers not yet played are lost.
			worker.getLooper().quit();
			L.e("Player worker is being stopped");
		}
	}

	class PlayThread extends HandlerThread {
		public PlayThread() {
			super("voice play thread");
			L.e(" creating Player worker");
		}

		public void run() {
			super.run();
		}
	}

	class PlayHandler extends Handler {
		public PlayHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			byte b[] = (byte[]) msg.obj;
			// Each buffer is played start to finish. In stream mode write blocks until the data is
			// queued, and then the track is stopped. stop waits for this and is seen here after it.
			synchronized (AudioPlayer.this) {
				if (audioTrack == null)
					return;
				audioTrack.play();
				audioTrack.write(b, 0, b.length);
				audioTrack.stop();
			}
			L.e(Integer.toString(b.length) + " bytes sent to device");
		}
	}

}
