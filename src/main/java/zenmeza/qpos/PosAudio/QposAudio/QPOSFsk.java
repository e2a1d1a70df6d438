/*
 * Sets the audio codec to FSK and tunes it by device model and brand. The constructor runs after
 * QPOSAudio has built the codec, so it can switch the mode and pass Build.MODEL and Build.BRAND to
 * setMode. setMode applies the first case that matches and falls back to general values.
 */
package zenmeza.qpos.PosAudio.QposAudio;

import android.os.Build;

import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.Record.L;

public final class QPOSFsk  extends QPOSAudio
{
	public QPOSFsk() {
		codec.setMode(Codec.FSK);
		setMode(Build.MODEL, Build.BRAND);
	}
	
	/**
	 * Cases are tested in order, so an OPPO-brand device with model C8650 takes the OPPO case.
	 * Some cases call fewer setters, and whatever they skip stays as the codec has it.
	 */
	public void setMode(String model, String brand) {
		if(model.equals("MediaPad")){
			L.e("HW Pad Mode");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(-500, 500, 20.5f, 16.5f,1,1);
			codec.java_set_algo_para(15, 17, 16, 14, 14);
		}
		else if(model.equals("/C8650")){
			L.e("HW C8650");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(0, 0, 21f, 16f,1,1);
			codec.java_set_algo_para(15, 17, 16, 14, 14);
		}
		else if(brand.equals("OPPO")){
			L.e("OPPO Mode");
			codec.java_set_sensibility(1300);
		}
		else if (model.equals("C8650")) {
			L.e("C8650 Mode");
			codec.java_set_sensibility(1300);
		}
		else if(model.equals("X10i_High_Voltage")){
			L.e("SE Mode");
			codec.java_set_sensibility(3700);
			codec.java_set_freq(3355, 0);
			codec.java_set_wave_para(0, 0, 13f, 22f, 0f, 0f);
			codec.java_set_algo_para(15, 17, 16, 13, 13);
		}
		else if(model.equals("X10i")){
			L.e("SE X10i Mode");
			codec.java_set_sensibility(1500);
			codec.java_set_freq(3360, 0);
			codec.java_set_wave_para(0, 0, 15f, 19f, 0f, 0f);
			codec.java_set_algo_para(13, 17, 16, 13, 13);
		}
		else if(model.equals("lepad_001b")){
			L.e("lepad_001b Mode");
			codec.java_set_sensibility(5000);
			codec.java_set_freq(3360, 0);
			codec.java_set_wave_para(0, 0, 1f, 1f, 1f, 1f);
		}
		else if (model.equals("ZTE-U V880")) {
			L.e("ZTE-U V880 Mode");
			codec.java_set_sensibility(2000);
			codec.java_set_freq(3675,0);
			// When run from the constructor, Start sees a null context and so starts recording and
			// playback right away.
			sendDummy();
		}
		else {
			L.e("General Mode");
			codec.java_set_sensibility(3000);
			codec.java_set_freq(3675, 0);
			codec.java_set_wave_para(0, 0, 1f, 1f, 1f, 1f);
		}
		
		if(brand.equals("MOTO")||brand.equals("MOTO_RTEU")){
			L.e("MOTO Brand");
		}else{
			L.e("Not MOTO Brand");
		}
	}
	
	/**
	 * The new array holds eight zero bytes. Sending it with no verification keeps no echo text.
	 */
	public void sendDummy()
	{
		byte[] b=new byte[8];
		write(b,Packet.NO_Verify_NO_LENGTH,8,false);
	}
	
}
