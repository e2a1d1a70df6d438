package zenmeza.qpos.PosAudio.QposAudio;

import zenmeza.qpos.PosAudio.NativeInterface.Codec;

/**
 * The PSK variant of the audio link: the codec runs in PSK mode.
 */
public final class QPOSPsk extends QPOSAudio
{
	public QPOSPsk() {
		codec.setMode(Codec.PSK);
	}
}
