package zenmeza.qpos.Controller;

import android.content.Context;

import zenmeza.qpos.PosBlueTooth.DeviceBean;
import zenmeza.qpos.Record.L;
import zenmeza.qpos.Record.Lw;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 具有通信外设和参数配置
 *
 */
public abstract class POS {

    /**
     * Sleep 100ms
     */
    public static final int SleepTime = 100;

    /**
     * 监听POS连接状态
     */
    public static final int POSStatus = 3073;
    /**
     * POS数据发送
     */
    public static final int POSSendData = 3074;
    /**
     * POS数据读取
     */
    public static final int POSReceiveData = 3075;
    /**
     * 插拔监听
     */
    public static final int POSPlug = 3076;
    /**
     * 本地蓝牙名称改变
     */
    public static final int LocalBTNameChanged = 3077;
    /**
     * 远程蓝牙设备连接
     */
    public static final int RemoteBTDevice = 3078;
    /**
     * POS连接时间
     */
    public static final int POSConnimeConsuming = 3079;
    /**
     * POS通讯时间
     */
    public static final int POSCommimeConsuming = 3080;
    /**
     * POS外设上下文环境
     */
    private Context mContext;
    /**
     * 事件接口
     */
    private Event mEvent;
    /**
     * 响应消息
     */
    public volatile byte[] response;
    /**
     * 运行标志
     */
    protected volatile boolean isRunning = false;
    /**
     * 结果值
     */
    private volatile int result = StatusCode.COMMUNICATION_TIMEOUT;

    public POS() {

    }

    /**
     * 设置监听事件
     *
     * @param mContext 上下文
     * @param mEvent   监听接口
     * @return true 成功
     * false 失败
     */
    public boolean setListener(Context mContext, Event mEvent) {

        this.mEvent = mEvent;

        if (mContext == null || mEvent == null) {
            return false;
        }
        this.mContext = mContext;
        return true;
    }

    /**
     * @param event 事件ID
     * @param obj   事件数据
     */
    protected void setEvent(int event, Object obj) {
        try {
            mEvent.setEvent(event, obj);
        } catch (Exception ignored) {
        }
    }

    /**
     * 取消监听事件
     */
    public void CancelListener() {
        mContext = null;
        mEvent = null;
    }

    /**
     * 开始连接
     *
     * @return 8195 连接成功
     * 其他 连接失败的错误码
     */
    protected int Start() {
        return StatusCode.STATE_CONNECTED;
    }

    /**
     * 关闭POS
     */
    public void Close() {

    }

    /**
     * 销毁POS资源
     */
    public void Destroy() {
        CancelListener();
        Close();
    }

    /**
     * 发送数据
     *
     * @param buffer      发送数据的缓存区
     * @param verify_mode 验证LRC模式
     * @param timeout     发送超时
     * @param reset       发送结束后是否重置
     * @return 0 发送成功，其他为错误码
     */
    protected int write(final byte[] buffer, int verify_mode, int timeout, boolean reset) {
        return StatusCode.SEND_FAIL;
    }

    /**
     * 读取数据
     *
     * @return 读取到的数据
     */
    protected byte[] read() {
        return new byte[]{};
    }

    /**
     * POS关机
     *
     * @return 发送关机命令的结果数据
     */
    public byte[] powerOff() {
        byte[] data = Packet.CompositionPacket(10, 3, 10, null, Packet.MAC_CRC_Verify);
        String temp = util.byteArray2Hex(data);
        Lw.WriteLog(mContext, "写入的数据：" + temp);
        L.e("" + temp);

        return SendData(data, 8, new byte[]{}, Packet.MAC_CRC_Verify, true, false);
    }

    /**
     * 打开蓝牙设备，只针对蓝牙POS
     *
     * @return true 打开
     * false 关闭
     */
    public boolean OpenBT() {
        return false;
    }

    /**
     * 蓝牙是否打开，只针对蓝牙POS
     *
     * @return true 蓝牙打开模式
     * false 蓝牙未打开模式
     */
    public boolean isBTEnabled() {
        return false;
    }

