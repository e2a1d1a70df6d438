/*
 * Records microphone PCM on a background thread and hands each chunk it reads to Codec.dataIn. Two
 * shared fields end the threads: isRecording, which stopRecorder clears, and recordThread, which
 * names the only thread allowed to keep reading. Each thread owns its AudioRecord and releases it
 * when it exits, including after a failure.
 */
package zenmeza.qpos.PosAudio.QposAudio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.Record.L;

final class AudioRecorder {
	private AudioRecord audioRecord;
	private int recBufSize;
	private Codec codec;
	private volatile boolean isRecording = false;
	/**
	 * Volatile so that an older thread sees it has been replaced.
	 */
	private volatile RecordThread recordThread;

	public AudioRecorder(Codec c) {
		L.e(" creating Recorder");
		codec = c;
	}

	public void startRecorder(int frequency, int channelConfiguration,
			int audioEncoding) {
		recBufSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		L.e("recBufSize=" + Integer.toString(recBufSize));
		isRecording = true;
		// Example: a reported minimum of 3584 is raised to 4096, and the record buffer becomes
		// 40960 bytes. A negative error value also becomes 4096.
		if (recBufSize < 4096)
			recBufSize = 4096;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
				channelConfiguration, audioEncoding, recBufSize * 10);
		// Every start creates a new thread with its own AudioRecord, and an older thread ends.
		recordThread = new RecordThread(audioRecord, recBufSize);
		recordThread.start();
	}

	public void stopRecorder() {
		isRecording = false;
	}

	class RecordThread extends Thread {
		private AudioRecord audioRecord;
		private int recBufSize;

		public RecordThread (AudioRecord audioRecord, int recBufSize) {
			L.e(" creating Recorder worker");
			this.audioRecord = audioRecord;
			this.recBufSize = recBufSize;
		}

		public void run() {
			// urgent audio priority for the recording thread
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				byte[] buffer = new byte[recBufSize];
				audioRecord.startRecording();
				while (isRecording && recordThread == this) {
					int bufferReadResult = audioRecord.read(buffer, 0,
							recBufSize);
					// Zero and negative error codes are skipped. Each chunk is copied to an array
					// of exact length because buffer is reused by the next read.
					if (bufferReadResult > 0) {
						byte[] tmpBuf = new byte[bufferReadResult];
						System.arraycopy(buffer, 0, tmpBuf, 0,
								bufferReadResult);
						codec.dataIn(tmpBuf);
					}
				}
				audioRecord.stop();
				L.e("Recorder worker stopped");
			} catch (Throwable t) {
				L.e("Recorder worker failed: " + t);
			} finally {
				audioRecord.release();
			}
		}
	}

}
