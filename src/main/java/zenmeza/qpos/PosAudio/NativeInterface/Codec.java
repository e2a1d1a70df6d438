/*
 * Wraps native signal-processing routines from the falgos-jni library. Most wrappers forward
 * straight to a native method. Only dataIn and readMessage take a shared lock, so feeding audio in
 * and pulling a decoded message out never overlap. A new instance starts in FSK mode with debug
 * output off.
 */
package zenmeza.qpos.PosAudio.NativeInterface;

import android.util.Log;

public final class Codec {
	private static final String TAG = "JNI";
	public static final int FSK = 0;
	public static final int PSK = 1;
	public static final int OFF = 0;
	public static final int VERBOSE = 3;
	static {
		try {
			System.loadLibrary("falgos-jni");
		}

		catch (Throwable e) {
			Log.e(TAG, e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty array used only as a monitor: the recording thread holds it inside dataIn, and readers
	 * hold it inside readMessage.
	 */
	private byte buf_lock[] = new byte[0];

	public native byte[] java_readMessage();

	public native byte[] java_get_byte_array(int length);

	public native void java_set_debug(int level);

	public native void java_set_mode(int mode);

	public native void java_set_sensibility(int value);

	public native void java_set_wave_para(int j, int i, float f, float f2,
			float f3, float f4);

	public native void java_set_algo_para(int i, int j, int k, int l, int m);

	public native void java_set_psk_para(int i1, int i2, int i3, int i4,
			int i5, int i6, int i7, int i8, int i9, int i10, int i11);

	public native void java_set_freq(int i, int j);

	public native void java_init_encode();

	public native void java_reset();

	public native void java_train();

	public native byte[] java_encode(byte bytes[]);

	public native byte[] java_new_encode(byte bytes[]);

	public native void java_dataIn(byte bytes[]);

	/**
	 * The encoder is initialised before debug level and mode are set on it.
	 */
	public Codec() {
		java_init_encode();
		java_set_debug(OFF);
		java_set_mode(FSK);
	}

	public void setDebugMode(int f) {
		java_set_debug(f);
	}

	public void setMode(int m) {
		java_set_mode(m);
	}

	public void reset() {
		java_reset();
	}

	public void dataIn(byte tmpBuf[]) {
		synchronized (buf_lock) {
			java_dataIn(tmpBuf);
		}
	}

	public byte[] encode(byte msgArr[]) {
		return java_encode(msgArr);
	}

	public byte[] readMessage() {
		byte tmp[];
		synchronized (buf_lock) {
			tmp = java_readMessage();
		}
		return tmp;
	}

}