    /**
     * 获取本地蓝牙设备信息
     *
     * @return DeviceBean实体类
     */
    public DeviceBean getLocalBTDevice() {
        return new DeviceBean("", "", 0, 0);
    }

    /**
     * 设置蓝牙连接超时
     *
     * @param timer 超时时间
     * @return true 配置成功
     * false 配置失败
     */
    public boolean setConnectTimer(int timer) {
        return false;
    }

    /**
     * 获取状态
     *
     * @return 状态码
     */
    public int getState() {
        return StatusCode.STATE_NONE;
    }

    /**
     * 获取蓝牙版本号
     *
     * @return 蓝牙版本号，不是蓝牙POS则返回 ""
     */
    public String getBTVersion() {
        return "";
    }

    /**
     * 关闭蓝牙
     *
     * @return true 关闭
     * false 失败
     */
    public boolean CloseBT() {
        return false;
    }

    /**
     * 开始搜索蓝牙设备，只针对蓝牙POS
     *
     * @return true 开启搜索
     * false 搜索期间产生异常
     */
    public boolean startBTDiscovery() {
        return false;
    }

    /**
     * 判断蓝牙是否搜索中 只针对蓝牙POS
     *
     * @return true 搜索状态中
     * false 搜索已结束
     */
    public boolean isBTDiscovering() {
        return false;
    }

    /**
     * 获取配对的链表蓝牙设备信息，只针对蓝牙POS
     *
     * @return ArrayList 链表数据
     */
    public ArrayList<DeviceBean> getBTBondedDevices() {
        return new ArrayList<DeviceBean>();
    }

    /**
     * 取消一个已配对的蓝牙设备，只针对蓝牙POS
     *
     * @param address 蓝牙地址
     * @return true 操作成功
     * false 未找到指定设备
     */
    public boolean removeBonded(String address) {
        return false;
    }

    /**
     * 取消所有已配对的蓝牙设备，只针对蓝牙POS
     *
     * @return true 操作成功
     * false 操作失败
     */
    public boolean removeAllBonded() {
        return false;
    }

    /**
     * 关闭搜索蓝牙设备，只针对蓝牙POS
     *
     * @return true 已关闭
     * false 关闭失败
     */
    public boolean cancelBTDiscovery() {
        return false;
    }

    /**
     * 设置是否接受蓝牙设备连接
     *
     * @param is_accept true 接受
     *                  false 拒绝
     */
    public void setBTAccept(boolean is_accept) {

    }

    /**
     * 设置蓝牙地址
     *
     * @param address 构建连接的地址
     */
    public boolean SetBlueToothAddress(String address) {
        return false;
    }

    /**
     * 设置调试模式
     *
     * @param debugmode 调试模式
     */
    public void setDebugMode(int debugmode) {

    }

    /**
     * 重置环境参数，辅助强耦合关系的设备
     */
    protected void Reset() {

    }

    /**
     * 关闭环境参数，辅助强耦合关系的设备
     */
    protected void Stop() {

    }

    protected void startSwipeCard() {
    }

    protected void cancelSwipeCard() {
    }

    public void setCS(int cs) {

    }

    public void setCS(String cs) {

    }

    public void setULpara(byte voicecontrol, byte noticecontrol, byte removecardcontrol,
                          byte blindcontrol, byte canceldata, byte confimdata) {

    }

