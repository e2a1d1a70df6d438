/*
 * Talks to a reader over the AudioDevice audio link. write opens the device, sets the volume and
 * runs one blocking exchange, then stores any reply in a buffer that read hands out once.
 * setListener must run before write, because Start needs the volume modifier that setListener
 * creates.
 */
package zenmeza.qpos.PosAudio.XAudio;

import android.content.Context;

import com.audioComm.audioDevice.AudioDevice;
import com.audioComm.audioDevice.AudioVolumeModifier;
import com.audioComm.audioDevice.ReadResult;
import com.audioComm.config.PhonePrefer;
import com.audioComm.config.PhonePreferManager;

import zenmeza.qpos.Controller.Event;
import zenmeza.qpos.Controller.StatusCode;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.PosAudio.POSAudio;
import zenmeza.qpos.Record.L;
import zenmeza.qpos.Record.Lw;

public final class XPOSAudio extends POSAudio {
    /**
     * Zero-length arrays used only as monitors: dataAcceptLock guards mbytes, and sendLock guards
     * isGive and isRun around each exchange.
     */
    private final static byte[] dataAcceptLock = new byte[0];
    private final static byte[] sendLock = new byte[0];
    private Thread mCThread;
    private byte[] mbytes;
    private volatile boolean isGive = true;
    private volatile boolean isRun = false;
    private Context mContext;
    private AudioVolumeModifier mAudioVolumeModifier;
    // 音频播放设备
    private AudioDevice mAudioDevice;
    private PhonePrefer mPhonePrefer;

    public XPOSAudio() {
        mAudioDevice = AudioDevice.getInstance();
        mAudioDevice.setSdcardPath();
        mPhonePrefer = PhonePreferManager.getPhonePrefer(3);
    }

    @Override
    public boolean setListener(Context context, Event event) {
        super.setListener(context, event);
        if (context == null)
            return false;
        mContext = context;
        mAudioVolumeModifier = new AudioVolumeModifier(context);

        return true;
    }

    @Override
    public void CancelListener() {
        mAudioVolumeModifier = null;
        mContext = null;
        super.CancelListener();
    }

    @Override
    protected int Start() {

        L.e("open");
        // Java precedence reads this as (context set and not plugged in) or open failing, so with
        // no context the plug check is skipped and only open() decides.
        if (mContext != null && !super.isPlugin || mAudioDevice.open() != 0) {
            L.e("open fail");
            return StatusCode.STATE_DISCONNECT;
        }
        L.e("open success");
        if (mAudioVolumeModifier != null) {

            // A nonzero result from the volume modifier is returned offset by StatusCode.Hbyte, as
            // device flags are in write; without setListener there is no modifier, so
            // AUDIO_VOLUME_LIMITED is returned.
            int temp = mAudioVolumeModifier.setRandomVolume(mPhonePrefer.getMinVoiceVolume());
            if (temp == 0) {
                return StatusCode.STATE_CONNECTED;
            } else {
                return (temp + StatusCode.Hbyte);
            }
        } else {
            return StatusCode.AUDIO_VOLUME_LIMITED;
        }
    }

    @Override
    public void Stop() {
        Close();
    }

    @Override
    public void Close() {
        cancelSwipeCard();
        L.e("close");
        mAudioDevice.close();
        L.e("close success");
    }

    @Override
    public void Destroy() {
        super.Destroy();
        if (mAudioVolumeModifier != null) {
            mAudioVolumeModifier.recoverToPreviousVolume();
        }
        mPhonePrefer = null;
        // After Destroy, Close, Start and write must not be called because mAudioDevice is null.
        mAudioDevice = null;
    }

    @Override
    public void setDebugMode(int f) {
        mAudioDevice.setLogcat(f != 0, f != 0);
    }

    /**
     * 发送数据包并等待返回
     *
     * @param packets     发送的数据包
     * @param verify_mode 校验方式（未使用）
     * @param timeout     超时时间（秒）
     * @param isGive      为 true 时先关闭设备再发送
     * @return 结果码，0 表示成功
     */
    @Override
    public int write(byte[] packets, int verify_mode, int timeout, boolean isGive) {
        ReadResult result;
        // The lock covers only setup and flag changes, so interacte runs unlocked and another
        // write can enter meanwhile; an isGive call closes the device (also cancelling the swipe
        // thread) before reopening, otherwise isRun marks an exchange in progress.
        synchronized (sendLock) {
            this.isGive = isGive;
            if (this.isGive) {
                Close();
            } else {
                isRun = true;
            }
            int temp = Start();
            if (temp != StatusCode.STATE_CONNECTED)
                return temp;
            // timeout is in seconds, e.g. 5 becomes 5000 ms.
            mAudioDevice.setAsyncTimeout(timeout * 1000);
        }
        L.e("开始发送数据");
        result = mAudioDevice.interacte(1, packets);
        L.e("通讯完毕,返回标记：" + result.flag + "获取数据：" + util.byteArray2Hex(result.data));
        synchronized (sendLock) {
            // Both flags are true together only when an isGive write arrived while an isGive=false
            // exchange was still running; the first caller here then returns 0, resets both flags
            // and drops the buffered reply instead of using its own result.
            if (this.isGive && isRun) {
                this.isGive = false;
                isRun = false;
                synchronized (dataAcceptLock) {
                    mbytes = null;
                }
                return 0;
            }
            isRun = false;
        }
        // A nonzero device flag becomes flag + Hbyte; a flag of 0 with no data counts as
        // SEND_FAIL.
        if (result.flag != 0) {
            return result.flag + StatusCode.Hbyte;
        } else {
            if (result.data != null && result.data.length > 0) {
                synchronized (dataAcceptLock) {
                    mbytes = result.data;
                }
                String msg = util.byteArray2Hex(result.data);
                Lw.WriteLog(mContext, "READ：" + msg);
                L.e("READ:" + msg);
                return 0;
            } else {
                return StatusCode.SEND_FAIL;

            }
        }

    }

    /**
     * 读取数据
     *
     * @return byte[] 返回读取到的数据
     */
    @Override
    public byte[] read() {
        // Each reply is handed out once: the buffer is cleared under the same lock that write
        // fills it under, so a second call returns null.
        byte[] temp;
        synchronized (dataAcceptLock) {
            temp = mbytes;
            mbytes = null;
        }
        return temp;
    }

    /*
     * 开始读卡
     */
    @Override
    public void startSwipeCard() {
        // At most one swipe thread is kept; cancelSwipeCard clears mCThread so a later call can
        // start a new one.
        if (mCThread == null) {
            mCThread = new Thread(new getCardInfo());
            mCThread.start();
        }

    }

    /*
     * 取消刷卡
     */
    @Override
    public void cancelSwipeCard() {
        if (mCThread != null) {
            mCThread.interrupt();
            mCThread = null;
        }
    }

    private class getCardInfo implements Runnable {

        @Override
        public void run() {
        }
    }
}