    /**
     * 线程睡眠
     *
     * @param msec 线程睡眠的毫秒数
     * @return true 仍在运行
     * false 被中断或已停止运行
     */
    protected final boolean sleep_ms(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            return false;
        }
        return isRunning;
    }

    /**
     * 设置重置还是关闭模式
     *
     * @param result true 通讯成功
     * @param isStop true 关闭(Stop)
     *               false 通讯成功时重置环境(Reset)
     */
    private final void setStop(boolean result, boolean isStop) {
        if (result && !isStop) {
            Reset();
        } else {
            Stop();
        }
    }

    /**
     * 发送数据并接受消息，且发送数据后关闭(Stop)
     *
     * @param command 发送的数据
     * @param timeout 发送超时时间
     * @param verify  验证请求和相应是否对立
     * @return 服务端返回数据
     */
    public final byte[] SendData(final byte[] command, final int timeout, final byte[] verify, final int verify_mode) {
        return SendData(command, timeout, verify, verify_mode, true);
    }

    /**
     * 发送数据并接受消息，且由isStop
     * 决定是否发送数据后重置环境(Reset)或关闭(Stop)硬件，保持长连接
     *
     * @param command 发送的数据
     * @param timeout 发送超时时间
     * @param verify  验证请求和相应是否对立
     * @param isStop  true 关闭(Stop)
     *                false 重置环境(Reset)
     * @return 服务端返回数据
     */
    public final byte[] SendData(final byte[] command, final int timeout, final byte[] verify, final int verify_mode, final boolean isStop) {

        return SendData(command, timeout, verify, verify_mode, isStop, true);

    }

    /**
     * 发送数据并接受消息，由isStop决定是否发送数据后重置环境(Reset)或关闭(Stop)硬件，保持长连接
     * </p>
     * 发送完成后是否由isResponse决定回复数据，由isStop决定是否重置环境
     *
     * @param command    发送的数据
     * @param timeout    发送超时时间
     * @param verify     验证请求和相应是否对立
     * @param isStop     true 关闭(Stop)
     *                   false 重置环境(Reset)
     * @param isResponse true 收到回复的数据
     *                   false 不关心数据，只是发送
     * @return 服务端返回数据
     */
    public final byte[] SendData(final byte[] command, final int timeout, final byte[] verify, final int verify_mode, final boolean isStop, final boolean isResponse) {
        synchronized (this) {
            if (isRunning) {
                return util.IntToHex(StatusCode.STATE_BUSY);
            }
            isRunning = true;
        }
        CommunicationsThread mCommunicationsThread = null;
        try {
            final long connStart = System.nanoTime();
            int mState = Start();
            setEvent(POSConnimeConsuming, (System.nanoTime() - connStart) / 1000000);
            switch (mState) {
                case StatusCode.STATE_CONNECTED:
                    result = StatusCode.COMMUNICATION_TIMEOUT;
                    response = util.IntToHex(StatusCode.COMMUNICATION_TIMEOUT);
                    final long commStart = System.nanoTime();
                    mCommunicationsThread = new CommunicationsThread(Thread.currentThread(), command, timeout, verify, verify_mode, isStop, isResponse);
                    mCommunicationsThread.start();
                    mCommunicationsThread.join(timeout * 1000);
                    setEvent(POSCommimeConsuming, (System.nanoTime() - commStart) / 1000000);
                    if (mCommunicationsThread != null) {
                        if (result == StatusCode.COMMUNICATION_TIMEOUT && mCommunicationsThread.isAlive()) {
                            Close();
                            mCommunicationsThread.interrupt();
                            L.e("");
                        }
                        mCommunicationsThread = null;
                    }
                    isRunning = false;
                    return response;
                default:
                    Stop();
                    isRunning = false;
                    return util.IntToHex(mState);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (mCommunicationsThread != null) {
                if (result == StatusCode.COMMUNICATION_TIMEOUT && mCommunicationsThread.isAlive()) {
                    Close();
                    mCommunicationsThread.interrupt();
                }
                mCommunicationsThread = null;
            }
            Stop();
            isRunning = false;
            return util.IntToHex(StatusCode.STATE_UNKNOWN);
        }

    }

    /**
     * 专用交互操作线程
     *
     *
     */
    private final class CommunicationsThread extends Thread {
        /**
         * 线程对象
         */
        private Thread mThread;
        /**
         * 发送数据
         */
        private byte[] command;
        /**
         * 超时时间
         */
        private int timeout;
        /**
         * 验证信息
         */
        private byte[] verify;
        /**
         * 验证LRC模式
         */
        private int verify_mode;
        /**
         * isStop true 关闭(Stop)
         * false 重置环境(Reset)
         */
        private boolean isStop;
        /**
         * true 发送并接收回复数据
         * false 只发送数据
         */
        private boolean isResponse;

        /**
         * 构造函数
         *
         * @param mThread    主线程对象
         * @param command    发送的数据
         * @param timeout    发送超时时间
         * @param verify     验证请求和相应是否对立
         * @param isStop     true 关闭(Stop)
         *                   false 重置环境(Reset)
         * @param isResponse true 发送并接收回复数据
         *                   false 只发送数据
         */
        public CommunicationsThread(Thread mThread, byte[] command, int timeout, byte[] verify, int verify_mode, boolean isStop, boolean isResponse) {

            this.mThread = mThread;
            this.command = command;
            this.timeout = timeout;
            this.verify = verify;
            this.verify_mode = verify_mode;
            this.isStop = isStop;
            this.isResponse = isResponse;

        }

        @Override
        public void run() {
            try {
                if (command != null && command.length > 0) {
                    String custom = util.byteArray2Hex(command);
                    setEvent(POSSendData, custom);
                    Lw.WriteLog(mContext, "写入的数据长度：" + command.length);
                    L.e("Length:" + custom.length());
                    result = write(command, verify_mode, timeout, false);
                } else {
                    result = 0;
                    startSwipeCard();
                }
                if (result == 0 && isResponse) {
                    response = ReceiveData(timeout, verify, verify_mode);
                    setStop(response.length >= 9 && response[6] == 0, isStop);
                } else if (result == StatusCode.COMMUNICATION_TIMEOUT) {
                    response = util.IntToHex(result);
                } else {
                    response = util.IntToHex(result);
                    setStop(result == 0, isStop);
                }
            } catch (Exception ex) {
                if (Thread.interrupted()) {
                    result = StatusCode.RECEIVE_INTERRUPTED;
                    response = util.IntToHex(result);
                } else {
                    result = StatusCode.SEND_FAIL;
                    response = util.IntToHex(result);
                }
                L.e("");
            } finally {
                synchronized (mThread) {
                    mThread.notifyAll();
                }
            }
        }

        /**
         * 接受消息
         *
         * @param timeout  超时时间
         * @param verify   验证命令
         * @param LCRModel LCR验证模式
         * @return 收到的数据或错误码
         */
        private final byte[] ReceiveData(int timeout, final byte[] verify, int LCRModel) {
            int count = 0, dn = 10 * timeout;
            byte[] response = null;
            do {
                response = receiveCommand(verify, LCRModel);
                if (response != null && response.length > 0) {
                    break;
                }
                count++;
                if (count > dn) {
                    response = util.IntToHex(StatusCode.COMMUNICATION_TIMEOUT);
                    L.e("Receive time out");
                    break;
                }
                if (!sleep_ms(SleepTime)) {
                    response = util.IntToHex(StatusCode.RECEIVE_INTERRUPTED);
                    break;
                }
            } while (response == null);

            cancelSwipeCard();

            String custom = util.byteArray2Hex(response);
            setEvent(POSReceiveData, custom);
            Lw.WriteLog(mContext, "读取的数据：" + custom);
            L.e("" + custom);
            return response;
        }

        /**
         * 接受命令
         *
         * @param verify   验证命令
         * @param LCRModel LCR验证模式，-1 不验证
         * @return 收到的数据或错误码，未收到或命令不匹配时返回 null
         */

        private final byte[] receiveCommand(final byte[] verify, final int LCRModel) {
            byte[] mbuffer = read();
            if (mbuffer == null || mbuffer.length == 0) {
                return null;
            }

            L.e("Verify:" + util.byteArray2Hex(mbuffer));

            if (LCRModel == Packet.NO_Verify_NO_LENGTH) {
                return mbuffer;
            }
            if (!Packet.ValidLength(mbuffer)) {
                if (util.byteArrayToInt(mbuffer) == StatusCode.RECEIVE_DISCONNECT) {
                    return mbuffer;
                }
                return util.IntToHex(StatusCode.RECEIVE_DATA_LENGTH_ERROR);
            }
            if (mbuffer[6] != 0) {
                return mbuffer;
            }
            if (verify.length > 0 && !Arrays.equals(Packet.Command(mbuffer), verify)) {
                return null;
            }
            byte[] temp = Packet.VerifyValid(mbuffer, LCRModel);
            if (Arrays.equals(temp, util.IntToHex(0))) {
                return mbuffer;
            }
            return temp;
        }
    }

}
