/*
 * Wraps a card reader behind one shared object, talking to it through whichever channel the mode
 * constants select: two audio modes, a headset audio mode or Bluetooth. Each do... command builds
 * a request with Packet.CompositionPacket and sends it through thePOS.SendData. It then turns the
 * reply into an int status and, on status 0, keeps the raw reply in a field that the matching
 * get... method later slices into hex strings, so a do... call must come before its getter. Events
 * raised by the channel pass through mEvents into a Handler and then dispatchEvent hands them to
 * the StatusListener. Per-corporation settings read from an XML asset decide field lengths, amount
 * formatting and the encoding of extra trade data.
 */
package zenmeza.qpos.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import zenmeza.qpos.PosAudio.QposAudio.QPOSFsk;
import zenmeza.qpos.PosAudio.QposAudio.QPOSPsk;
import zenmeza.qpos.PosAudio.XAudio.XPOSAudio;
import zenmeza.qpos.PosBlueTooth.DeviceBean;
import zenmeza.qpos.PosBlueTooth.POSBluetooth;
import zenmeza.qpos.Record.L;
import zenmeza.qpos.Record.Lw;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 刷卡器类
 */
public final class POSManage {
	/**
	 * 版本号
	 */
	private final static String mVersion = "1.4.2";

	/**
	 * Static code of the active channel; 0 means none. getPos refuses a mode equal to this value,
	 * and DestroyMode resets it to 0.
	 */
	private static int pos_mode = 0;// 记录方式

	/**
	 * FSK通信方式
	 */
	public final static int FSKMODE = 0xA1;
	/**
	 * PSK通信方式
	 */
	public final static int PSKMODE = 0xA2;
	/**
	 * 耳机头4针的通信方式
	 */
	public final static int XAUDIOHMODE = 0xA3;
	/**
	 * 蓝牙的通信方式
	 */
	public final static int BLUETOOTHMODE = 0xB1;
	/**
	 * 超时时间
	 */
	public final static int timeout = 8;

	/**
	 * Static and shared, so every instance talks to the same channel; each do... command returns
	 * NOT_INITIALIZE while it is null.
	 */
	public static POS thePOS = null;// 刷卡器通道
	/**
	 * Set only by getInstance(int) when a channel could be created, and cleared again by Destroy.
	 */
	private static POSManage theCardReader = null;// 刷卡器单例

	private Context mContext;// 上下文
	private StatusListener mStatusListener;// 事件的监听

	/**
	 * Name of the configuration chosen by setCorporationSchema; it is cleared and refilled in
	 * place rather than replaced.
	 */
	private StringBuilder mSchema = new StringBuilder();// 当前使用的公司配置节点
	/**
	 * Static, so a configuration switch on any instance changes it for all; getTerminalIDTid reads
	 * this many bytes after the product id.
	 */
	public static int Tidlength = 10;// 终端号长度
	/**
	 * The product id fills the first 8 data bytes of the terminal reply, so the terminal number
	 * starts at data offset 8.
	 */
	private final int Pidlength = 8;// PID长度
	/**
	 * When false, doTrade and doAgainTrade send a zero-length random field even if a valid
	 * three-digit string is passed.
	 */
	private boolean isRandom = true;// 是否需要根据随机数
	/**
	 * When false, the trade amount digits get a decimal point inserted before their last two
	 * digits before being sent.
	 */
	private boolean isTradeCent = true;// 金额的输入值是否为分
	/**
	 * Marker compared against ExtraEncoding; a match makes the trade methods parse the extra
	 * string as hex.
	 */
	private final String BCD = "";// 使用BCD编码
	private final String ASCII = "ASCII";// 使用ASCII编码
	/**
	 * Chooses how extraString becomes bytes in the trade methods; any value other than the BCD
	 * marker ends up using the platform default getBytes.
	 */
	private StringBuilder ExtraEncoding = new StringBuilder(ASCII);// 解析额外数据的编码
	/**
	 * Byte count of the PIN block that follows the card info in a trade reply; the 44 and 55 field
	 * getters also use it as an offset.
	 */
	private int Pwdlength = 12;// 密码长度
	private final int MAClength = 8;// MAC长度

	/**
	 * Two command bytes stored by doTrade or doAgainTrade; waitUser hands them to SendData as the
	 * reply it expects, so it is null until a trade has been started.
	 */
	private byte[] waitCommand = null;// 等待指令
	/**
	 * Overwritten by doTrade(String) from the first data byte of its reply. Every card-data getter
	 * below adds it to its offsets, and 0 makes getPinCipher return null.
	 */
	private int pinLength = 8;// 密文的长度

	/**
	 * Filled once in the constructor, one entry per corporation element whose schema attribute is
	 * not blank.
	 */
	private ArrayList<Configuration> mArrConfiguration = new ArrayList<Configuration>();// 存放配置信息

	/**
	 * Filled by doGetTerminalID and also by doTrade or doAgainTrade on non-headset channels; the
	 * terminal id getters parse it.
	 */
	private byte[] mTerminalInfo = null;// 终端号
	/**
	 * Set by waitUser on success, or directly by the trade methods in headset mode; the
	 * getTradeResult and PBOC getters parse it.
	 */
	private byte[] mTradeInfo = null;// 交易的信息
	/**
	 * Set by doGetCardNum and doTrade(String); DestroyMode does not clear it, so it survives a
	 * channel change.
	 */
	private byte[] mCardInfo = null;// 卡信息

	/**
	 * Each buffer from here down to mIcCardNum holds the whole raw reply of one do... command. It
	 * is stored only when Packet.getPacketStatus gave 0, so a failed call leaves the older reply
	 * in place, and DestroyMode nulls them all.
	 */
	private byte[] mUID = null;// UID
	private byte[] mCPU0Version = null;// CPU0的版本
	private byte[] mCPU1Version = null;// CPU1的版本

	private byte[] mSwipeTest = null;// 刷卡测试返回的数据
	private byte[] mIcCardTest = null;// IC卡测试
	private byte[] mReversalInfo = null;// 冲正
	private byte[] mReversalFlag = null;// 冲正的标志
	private byte[] mIcCardDataPwd = null;// PIN
	private byte[] mIcCardScript = null;// IC脚卡数据
	private byte[] mIcCardBalance = null;// IC卡余额
	private byte[] mIcCardNum = null;// IC卡的账号

	/**
	 * Static flag that also gates the debug-only listener callbacks in dispatchEvent.
	 */
	private static boolean isDebugModes = false;// 是否为调试模式（写log）
	/**
	 * Looper of the thread that built the instance; null there makes the constructor start
	 * SubThreadLooper instead.
	 */
	private Looper looper = null;
	/**
	 * Volatile because SubThreadLooper assigns it on its own thread while the constructor spins
	 * waiting to see it.
	 */
	private volatile Handler handler = null;

	/**
	 * Non-null only when the constructor ran on a thread without a Looper; Destroy uses it to stop
	 * that thread.
	 */
	private SubThreadLooper mSubThreadLooper;

	/*
	 * 对象锁，保证事件发生在事件尚未处理完之前不会发生另一个事件
	 */
	private static final byte[] eventLock = new byte[0];

	/**
	 * Hex MAC filled by getMacData after a successful reply; setMac can overwrite it from outside.
	 */
	private String mac;// MAC

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * The order matters: the configuration is parsed first so lengths and flags have values, then
	 * the Handler is set up, and only then is the channel wired to mEvents. mContext is still null
	 * here, so a real context arrives only through setListener.
	 */
	private POSManage() {
		AnalysisFile();
		looper = Looper.myLooper();// 当前线程的
		if (looper == null) {
			mSubThreadLooper = new SubThreadLooper();
			mSubThreadLooper.start();
			// Busy-waits until the looper thread has created its Handler, because mEvents.setEvent
			// would otherwise dereference a null handler if the channel fired an event at once.
			while (handler == null) {
				Thread.yield();
			}
		} else {
			// A Handler built here is tied to the caller's Looper, so listener callbacks run on
			// the thread that created the instance.
			MainThreadLooper();
		}

		// Re-applies the static debug flag so logging follows the last choice even across Destroy
		// and a new instance.
		setDebugMode(isDebugModes);// 设置是否写入log
		if (thePOS != null) {
			thePOS.setListener(mContext, mEvents);
		}
	}

	/**
	 * 获得刷卡器单例
	 */
	public synchronized static POSManage getInstance() {
		// Returns null until getInstance(int) has succeeded, and again after Destroy.
		return theCardReader;
	}

	/**
	 * 获得刷卡器单例，如果传的是正确的模式，会创建单例和刷卡器通道对象，后面无需设置刷卡器对象
	 */
	public synchronized static POSManage getInstance(final int mode) {
		// Only the first successful call builds the instance; later calls with another mode return
		// it unchanged, and switching channels is left to changeReader.
		if (theCardReader == null) {
			// Null for an unknown mode or for the mode already active, in which case no instance
			// is created and null is returned.
			POS temPOS = getPos(mode);

			if (temPOS != null) {
				thePOS = temPOS;
				pos_mode = mode;
				theCardReader = new POSManage();
			}
		}
		return theCardReader;
	}

	/**
	 * 切换刷卡器的通道
	 */
	public boolean changeReader(final int mode) {

		System.out.println("mode:" + mode);
		// Asking for the current mode yields null here, so the method returns false and leaves the
		// running channel untouched.
		POS temPOS = getPos(mode);
		if (temPOS != null) {
			// Tears down the old channel and clears cached replies before the swap; it also sets
			// pos_mode to 0, which the next lines overwrite.
			DestroyMode();
			thePOS = temPOS;
			pos_mode = mode;

			// The debug setting and listener act only on the current thePOS, so both must be
			// re-applied to the new channel.
			setDebugMode(isDebugModes);
			thePOS.setListener(mContext, mEvents);
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh object for the audio modes and takes POSBluetooth's own singleton for
	 * Bluetooth. For example, with pos_mode at FSKMODE, getPos(FSKMODE) returns null while
	 * getPos(PSKMODE) returns a new channel.
	 */
	private static POS getPos(int mode) {
		POS temPOS = null;
		if (pos_mode != mode) {
			if (mode == FSKMODE) {
				temPOS = new QPOSFsk();
			} else if (mode == PSKMODE) {
				temPOS = new QPOSPsk();
			} else if (mode == XAUDIOHMODE) {
				temPOS = new XPOSAudio();
			} else if (mode == BLUETOOTHMODE) {
				temPOS = POSBluetooth.getInstance();
			}
		}
		return temPOS;
	}

	/**
	 * 获得通道
	 */
	public int getMode() {
		return pos_mode;
	}

	/**
	 * 设置是否写log
	 */
	public void setDebugMode(boolean isDebugMode) {
		// Stores the flag statically and toggles console logging in L and file writing in Lw
		// together.
		isDebugModes = isDebugMode;
		L.isOpenLog(isDebugMode);
		Lw.setWrite(isDebugMode);
		if (thePOS != null) {
			thePOS.setDebugMode(0);
		}
	}

	/**
	 * 设置监听
	 * 
	 * @param mContexts
	 *            上下文，activity里面要写 this
	 * @param mStatusListeners
	 *            监听
	 * @return 设置成功返回true，否则false
	 */
	public boolean setListener(Context mContexts, StatusListener mStatusListeners) {
		// Both arguments must be non-null. They are kept even when no channel exists yet, so a
		// later changeReader can wire them up, although this call then returns false.
		if ((mContexts != null) && (mStatusListeners != null)) {
			mContext = mContexts;
			mStatusListener = mStatusListeners;
			if (thePOS == null) {
				return false;
			}
			return thePOS.setListener(mContext, mEvents);
		}
		return false;
	}

	/**
	 * 注销监听，类使用完后尽量使用使用次方法，解绑监听
	 */
	public void CancelListener() {
		// The channel is unhooked before the references are dropped; events already queued reach
		// dispatchEvent, which discards them because mStatusListener is null.
		if (thePOS != null) {
			thePOS.CancelListener();
		}
		mContext = null;
		mStatusListener = null;
	}

	/**
	 * 刷卡器关闭，类使用完后尽量使用使用次方法
	 */
	public void Close() {
		// Leaves both the instance and the channel object in place; only the channel's own Close
		// runs and its isRunning flag is cleared.
		if (thePOS != null) {
			thePOS.Close();
			thePOS.isRunning = false;
		}
	}

	/**
	 * 完整的刷卡器的释放，类使用完后尽量使用使用次方法，会释放刷卡器的单例
	 */
	public void Destroy() {

		// DestroyMode must run while thePOS is still set, since it calls the channel's Destroy;
		// only afterwards is the channel reference dropped.
		DestroyMode();

		thePOS = null;
		if (mSubThreadLooper != null) {
			// quit makes Looper.loop in SubThreadLooper return so its run method can end; the
			// interrupt is sent as well.
			handler.getLooper().quit();
			mSubThreadLooper.interrupt();
			mSubThreadLooper = null;
		}
		// From here getInstance() returns null and getInstance(int) will build a fresh instance.
		theCardReader = null;
	}

	/**
	 * Clears the per-command reply buffers but not mCardInfo, waitCommand or mac.
	 */
	private void DestroyMode() {

		if (thePOS != null) {
			thePOS.Destroy();
		}
		mTerminalInfo = null;
		mTradeInfo = null;

		mUID = null;
		mCPU0Version = null;
		mCPU1Version = null;
		mSwipeTest = null;
		mIcCardTest = null;
		mReversalInfo = null;
		mReversalFlag = null;
		mIcCardDataPwd = null;
		mIcCardScript = null;
		mIcCardBalance = null;
		mIcCardNum = null;

		// With pos_mode at 0, getPos accepts any mode afterwards, including the one just torn
		// down.
		pos_mode = 0;
	}

	/**
	 * 关机POS设备
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int powerOff() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The reply bytes are converted straight to an int, with no packet status parsing.
		return util.byteArrayToInt(thePOS.powerOff());
	}

	/**
	 * 获取SDK版本
	 */
	public String getSDKVersion() {
		return mVersion;
	}

	/**
	 * 蓝牙的操作，打开/连接出传输通道
	 */
	public boolean OpenBT() {
		// This and the Bluetooth methods below only forward to the channel, answering false, null
		// or an empty list when no channel is set.
		if (thePOS == null) {
			return false;
		}
		return thePOS.OpenBT();
	}

	/**
	 * 本地手机的蓝牙是否打开
	 * 
	 * @return true打开，否则false
	 */
	public boolean isBTEnabled() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.isBTEnabled();
	}

	/**
	 * 本地蓝牙的名称，地址
	 */
	public DeviceBean getLocalBTDevice() {
		if (thePOS == null) {
			return null;
		}
		return thePOS.getLocalBTDevice();
	}

	/**
	 * 设置建立连接初始化的时间
	 * 
	 * @param timeout
	 *            单位s
	 */
	public boolean setConnectTimer(int timeout) {
		if (thePOS == null) {
			return false;
		}
		return thePOS.setConnectTimer(timeout);
	}

	/**
	 * 获取刷卡器的蓝牙版本号
	 */
	public String getBTVersion() {
		if (thePOS == null) {
			return null;
		}
		return thePOS.getBTVersion();
	}

	/**
	 * 刷卡器是否已经连接上
	 */
	public boolean isConnected() {
		if (thePOS == null) {
			return false;
		}
		// Any state other than STATE_CONNECTED, including states in between, counts as not
		// connected.
		if (thePOS.getState() == StatusCode.STATE_CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * 蓝牙操作，关闭与刷卡器的连接
	 */
	public boolean closeBT() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.CloseBT();

	}

	/**
	 * 蓝牙操作，打开/连接开始搜索
	 */
	public boolean startBTDiscovery() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.startBTDiscovery();
	}

	/**
	 * 是否在搜索的蓝牙
	 */
	public boolean isBTDiscovering() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.isBTDiscovering();
	}

	/**
	 * 搜索到蓝牙边的已经绑定成功的蓝牙设备
	 */
	public ArrayList<DeviceBean> getBTBondedDevices() {
		if (thePOS == null) {
			// An empty list rather than null, so callers can iterate without a null check.
			return new ArrayList<DeviceBean>();
		}
		return thePOS.getBTBondedDevices();
	}

	/**
	 * 绑定成功蓝牙，取消配对
	 */
	public boolean removeBonded(final String address) {
		if (thePOS == null) {
			return false;
		}
		return thePOS.removeBonded(address);
	}

	/**
	 * 清除所有绑定的蓝牙信息
	 */
	public boolean removeAllBonded() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.removeAllBonded();
	}

	/**
	 * 取消蓝牙搜索
	 */
	public boolean cancelBTDiscovery() {
		if (thePOS == null) {
			return false;
		}
		return thePOS.cancelBTDiscovery();
	}

	/**
	 * 蓝牙设备接收命令
	 */
	public void setBTAccept(boolean isAccept) {
		if (thePOS != null) {
			thePOS.setBTAccept(isAccept);
		}
	}

	/**
	 * 设置连接的蓝牙对象
	 */
	public boolean SetBlueToothAddress(final String addr) {
		if (thePOS == null) {
			return false;
		}
		return thePOS.SetBlueToothAddress(addr);
	}

	private void setCS(int i) {
		if (thePOS != null) {
			thePOS.setCS(i);
		}
	}

	private void setCS(String model) {
		if (thePOS != null) {
			thePOS.setCS(model);
		}
	}

	private void setULpara(byte w0, byte w1, byte w2, byte d0, byte d1, byte d2) {
		if (thePOS != null) {
			thePOS.setULpara(w0, w1, w2, d0, d1, d2);
		}

	}

	/**
	 * 测试通讯
	 * 
	 * @param isHeader
	 *            是否带有包头
	 * @param param
	 *            传递的参数
	 * @param verify_mode
	 *            校验方式
	 * @return 主机返回的数据或者异常数据
	 */
	public int TestComm(boolean isHeader, byte[] param, int verify_mode) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// An empty parameter array would give nothing to compose, so it is rejected before any
		// packet is built.
		if ((param == null) || (param.length == 0)) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		// For any verify mode except NO_Verify_NO_LENGTH, the first two parameter bytes are copied
		// as the expected reply command, so at least two are required.
		if ((verify_mode != Packet.NO_Verify_NO_LENGTH) && (param.length < 2)) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] packets = Packet.CompositionPacket(isHeader, param, verify_mode);
		// CompositionPacket signals failure by returning the encoded SEND_MAC_ERROR code; every
		// command below makes this same comparison and returns the code as an int.
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] temp = new byte[2];
		// The reply is checked with CRC_Verify even when the request used MAC_CRC_Verify, the same
		// pairing every other command in this class uses.
		if (verify_mode == Packet.MAC_CRC_Verify) {
			verify_mode = Packet.CRC_Verify;
		}
		// Under NO_Verify_NO_LENGTH, temp stays as two zero bytes.
		if (verify_mode != Packet.NO_Verify_NO_LENGTH) {
			System.arraycopy(param, 0, temp, 0, temp.length);
		}
		// Here 0xf0 is passed where the other commands pass the timeout.
		byte[] response = thePOS.SendData(packets, 0xf0, temp, verify_mode);
		// A reply shorter than 9 bytes is not parsed as a packet; its bytes become the returned
		// int. Every command below splits its replies the same way.
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 多包测试
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int multiplePackageTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// 240 bytes are sent, and the same count is expected back.
		final int RECV_LEN = 0xf0;
		byte[] packets = new byte[RECV_LEN];
		packets[0] = (byte) 0x4d;
		packets[1] = (byte) 0x00;
		packets[2] = (byte) 0xEC;
		packets[3] = (byte) 0xFF;
		// Fills indexes 4 to 239 with a counter starting at 1, so index 4 holds 1 and index 239
		// holds 236.
		for (int i = 4, m = 0; i < packets.length; i++) {
			m++;
			packets[i] = (byte) m;
		}
		// tmp is 236 bytes copied from index 3, so it covers indexes 3 to 238. Its CRC then
		// overwrites the last byte, replacing the counter value 236.
		byte[] tmp = new byte[packets.length - 4];
		System.arraycopy(packets, 3, tmp, 0, tmp.length);
		packets[packets.length - 1] = Packet.calCRC(tmp);
		// Sent raw, with no expected command and no verification.
		byte[] response = thePOS.SendData(packets, timeout, null, Packet.NO_Verify_NO_LENGTH);
		// Success is judged by reply length alone; the reply contents are not compared.
		if ((response != null) && (response.length == RECV_LEN)) {
			return 0x00;
		}
		return StatusCode.STATE_UNKNOWN;
	}

	/**
	 * 取消交易
	 */
	public int giveupTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] param = new byte[1];
		param[0] = (byte) 0xFF;
		// The second command byte differs for the headset channel; the trade and cancel commands
		// use the same pair of values.
		byte x_audio = (byte) 0x88;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x08;
		}
		// A single 0xFF parameter, with 0x08 as the timeout argument.
		byte[] packets = Packet.CompositionPacket(0x02, x_audio, 0x08, param,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 切换屏幕测试
	 */
	public int doSwitchScreenTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The screen, keyboard, swipe and IC card tests all build with CRC_Verify only, so no MAC
		// step applies, and all use 0x38 both in the packet and as the SendData timeout.
		byte[] packets = Packet.CompositionPacket(0x07, 0xFD, 0x38,
				null, Packet.CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x38, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 是否检测键盘有数据输入
	 */
	public int doKeyboardTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0xFE, 0x38,
				null, Packet.CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x38, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 打开磁道测试，有卡被刷返回数据
	 */
	public int doSwipeTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0xFF, 0x38,
				null, Packet.CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x38, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		// The reply is cached only on status 0, so getSwipeTest keeps returning the last
		// successful swipe.
		if (mSTATE == 0x00) {
			mSwipeTest = response;
		}
		return mSTATE;
	}

	/**
	 * 获得刷磁道时传回来的数据（16进制）
	 */
	public String getSwipeTest() {
		if (mSwipeTest == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// Byte 9 of the raw reply is the length of the data that follows. Data offsets given
			// to getSkipHEADEROPCODE line up with raw index 9 plus the offset, as the PBOC getters
			// show, so offset 1 starts just past that length byte.
			int mSwipeTestLength = util.byteArrayToInt(mSwipeTest[9]);
			return util
					.byteArray2Hex(Packet.getSkipHEADEROPCODE(mSwipeTest,
							1, mSwipeTestLength));
		} catch (Exception e) {
			// Any failure while slicing, such as a reply shorter than its length byte claims, is
			// reported as the hex of RECEIVE_NO_DATA.
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 开IC卡测试
	 */
	public int doICCardTest() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0xFC, 0x38,
				null, Packet.CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x38, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		// Cached only on success, for getICCardTest to slice the same way as the swipe test.
		if (mSTATE == 0x00) {
			mIcCardTest = response;
		}
		return mSTATE;
	}

	/**
	 * 获得IC卡测试时传回来的数据（16进制）
	 */
	public String getICCardTest() {
		if (mIcCardTest == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			int mIcCardTestLength = util.byteArrayToInt(mIcCardTest[9]);
			return util
					.byteArray2Hex(Packet.getSkipHEADEROPCODE(mIcCardTest,
							1, mIcCardTestLength));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 签到
	 * 
	 * @param cmdBytes
	 *            签到命令（16进制字符串）
	 * @return 主机返回的数据或者异常数据
	 */
	public int doSignIn(final String cmdBytes) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// Only null is rejected; the hex string is converted and sent without checks on its length
		// or content.
		if (cmdBytes == null) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] packets = Packet.CompositionPacket(0x0d, 0x0f, 8,
				util.HexStringToByteArray(cmdBytes), Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] { 0x0d, 0x0f }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 获取UID
	 */
	public int doGetUID() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}

		// The UID and both CPU version requests carry no payload.
		byte[] packets = Packet.CompositionPacket(0x0a, 0x00, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] { 0x0a, 0x00 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mUID = response;
		}
		return mSTATE;
	}

	/**
	 * 获得UID（16进制数据）
	 */
	public String getUID() {
		if (mUID == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// Returns the whole data field, from offset 0 over getDataFieldLength bytes.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mUID,
					0, Packet.getDataFieldLength(mUID)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获取CUP0的版本
	 */
	public int doGetCPU0Version() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x0a, 0x01, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mCPU0Version = response;
		}
		return mSTATE;
	}

	/**
	 * 获取CUP0版本（16进制）
	 */
	public String getCPU0Version() {
		if (mCPU0Version == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// Unlike the CPU1 getter, this one passes the hex through util.ASCIItoHex before
			// returning it.
			return util.ASCIItoHex(util.byteArray2Hex(Packet.getSkipHEADEROPCODE(
					mCPU0Version, 0, Packet
							.getDataFieldLength(mCPU0Version))));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获取CUP1的版本
	 */

	public int doGetCPU1Version() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}

		byte[] packets = Packet.CompositionPacket(0x0a, 0x02, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mCPU1Version = response;
		}
		return mSTATE;
	}

	/**
	 * 获得CPU1版本（16进制）
	 */
	public String getCPU1Version() {
		if (mCPU1Version == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			return util
					.byteArray2Hex(Packet.getSkipHEADEROPCODE(mCPU1Version,
							0, Packet.getDataFieldLength(mCPU1Version)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 显示余额
	 * 
	 * @param amountString
	 *            金额字符串
	 * @return 主机返回的数据或者异常数据
	 */
	public int doGetShowBalance(final String amountString) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// Accepts whole numbers, or numbers with one or two decimals: "12" and "12.5" pass, while
		// "12.", ".5" and "12.345" fail.
		if ((amountString == null) || amountString.trim().equals("")
				|| !amountString.matches("^[0-9]+(\\.[0-9]{1,2})?$")) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] paras = amountString.getBytes();
		// The ASCII text may be at most 12 bytes, so "123456789.12" is accepted and one more digit
		// is rejected.
		if (paras.length > 12) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] packets = Packet.CompositionPacket(0x02, 0x99, 8,
				paras, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 写入mackey
	 * 
	 * @param mackey
	 *            16进制的key值
	 * @param checkValue
	 *            16进制的mackey检验值
	 */
	public int doWriteKey(final String mackey, final String checkValue) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The key must be exactly 32 hex characters, which is 16 bytes.
		if ((mackey == null) || mackey.trim().equals("") || (mackey.length() != 32)) {
			return StatusCode.PARAM_FORMAT_ERROR;

		}
		if ((checkValue == null) || checkValue.trim().equals("")
				|| (checkValue.length() != 16)) {
			return StatusCode.PARAM_FORMAT_ERROR;

		}
		// Only the first 8 hex characters of the check value are sent, so the payload is 16 + 4 =
		// 20 bytes.
		String paras = mackey + checkValue.substring(0, 8);

		byte[] packets = Packet.CompositionPacket(0x88, 0x04, 8,
				util.HexStringToByteArray(paras), Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {
				(byte) 0x88, 0x04 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 设置刷卡器休眠时间
	 * 
	 * @param timer
	 *            休眠时间（16进制）
	 * @return 主机返回的数据或者异常数据
	 */
	public int setSleepTime(final String timer) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}

		// Exactly two or four hex digits are accepted.
		if ((timer == null) || timer.trim().equals("") || !timer.matches("^[0-9a-fA-F]{2}([0-9a-fA-F]{2})?$")) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] btimer = util.HexStringToByteArray(timer);
		byte[] param = new byte[2];
		// A single byte is padded to two with a leading zero: "3C" becomes {0x00, 0x3C}, and
		// "012C" becomes {0x01, 0x2C}.
		if (btimer.length == 1) {
			param[0] = 0x00;
			param[1] = btimer[0];
		} else {
			param[0] = btimer[0];
			param[1] = btimer[1];
		}
		byte[] packets = Packet.CompositionPacket(0x09, 0x11, 8,
				param, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {
				0x09, 0x11 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 加载并存储密钥文件
	 * 
	 * @param cmdBytes
	 *            密文数据
	 * @return 主机返回的数据或者异常数据
	 */
	public int doSecurityCommand(final byte[] cmdBytes) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The data must be a non-empty multiple of 256 bytes. It is sent in 128-byte chunks, so a
		// 512-byte input yields 4 chunks.
		if ((cmdBytes == null) || (cmdBytes.length == 0) || (cmdBytes.length % 256 != 0)) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		int paramslen = cmdBytes.length / 128;
		int index = 0;
		while (paramslen > index) {
			byte[] letter = new byte[130];
			// Each chunk is prefixed with a two-byte offset equal to its index times 8, so 4
			// chunks carry offsets 0, 8, 16 and 24.
			int offset = index * 8;
			// If IntToHex gives a single byte, it goes in the low position after a zero byte;
			// otherwise its first two bytes are used.
			if (util.IntToHex(offset).length > 1) {
				letter[0] = util.IntToHex(offset)[0];
				letter[1] = util.IntToHex(offset)[1];
			} else {
				letter[0] = 0x00;
				letter[1] = util.IntToHex(offset)[0];
			}
			// Copies the 128 bytes of this chunk into letter[2..129], right after the offset.
			System.arraycopy(cmdBytes, index * 128, letter, 2, 128);

			// The index advances before sending, but letter was already built from the old value.
			index++;
			byte[] packets = Packet.CompositionPacket(0x0d, 0x00, 8,
					letter, Packet.MAC_CRC_Verify);
			if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
				return util.byteArrayToInt(packets);
			}
			byte[] response = thePOS.SendData(packets, timeout,
					new byte[] { 0x0d, 0x00 }, Packet.CRC_Verify, false, true);
			if (response.length < 9) {
				return util.byteArrayToInt(response);
			}
			int mSTATE = Packet.getPacketStatus(response);
			// The first non-zero status aborts the whole sequence, so later chunks and both
			// follow-up commands are never sent.
			if (mSTATE != 0x00) {
				return mSTATE;
			}

		}
		// After the last chunk, a payload-less command must succeed before the final one, which
		// uses 0x20 as timeout and whose status is returned.
		byte[] packets2 = Packet.CompositionPacket(0x0d, 0x03, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets2, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets2);
		}
		byte[] response2 = thePOS.SendData(packets2, timeout, new byte[] {}, Packet.CRC_Verify, false, true);
		if (response2.length < 9) {
			return util.byteArrayToInt(response2);
		}
		int mSTATE1 = Packet.getPacketStatus(response2);
		if (mSTATE1 != 0x00) {
			return mSTATE1;
		}

		byte[] packets3 = Packet.CompositionPacket(0x0d, 0x01, 0x20, null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets3, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets3);
		}
		byte[] response3 = thePOS.SendData(packets3, 0x20, new byte[] {},
				Packet.CRC_Verify);
		if (response3.length < 9) {
			return util.byteArrayToInt(response3);
		}
		return Packet.getPacketStatus(response3);
	}

	/**
	 * 获取命令密钥状态
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int doSecurityCommandStatus() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The same command doSecurityCommand sends after its chunks, issued here on its own.
		byte[] packets = Packet.CompositionPacket(0x0d, 0x03, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 发起交易
	 * 
	 * @param amountString
	 *            a string representing the amount of the transaction.
	 * @param type
	 *            the type of transaction.
	 * @param randomString
	 *            a three-digit string.
	 * @param extraString
	 *            other information used extra.
	 * @param timeout
	 *            the number of seconds after which the trade is terminated.
	 * @return 主机返回的数据或者异常数据
	 * 
	 */
	public int doTradeUnit(final String amountString, final int type,
			final String randomString, final String extraString, int timeout) {
		// Only delegates, with the same arguments, to doTrade.
		return doTrade(amountString, type, randomString, extraString, timeout);
	}

	@SuppressLint("SimpleDateFormat")
	public int doTrade(final String amountString, final int type,
			final String randomString, final String extraString, int timeout) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// A null or blank amount leaves money empty, so a zero-length amount field is sent.
		byte[] money = new byte[0];
		if ((amountString != null) && !amountString.trim().equals("")) {
			// Strips leading zeros but keeps one digit: "000120" becomes "120", and "000" becomes
			// "0".
			String amounts = amountString.replaceAll("^0*([0-9])",
					"$1");
			// An all-zero amount is rejected.
			if (amounts.equals("0")) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
			// Only plain digits pass, so "12.50" is rejected; amounts are always given as whole
			// digit strings.
			if (!amounts.matches("^[0-9]+$")) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
			// Inserts a decimal point before the last two digits: "5" becomes "0.05", "12" becomes
			// "0.12", and "1234" becomes "12.34".
			if (!isTradeCent) {
				if ((amounts != null) && (amounts.length() == 1)) {
					amounts = "0.0" + amounts;
				} else if ((amounts != null) && (amounts.length() == 2)) {
					amounts = "0." + amounts;
				} else if ((amounts != null) && (amounts.length() > 2)) {
					amounts = amounts.substring(0, amounts.length() - 2) + "."
							+ amounts.substring(amounts.length() - 2, amounts.length());
				}
			}
			money = amounts.trim().getBytes();
			// At most 12 bytes, so "1234567890.12" (13 bytes) is rejected.
			if (money.length > 12) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
		}
		byte[] random = new byte[0];
		// The random field is sent only when the option is on and the trimmed string is exactly
		// three digits; otherwise it is left empty, and no error is reported.
		if (isRandom && (randomString != null)
				&& randomString.trim().matches("^[0-9]{3}$")) {
			random = randomString.trim().getBytes();
		}
		byte[] extra = new byte[0];
		if ((extraString != null) && !extraString.trim().equals("")
				&& (extraString.length() > 0)) {
			if (ExtraEncoding.toString().equals(BCD)) {
				extra = util.HexStringToByteArray(extraString.trim());
			} else if (ExtraEncoding.toString().equals(ASCII)) {
				extra = extraString.trim().getBytes();
			} else {
				extra = extraString.trim().getBytes();
			}
		}
		int randomlen = random.length;
		int moneylen = money.length;
		int extralen = extra.length;
		// The payload is laid out as type, random length, random, amount length, amount, extra
		// length and extra. With random "123", amount "100" and no extra, this gives 1+1+3+1+3+1+0
		// = 10 bytes.
		int lenth = 1 + 1 + randomlen + 1 + moneylen + 1 + extralen;
		// Type 1 appends one length byte and six time bytes, turning the 10-byte example into 17.
		if (type == 0x01) {
			lenth = lenth + 1 + 6;
		}
		byte[] sum = new byte[lenth];
		sum[0] = (byte) type;
		sum[1] = (byte) randomlen;
		System.arraycopy(random, 0, sum, 2, randomlen);
		sum[2 + randomlen] = (byte) moneylen;
		System.arraycopy(money, 0, sum, 3 + randomlen, moneylen);
		sum[3 + randomlen + moneylen] = (byte) extralen;
		System
				.arraycopy(extra, 0, sum, 4 + randomlen + moneylen, extralen);
		if (type == 0x01) {
			// The twelve formatted digits are read as hex pairs, so each two decimal digits land
			// in one byte, for example "12" becomes 0x12.
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
			// The byte seven from the end holds the length 6, and the final six bytes hold the
			// time.
			sum[sum.length - 1 - 6] = 0x06;
			System
					.arraycopy(util.HexStringToByteArray(formatter
							.format(new Date())), 0, sum, sum.length - 6, 6);
		}
		byte x_audio = (byte) 0x88;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x08;
		}
		// Stored even if composition fails below; waitUser uses these two bytes to wait for the
		// trade's second reply.
		waitCommand = new byte[] { 0x02, x_audio };
		byte[] packets = Packet.CompositionPacket(0x02, x_audio, timeout, sum,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		// On non-headset channels the expected reply command ends in 0x00 rather than the
		// request's byte; in headset mode both bytes match.
		x_audio = (byte) 0x00;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x08;
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] { 0x02,
				x_audio }, Packet.CRC_Verify, false, true);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		// In headset mode, this reply is stored as trade data and reused by waitUser. On other
		// channels it goes to mTerminalInfo, so the terminal id getters work after a trade, and
		// the card data arrives later through waitUser.
		if (mSTATE == 0x00) {
			if (pos_mode == XAUDIOHMODE) {
				thePOS.Stop();// 耳机头设备的 点击发送和等待发送是不同的2条指令
				mTradeInfo = response;
				return 0x00;
			}
			mTerminalInfo = response;
		}
		return mSTATE;

	}

	/**
	 * 再次发起交易
	 * 
	 * @param amountString
	 *            a string representing the amount of the transaction.
	 * @param type
	 *            the type of transaction.
	 * @param randomString
	 *            a three-digit string.
	 * @param extraString
	 *            other information used extra.
	 * @param timeout
	 *            the number of seconds after which the trade is terminated.
	 * @return 主机返回的数据或者异常数据
	 * 
	 */
	public int doAgainTradeUnit(final String amountString, final int type,
			final String randomString, final String extraString, int timeout) {
		return doAgainTrade(amountString, type, randomString, extraString,
				timeout);
	}

	/**
	 * Identical to doTrade except for the second command byte chosen below.
	 */
	@SuppressLint("SimpleDateFormat")
	public int doAgainTrade(final String amountString, final int type,
			final String randomString, final String extraString, int timeout) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] money = new byte[0];
		if ((amountString != null) && !amountString.trim().equals("")) {
			String amounts = amountString.replaceAll("^0*([0-9])",
					"$1");
			if (amounts.equals("0")) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
			if (!amounts.matches("^[0-9]+$")) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
			if (!isTradeCent) {
				if ((amounts != null) && (amounts.length() == 1)) {
					amounts = "0.0" + amounts;
				} else if ((amounts != null) && (amounts.length() == 2)) {
					amounts = "0." + amounts;
				} else if ((amounts != null) && (amounts.length() > 2)) {
					amounts = amounts.substring(0, amounts.length() - 2) + "."
							+ amounts.substring(amounts.length() - 2, amounts.length());
				}
			}
			money = amounts.trim().getBytes();
			if (money.length > 12) {
				return StatusCode.PARAM_FORMAT_ERROR;
			}
		}
		byte[] random = new byte[0];
		if (isRandom && (randomString != null)
				&& randomString.trim().matches("^[0-9]{3}$")) {
			random = randomString.trim().getBytes();
		}
		byte[] extra = new byte[0];
		if ((extraString != null) && !extraString.trim().equals("")
				&& (extraString.length() > 0)) {
			if (ExtraEncoding.toString().equals(BCD)) {
				extra = util.HexStringToByteArray(extraString.trim());
			} else if (ExtraEncoding.toString().equals(ASCII)) {
				extra = extraString.trim().getBytes();
			} else {
				extra = extraString.trim().getBytes();
			}
		}
		int randomlen = random.length;
		int moneylen = money.length;
		int extralen = extra.length;
		int lenth = 1 + 1 + randomlen + 1 + moneylen + 1 + extralen;
		if (type == 0x01) {
			lenth = lenth + 1 + 6;
		}
		byte[] sum = new byte[lenth];
		sum[0] = (byte) type;
		sum[1] = (byte) randomlen;
		System.arraycopy(random, 0, sum, 2, randomlen);
		sum[2 + randomlen] = (byte) moneylen;
		System.arraycopy(money, 0, sum, 3 + randomlen, moneylen);
		sum[3 + randomlen + moneylen] = (byte) extralen;
		System
				.arraycopy(extra, 0, sum, 4 + randomlen + moneylen, extralen);

		if (type == 0x01) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
			sum[sum.length - 1 - 6] = 0x06;
			System
					.arraycopy(util.HexStringToByteArray(formatter
							.format(new Date())), 0, sum, sum.length - 6, 6);
		}
		// These values differ from doTrade's, and the headset channel again gets its own value;
		// the expected reply byte follows the same rule as in doTrade.
		byte x_audio = (byte) 0x89;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x09;
		}
		waitCommand = new byte[] { 0x02, x_audio };
		byte[] packets = Packet.CompositionPacket(0x02, x_audio, timeout,
				sum, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		x_audio = (byte) 0x00;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x09;
		}

		byte[] response = thePOS.SendData(packets, timeout, new byte[] { 0x02,
				x_audio }, Packet.CRC_Verify, false, true);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			if (pos_mode == XAUDIOHMODE) {
				thePOS.Stop();// 耳机头设备的 点击发送和等待发送是不同的2条指令
				mTradeInfo = response;
				return 0x00;
			}
			mTerminalInfo = response;
		}
		return mSTATE;

	}

	/**
	 * 等待用户刷卡
	 * 
	 * @param timeout
	 *            the number of seconds for card swipe timeout;
	 * @return 主机返回的数据或者异常数据
	 */
	public int waitUser(int timeout) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] response = null;
		// In headset mode nothing is sent; the reply doTrade already stored is reused, and it is
		// null if no trade succeeded.
		if (pos_mode == XAUDIOHMODE) {
			response = mTradeInfo;
		} else {
			// A null packet goes out with waitCommand as the expected reply command, which must
			// have been set by doTrade or doAgainTrade beforehand.
			response = thePOS.SendData(null, timeout, waitCommand, Packet.CRC_Verify);
		}
		// A missing reply, such as a headset call with no stored trade, reports RECEIVE_NO_DATA.
		if (response == null) {
			return StatusCode.RECEIVE_NO_DATA;
		}
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			// On success this replaces mTradeInfo, which the getTradeResult and PBOC getters then
			// read.
			mTradeInfo = response;
		}
		return mSTATE;
	}

	/**
	 * 取消交易
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int giveup() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] param = new byte[1];
		param[0] = (byte) 0xFF;
		byte x_audio = (byte) 0x88;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x08;
		}
		// Builds the same packet as giveupTest, but sends it with write and returns that result
		// without parsing a reply status.
		byte[] packets = Packet.CompositionPacket(0x02, x_audio, 0x08, param,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		String msg = util.byteArray2Hex(packets);
		Lw.WriteLog(mContext, "写入的数据："+msg);
		L.e(""+msg);
		return thePOS.write(packets, Packet.CRC_Verify, timeout, true);
	}

	/**
	 * 获取刷卡之后的卡号和IC卡数据(16进制)
	 */
	public String getTradeResultCardInfo() {
		if (mTradeInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// The trade data starts with a card-info length byte, then the card info, the PIN
			// block of Pwdlength bytes, the 44 field and the 55 field.
			int cardInfoLength = util.byteArrayToInt(mTradeInfo[9]);
			// Returns the length byte plus the card info: with a length of 20, that is 21 bytes,
			// or 42 hex characters.
			return util
					.byteArray2Hex(Packet.getSkipHEADEROPCODE(mTradeInfo,
							0, cardInfoLength + 1));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获得卡的密码 (16进制)
	 */
	public String getTradeResultCardPwd() {
		if (mTradeInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			int cardInfoLength = util.byteArrayToInt(mTradeInfo[9]);
			// The PIN block starts right after the card info: with a length of 20 and Pwdlength
			// 12, it is read from offset 21 for 12 bytes.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mTradeInfo,
					1 + cardInfoLength, Pwdlength));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获取MAC
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public String getTradeResultMacString() {
		if (mTradeInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			int length = mTradeInfo.length;
			// The MAC is located from the end. For a 100-byte reply, macStart is 78, which covers
			// raw indexes 87 to 94 and leaves the final 5 bytes after it.
			int macStart = length - 9 - 5 - 8;
			byte[] mac = Packet.getSkipHEADEROPCODE(mTradeInfo, macStart, 8);

			return util.byteArray2Hex(mac);
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获得44域数据
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public String getPBOCTradeMessage() {
		if (mTradeInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			int cardInfoLength = util.byteArrayToInt(mTradeInfo[9]);

			// With a card length of 20 and Pwdlength 12, the 44 length byte sits at offset 33 (raw
			// index 42), and its data starts at offset 34.
			int PBOCStart = 1 + cardInfoLength + Pwdlength;
			int length = util.byteArrayToInt(mTradeInfo[9
					+ PBOCStart]);
			byte[] PBOC = null;
			// A zero length leaves PBOC null, and that null is passed to byteArray2Hex.
			if (length > 0) {
				PBOC = Packet.getSkipHEADEROPCODE(mTradeInfo,
						PBOCStart + 1, length);
			}
			return util.byteArray2Hex(PBOC);
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}

	}

	/**
	 * 获得55域数据, IC卡数据
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public String getPBOCTradeNo55() {
		if (mTradeInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			int cardInfoLength = util.byteArrayToInt(mTradeInfo[9]);
			// Skips the 44 length byte and its data: with 20, 12 and a 44 length of 5, the 55
			// length sits at offset 39 (raw index 48) and its data starts at offset 40.
			int PBOCNo55Start = 1 + cardInfoLength
					+ Pwdlength
					+ 1
					+ util
							.byteArrayToInt(mTradeInfo[9
									+ cardInfoLength + 1 + Pwdlength]);
			int length = util
					.byteArrayToInt(mTradeInfo[9
							+ PBOCNo55Start]);
			byte[] PBOCNo55 = null;
			if (length > 0) {
				PBOCNo55 = Packet.getSkipHEADEROPCODE(mTradeInfo,
						PBOCNo55Start + 1, length);
			}
			return util.byteArray2Hex(PBOCNo55);
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}

	}

	// ===========================银联手持刷卡器独立命令
	// 对银联手持有效==============================================//

	/**
	 * 获取冲正的信息
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int doBankIcCardReversalInfo() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0x00, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] { 0x07, 0x00 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mReversalInfo = response;
		}
		return mSTATE;
	}

	/**
	 * 获得冲正信息（16进制）
	 */
	public String getBankIcCardReversalInfo() {
		if (mReversalInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// The first data byte gives the length, and that many bytes are returned starting at
			// offset 1.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mReversalInfo,
					1, Packet
							.getPacketData(mReversalInfo,
									0)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 是否需要冲正
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int dorw_BankIcCardReversalFlag(boolean rw_flag) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] flag = new byte[1];
		// The mapping is inverted: true sends 0x00, and false sends 0x01.
		if (rw_flag) {
			flag[0] = 0x00;
		} else {
			flag[0] = 0x01;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0x01, 8,
				flag, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}

		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mReversalFlag = response;
		}
		return mSTATE;

	}

	/**
	 * 冲正的标志（16进制）
	 */
	public String getrw_BankIcCardReversalFlag() {
		if (mReversalFlag == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// Returns the whole data field of the stored reply.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(
					mReversalFlag,
					0,
					Packet.getDataFieldLength(mReversalFlag)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * IC卡的PIN和55域
	 * 
	 * @param Amount
	 *            不接触确定的金额
	 * @param Transdate
	 *            交易的日期(6位， 16进制)
	 * @param TransTime
	 *            交易的时间(6位， 16进制)
	 * @return 主机返回的数据或者异常数据
	 */
	public int doIcCardDataPwd(final String Amount, final String Transdate,
			final String TransTime) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// Accepts "12", "12.", "12.3", "12.34", ".5" and ".55"; the date and time must each be
		// exactly six digits.
		if ((Amount == null) || Amount.trim().equals("")
				|| !Amount.trim().matches("^([0-9]+(\\.[0-9]{0,2})?|\\.[0-9]{1,2})$")) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		if ((Transdate == null) || Transdate.trim().equals("")
				|| !Transdate.trim().matches("^[0-9]{6}$")) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		if ((TransTime == null) || TransTime.trim().equals("")
				|| !TransTime.trim().matches("^[0-9]{6}$")) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		String Amounts = Amount.trim();
		// A leading point gets a zero in front: ".5" becomes "0.5".
		if (Amounts.lastIndexOf(".") == 0) {
			Amounts = "0" + Amounts;
		}
		// Normalises to two decimals before the point is removed: "12." becomes "12.00", and
		// "12.3" becomes "12.30". A value with no point just gets "00" appended, so "12" becomes
		// "1200".
		if ((Amounts.lastIndexOf(".") == -1)
				|| (Amounts.lastIndexOf(".") == (Amounts.length() - 1))) {
			Amounts = Amounts + "00";
		} else if (Amounts.lastIndexOf(".") == (Amounts.length() - 2)) {
			Amounts = Amounts + "0";
		}
		// Removes the point and any leading zeros: "0.50" becomes "050", then "50".
		byte[] money = Amounts.replace(".", "")
				.replaceAll("^0*([0-9])", "$1").getBytes();

		// The six digits are read as hex pairs, giving three bytes each for the date and the time.
		byte[] date = util.HexStringToByteArray(Transdate.trim());

		byte[] time = util.HexStringToByteArray(TransTime.trim());

		int moneylen = money.length;
		int datelen = date.length;
		int timelen = time.length;

		// The layout is amount length, amount, combined date and time length, date and time. For
		// "12.34" the amount is "1234", giving 1+4+1+3+3 = 12 bytes.
		int lenth = 1 + moneylen + 1 + datelen + timelen;
		byte[] sum = new byte[lenth];

		sum[0] = (byte) moneylen;
		System.arraycopy(money, 0, sum, 1, moneylen);
		sum[1 + moneylen] = (byte) (datelen + timelen);
		System.arraycopy(date, 0, sum, 1 + moneylen + 1, datelen);
		System.arraycopy(time, 0, sum, 1 + moneylen + 1 + datelen,
				timelen);
		byte[] packets = Packet.CompositionPacket(0x07, 0x02,
				8, sum, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		// The reply wait uses 0x50, while the packet itself was built with 8.
		byte[] response = thePOS.SendData(packets, 0x50, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mIcCardDataPwd = response;
		}
		return mSTATE;
	}

	/**
	 * 获取55域（16进制）
	 */
	public String getIcCardDataPwd55() {
		if (mIcCardDataPwd == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// The reply holds the 55 data behind a length byte at offset 0, followed by a PIN
			// length byte and the PIN.
			return util
					.byteArray2Hex(Packet.getSkipHEADEROPCODE(mIcCardDataPwd,
							1, Packet
									.getPacketData(mIcCardDataPwd,
											0)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获取PIN码(16进制)
	 */
	public String getIcCardDataPwdPin() {
		if (mIcCardDataPwd == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// With a 55 length n of 100, the PIN length sits at offset 101 and the PIN itself
			// starts at offset 102.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(
					mIcCardDataPwd,
					Packet.getPacketData(mIcCardDataPwd,
									0) + 2, Packet
							.getPacketData(mIcCardDataPwd, Packet.getPacketData(mIcCardDataPwd,
											0) + 1)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 校验IC卡脚本执行结果 (情景： 在线交易，主机对IC卡的校验情况，如果正确，执行脚本，IC卡会回数据)
	 * 
	 * @param script
	 *            执行的脚本命令
	 * @return 主机返回的数据或者异常数据
	 */
	public int doBankIcCardScript(final String script) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The script must be a non-empty hex string of even length, so that it converts to whole
		// bytes.
		if ((script == null) || script.trim().equals("") || (script.length() % 2) != 0) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0x03, 8,
				util.HexStringToByteArray(script), Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mIcCardScript = response;
		}
		return mSTATE;
	}

	/**
	 * 获取IC卡脚本（16进制）
	 */
	public String getBankIcCardScript() {
		if (mIcCardScript == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// Same length-prefixed layout: length at offset 0, data from offset 1.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mIcCardScript,
					1, Packet
							.getPacketData(mIcCardScript,
									0)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * IC卡的余额查询
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int doBankIcCardBalance() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0x04, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}

		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mIcCardBalance = response;
		}
		return mSTATE;
	}
	
	/**
	 * 获得IC卡的余额（16进制）
	 */
	public String getBankIcCardBalance() {
		if (mIcCardBalance == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mIcCardBalance,
					1, Packet
							.getPacketData(mIcCardBalance,
									0)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获取IC卡的账号
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int doIcCardNum() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		byte[] packets = Packet.CompositionPacket(0x07, 0x05, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}

		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] {}, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mIcCardNum = response;
		}
		return mSTATE;
	}

	/**
	 * 获得IC卡的账号(16进制)
	 */
	public String getIcCardNum() {
		if (mIcCardNum == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			// This one reads its length at data offset 2 and its data from offset 3, while
			// getIcCardNumNo55 reads its length at offset 0 and its data from offset 1.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(
					mIcCardNum,
					3,
					Packet.getPacketData(mIcCardNum,
							2)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}
	
	/**
	 * 获得IC卡的账号的密文(16进制)
	 */
	public String getIcCardNumNo55() {
		if (mIcCardNum == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(
					mIcCardNum,
					1,
					Packet.getPacketData(mIcCardNum,
							0)));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	// ========================================================================================//

	/**
	 * 设置DES密钥
	 */
	public boolean setDesKey(final byte[] key) {
		if (thePOS == null) {
			return false;
		}
		// A channel must exist, but the key is handed to Packet rather than to the channel.
		return Packet.setDesKey(key);
	}

	/**
	 * Creates the Handler on the calling thread's Looper; the constructor calls this only when
	 * Looper.myLooper() is non-null.
	 */
	@SuppressLint("HandlerLeak")
	private void MainThreadLooper() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				dispatchEvent(msg);
			}
		};
	}

	/**
	 * Prepares a Looper on its own thread, publishes the handler, then loops until Destroy quits
	 * it, so in this case dispatchEvent and the listener callbacks run on this thread.
	 */
	@SuppressLint("HandlerLeak")
	private class SubThreadLooper extends Thread {
		public void run() {
			Looper.prepare();
			// Assigning the volatile handler is what releases the spin loop in the constructor.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					dispatchEvent(msg);
				}
			};
			Looper.loop();
		}
	}

	/**
	 * 初始化事件对象，调用POS的回调事件进程处理函数
	 */
	private Event mEvents = new Event() {
		// Channels call this from their own threads. Each event becomes a Message queued to the
		// handler, so dispatchEvent sees events one at a time and in send order, and the lock
		// keeps posting calls from overlapping.
		public void setEvent ( int what, Object obj ) {
			synchronized ( eventLock ) {
				Message message = Message.obtain ();
				message.what = what;
				message.obj = obj;
				handler.sendMessage ( message );
			}
		}
	};


	/**
	 * 对处理回调处理
	 * @param msg
	 */
	private void dispatchEvent(Message msg) {
		// Events are dropped when no listener is set. Data, send, and timing events are forwarded
		// only while debug mode is on; status, plug and Bluetooth events always go through.
		try {
			if (mStatusListener != null) {
				switch ( msg.what ) {
					case POS.POSReceiveData:
						if (isDebugModes) {
							mStatusListener.onReceiveData( (String) msg.obj);
						}
						break;

					case POS.POSSendData:
						if (isDebugModes) {
							mStatusListener.onSendData((String) msg.obj );
						}
						break;

					case POS.POSStatus:
						mStatusListener.onStatus(( Integer ) msg.obj);
						break;

					case POS.POSCommimeConsuming:
						if (isDebugModes) {
							mStatusListener.onCommTimeConsuming( (Long) msg.obj);
						}
						break;

					case POS.POSPlug:
						mStatusListener.onPlug( (Boolean) msg.obj);
						break;

					case POS.POSConnimeConsuming:
						if (isDebugModes) {
							mStatusListener.onConnTimeConsuming( (Long) msg. obj );
						}
						break;

					case POS.LocalBTNameChanged:
						mStatusListener.LocalBTNameChanged( (String) msg. obj);
						break;

					case POS.RemoteBTDevice:
						mStatusListener.RemoteBTDevice((DeviceBean) msg.obj);
						break;

					// Any unlisted event code is treated as a status, so its obj must be an
					// Integer.
					default:
						mStatusListener.onStatus((Integer) msg.obj);
						break;
				}
			}
		} catch (Exception e) {
			L.e("回调发生异常，这种情况只有Event被置空或者obj向下转型错误");
			e.printStackTrace();
		}
	}


	/**
	 * Reads /assets/QPOS3_0_config.xml from the class path and turns each corporation element into
	 * a Configuration, then activates the first one. If the file is missing or yields no entries,
	 * the exception is swallowed and the field defaults stay in force.
	 */
	private void AnalysisFile() {
		InputStream inputStream = null;
		try {
			inputStream = getClass().getResourceAsStream("/assets/QPOS3_0_config.xml");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace-aware parsing lets getAttributeValue(null, name) match the unprefixed
			// attributes.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(inputStream, "UTF-8");
			int event = xpp.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A missing or non-numeric length attribute makes Integer.valueOf throw,
						// and this catch skips just that element. A missing boolean attribute
						// simply reads as false.
						try {
							String tem = xpp.getName();
							if ("corporation".equals(tem)) {
								String tempschema = xpp.getAttributeValue(null, "schema");
								String tempTidlength = xpp.getAttributeValue(null, "Tidlength");
								String tempisRandom = xpp.getAttributeValue(null, "isRandom");
								String tempisTradeCent = xpp.getAttributeValue(null, "isTradeCent");
								String tempExtraEncoding = xpp.getAttributeValue(null, "ExtraEncoding");
								String tempPwdlength = xpp.getAttributeValue(null, "Pwdlength");

								if ((tempschema != null) && (tempschema.trim().length() > 0)) {
									mArrConfiguration.add(new Configuration(tempschema, Integer
											.valueOf(tempTidlength), Boolean
											.valueOf(tempisRandom), Boolean
											.valueOf(tempisTradeCent), tempExtraEncoding, Integer
											.valueOf(tempPwdlength)));
								}
							}

						} catch (Exception e) {
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				event = xpp.next();
			}
			// Activates the first entry; with an empty list, get(0) throws and the outer catch
			// swallows it.
			setCorporationSchema(mArrConfiguration.get(0).getSchema());
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * 获得所有公司
	 */
	public ArrayList<String> getCorporationList() {
		// Schemas come back in file order, duplicates included.
		ArrayList<String> tmpArr = new ArrayList<String>();
		int num = mArrConfiguration.size();
		for (int i = 0; i < num; i++) {
			tmpArr.add(mArrConfiguration.get(i).getSchema());
		}
		return tmpArr;
	}

	/**
	 * 设置公司XML的节点
	 * 
	 * @param schema
	 *            公司XML的节点
	 */
	public boolean setCorporationSchema(String schema) {
		// The name is trimmed and the first exact match wins; on a match, all its values are
		// copied into the live fields. A blank or unknown name returns false and leaves the
		// current settings as they were.
		if ((schema != null) && (schema.trim().length() > 0)) {
			int num = mArrConfiguration.size();
			schema = schema.trim();
			for (int i = 0; i < num; i++) {
				if (mArrConfiguration.get(i).getSchema().equals(schema)) {
					mSchema.setLength(0);
					mSchema.append(mArrConfiguration.get(i).getSchema());
					Tidlength = mArrConfiguration.get(i).getTidlength();
					isRandom = mArrConfiguration.get(i).isRandom();
					isTradeCent = mArrConfiguration.get(i).isTradeCent();
					Pwdlength = mArrConfiguration.get(i).getPwdlength();
					ExtraEncoding.setLength(0);
					ExtraEncoding.append(mArrConfiguration.get(i).getExtraEncoding());
					System.out.println(mSchema.toString() + ":" + Tidlength
							+ ":" + isRandom + ":" + isTradeCent + ":" + ExtraEncoding.toString() + ":"
							+ Pwdlength);
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 获得有效的公司
	 */
	public String getCorporationSchema() {
		return mSchema.toString();
	}

	// ==========================银联满9针打印==============================
	/**
	 * 更换密钥 (银联授权码)
	 * 
	 * @param transferKey
	 *            密钥（16进制）
	 * @return 主机返回的数据或者异常数据
	 */
	public int doTransferKey(final String transferKey) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// Exactly 32 hex characters, which is 16 bytes, are required.
		if ((transferKey == null) || transferKey.equals("")
				|| transferKey.length() != 32) {
			return StatusCode.PARAM_FORMAT_ERROR;// 长度错误
		}

		byte[] param = util.HexStringToByteArray(transferKey);
		byte[] packets = Packet.CompositionPacket(0x88, 0x09,
				8, param, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {
				(byte) 0x88, 0x09 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	/**
	 * 获得卡号 (银联９针打印 刷卡)
	 */
	public int doGetCardNum() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// A fixed payload laid out like doTrade's: one type byte, a random length of 3 with three
		// ASCII digits, then zero-length amount and extra fields.
		byte[] param = { (byte) 0xf0, 0x03, (byte) '1', (byte) '2',
				(byte) '3', 0x00, 0x00 };
		byte x_audio = (byte) 0x88;
		if (pos_mode == XAUDIOHMODE) {
			x_audio = (byte) 0x08;
		}
		byte[] packets = Packet.CompositionPacket(0x02, x_audio,
				0x3c, param, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		System.out.println(util.byteArray2Hex(packets));
		byte[] response = thePOS.SendData(packets, 0x3c,
				new byte[] { 0x02, x_audio }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mCardInfo = response;
		}
		return mSTATE;
	}

	/**
	 * 获得卡号
	 * 
	 * @return 卡号（16进制）
	 */
	public String getCardNum() {
		if (mCardInfo == null) {
			return null;
		}
		// Unlike the offset-based getters, this reads the length at raw index 9 and the data from
		// raw index 10. It returns null when nothing is cached.
		int cardNumLen = Packet.getDateLength(mCardInfo,
				9, 1);
		return util.ASCIItoHex(util.byteArray2Hex(Packet.getData(mCardInfo,
				10, cardNumLen)));
	}

	/**
	 * 获得终端的信息
	 * 
	 * @return 主机返回的数据或者异常数据
	 */
	public int doGetTerminalID() {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}

		byte[] packets = Packet.CompositionPacket(0x02, 0x00, 8,
				null, Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout,
				new byte[] { 0x02, 0x00 }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mTerminalInfo = response;
		}
		return mSTATE;
	}

	/**
	 * 获得终端号
	 */
	public String getTerminalIDTid() {
		try {
			if (mTerminalInfo == null) {
				return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
			}
			// Reads Tidlength bytes after the 8-byte product id, then drops the first 4 hex
			// characters. With Tidlength 10, that is 20 hex characters trimmed to 16.
			String terminalId = util.byteArray2Hex(Packet
					.getSkipHEADEROPCODE(mTerminalInfo, Pidlength,
							Tidlength));
			return terminalId.substring(4);
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 获得产品号
	 * 
	 * @return 产品号（16进制）
	 */
	public String getTerminalIDPid() {
		try {
			if (mTerminalInfo == null) {
				return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
			}
			// Returns the first 8 data bytes as 16 hex characters.
			return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mTerminalInfo, 0,
					Pidlength));
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	/**
	 * 更改密钥
	 * 
	 * @param tdk
	 *            更新的密钥（16进制）
	 * @param pin
	 *            更新pinkey（16进制）
	 * @param mac
	 *            更新mackey(16进制)
	 * @return 主机返回的数据或者异常数据
	 */
	public int changeKey(final String tdk, final String pin, final String mac) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// The three hex strings are joined and sent unchecked, with 0x3c as timeout.
		byte[] param = util.HexStringToByteArray(tdk + pin + mac);
		byte[] packets = Packet.CompositionPacket(0x0d, 0x0f, 0x3c, param,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x3c, new byte[] { 0x0d, 0x0f },
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	@SuppressLint("SimpleDateFormat")
	public int doTrade(final String amount) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		StringBuilder params = new StringBuilder();
		// The length is written as "0" plus its hex form, so "1000" gives "04".
		String amountLenStr = "0" + Integer.toHexString(amount.length());// 金额的长度，固定2位
		String amountAscii = util.StringToAscii(amount);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		String nowdate = dateFormat.format(new Date());
		// The hex payload is "02", the amount length, the amount, "06", the twelve timestamp
		// digits, then "0102".
		params.append("02").append(amountLenStr).append(amountAscii).append(
				"06").append(nowdate).append("0102");
		byte[] param = util.HexStringToByteArray(params.toString());
		byte[] packets = Packet.CompositionPacket(0x02, 0x08, 0x3c, param,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, 0x3c, new byte[] { 0x02, 0x08 },
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {
			mCardInfo = response;
			// The first data byte of the reply sets pinLength, which all the card-data getters
			// below use as an offset.
			pinLength = Packet.getSkipHEADEROPCODEDateLength(mCardInfo, 0, 1);
		}
		return mSTATE;
	}

	public String getPinCipher() {
		if (mCardInfo == null) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
		try {
			if (pinLength == 0) {
				return null;
			}
			// The PIN cipher occupies offsets 1 to pinLength, right after its length byte.
			byte[] pin = Packet.getSkipHEADEROPCODE(mCardInfo, 1, pinLength);
			return util.byteArray2Hex(pin);
		} catch (Exception e) {
			return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
		}
	}

	public String[] getCardEncTrackData() {
		if (mCardInfo == null) {
			return null;
		}
		// After the PIN comes a track-2 length byte. Zero there marks the IC layout read by
		// getIcCardData55 and the IC getters, so this method returns null.
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		if (encTrack2Len == 0) {
			return null;
		}
		String[] data = new String[2];
		byte[] encTrack2 = Packet.getSkipHEADEROPCODE(mCardInfo, 1 + pinLength + 1,
				encTrack2Len);
		// Track 3 follows track 2, with its own one-byte length.
		int encTrack3Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength + 1 + encTrack2Len, 1);
		byte[] encTrack3 = Packet.getSkipHEADEROPCODE(mCardInfo, 1 + pinLength + 1
				+ encTrack2Len + 1, encTrack3Len);

		String encTrack2Str = util.byteArray2Hex(encTrack2);
		String encTrack3Str = util.byteArray2Hex(encTrack3);

		// Drops a single trailing hex "0" from each track: "ABC0" becomes "ABC".
		if (!TextUtils.isEmpty(encTrack2Str) && encTrack2Str.endsWith("0")) {
			encTrack2Str = encTrack2Str.substring(0, encTrack2Str.length() - 1)
					+ "";
		}
		if (!TextUtils.isEmpty(encTrack3Str) && encTrack3Str.endsWith("0")) {
			encTrack3Str = encTrack3Str.substring(0, encTrack3Str.length() - 1)
					+ "";
		}

		data[0] = encTrack2Str;
		data[1] = encTrack3Str;

		return data;
	}

	public String getIcCardData55() {
		if (mCardInfo == null) {
			return null;
		}
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		if (encTrack2Len == 0) {
			// In the IC layout, a two-byte 55 length sits two bytes after the track-2 length. With
			// pinLength 8, the track-2 length is at 9, the 55 length at 11 and 12, and the data
			// starts at 13.
			int data55Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
					1 + pinLength + 2, 2);
			byte[] data55 = Packet.getSkipHEADEROPCODE(mCardInfo, 1 + pinLength + 2
					+ 2, data55Len);
			return util.byteArray2Hex(data55);
		}
		return null;
	}

	/**
	 * After the 55 data comes a one-byte length and the block returned here. It has no null check
	 * of its own, so callers must check mCardInfo first.
	 */
	private byte[] getIcCardNoData55() {
		int data55Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength + 2, 2);
		int nodata55Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo, 1
				+ pinLength + 2 + 2 + data55Len, 1);
		byte[] nodata55 = Packet.getSkipHEADEROPCODE(mCardInfo, 1 + pinLength + 2
				+ 2 + data55Len + 1, nodata55Len);

		return nodata55;
	}

	public String getIcCardNumber() {

		if (mCardInfo == null) {
			return null;
		}
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		// A non-zero track-2 length means the magnetic layout, which has none of this IC data.
		if (encTrack2Len != 0) {
			return null;
		}

		byte[] nodata55 = getIcCardNoData55();
		// Inside the block, the card number length is at index 1 and the number starts at index 2.
		int cardNumLen = Packet.getDateLength(nodata55, 1, 1);
		byte[] cardNumByt = Packet.getData(nodata55, 2, cardNumLen);
		String cardNum = util.byteArray2Hex(cardNumByt);
		// A trailing "F" pad character is removed from the number.
		if (cardNum.endsWith("F")) {
			cardNum = cardNum.substring(0, cardNum.length() - 1);
		}
		return cardNum;
	}

	public String getIcCardSerialNum() {
		if (mCardInfo == null) {
			return null;
		}
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		if (encTrack2Len != 0) {
			return null;
		}

		byte[] nodata55 = getIcCardNoData55();

		int cardNumLen = Packet.getDateLength(nodata55, 1, 1);
		// Two bytes after the card number come the serial length and the serial; the returned hex
		// gets a "0" prepended.
		int serialNumLen = Packet.getDateLength(nodata55, 2 + cardNumLen + 2, 1);
		byte[] serialNum = Packet.getData(nodata55, 2 + cardNumLen + 2 + 1,
				serialNumLen);
		return "0" + util.byteArray2Hex(serialNum);
	}

	public String getIcCardEncTrack2Data() {
		if (mCardInfo == null) {
			return null;
		}
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		if (encTrack2Len != 0) {
			return null;
		}

		byte[] nodata55 = getIcCardNoData55();

		int cardNumLen = Packet.getDateLength(nodata55, 1, 1);
		int serialNumLen = Packet.getDateLength(nodata55, 2 + cardNumLen + 2, 1);
		// After the serial, one byte is skipped, and then come the track-2 length and data.
		int icEncTrack2Len = Packet.getDateLength(nodata55, 2 + cardNumLen + 2
				+ 1 + serialNumLen + 1, 1);
		byte[] icEncTrack2 = Packet.getData(nodata55, 2 + cardNumLen + 2 + 1
				+ serialNumLen + 1 + 1, icEncTrack2Len);
		return util.byteArray2Hex(icEncTrack2);
	}

	public String getExpiryDate() {
		if (mCardInfo == null) {
			return null;
		}
		int encTrack2Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength, 1);
		// The magnetic layout returns the fixed "0000".
		if (encTrack2Len != 0) {
			return "0000";
		}
		int data55Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo,
				1 + pinLength + 2, 2);
		int nodata55Len = Packet.getSkipHEADEROPCODEDateLength(mCardInfo, 1
				+ pinLength + 2 + 2 + data55Len, 1);
		// The expiry field follows the block that getIcCardNoData55 reads, with its own one-byte
		// length.
		int expiryDateLen = Packet.getSkipHEADEROPCODEDateLength(mCardInfo, 1
				+ pinLength + 2 + 2 + data55Len + 1 + nodata55Len, 1);
		byte[] expiryDateByt = Packet.getSkipHEADEROPCODE(mCardInfo, 1 + pinLength
				+ 2 + 2 + data55Len + 1 + nodata55Len + 1, expiryDateLen);
		String expiryDateStr = util.byteArray2Hex(expiryDateByt);
		// Keeps the second half of the hex: 4 bytes give 8 characters, of which the last 4 are
		// returned.
		return expiryDateStr.substring(expiryDateStr.length() / 2);
	}

	/**
	 * 银联签到
	 * 
	 * @param tck
	 *            主密钥（16进制字符串）
	 * @param pinkey
	 *            pinkey（16进制字符串）
	 * @param mackey
	 *            mackey(16进制字符串)
	 * @return 主机返回的数据或者异常数据
	 */
	public int doSignIn(final String tck, final String pinkey, final String mackey) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// Each key must be 48 hex characters.
		if ((tck == null) || tck.trim().equals("") || (tck.length() != 48)) {
			return StatusCode.PARAM_FORMAT_ERROR;

		}
		if ((pinkey == null) || pinkey.trim().equals("") || (pinkey.length() != 48)) {
			return StatusCode.PARAM_FORMAT_ERROR;

		}
		if ((mackey == null) || mackey.trim().equals("") || (mackey.length() != 48)) {
			return StatusCode.PARAM_FORMAT_ERROR;

		}
		// Only the first 40 characters of each key are sent: 3 × 40 = 120 hex characters, which is
		// 60 bytes.
		String sum = tck.substring(0, 40) + pinkey.substring(0, 40)
				+ mackey.substring(0, 40);
		byte[] packets = Packet.CompositionPacket(0x0d, 0x0f, 8,
				util.HexStringToByteArray(sum), Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		byte[] response = thePOS.SendData(packets, timeout, new byte[] {
				0x0d, 0x0f }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}

	public int getMacData(String macpar) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}

		// The input is passed through util.hexStringToASCII and then parsed as hex into the bytes
		// to send.
		String macHex = util.hexStringToASCII(macpar);
		byte[] macbyte = util.HexStringToByteArray(macHex);
		boolean isParam = false;
		int paramlen = 0x00;
		if ((macpar != null) && (macbyte.length > 0)) {
			paramlen = macbyte.length;
			isParam = true;
		}
		byte[] sum = new byte[2 + macbyte.length];
		// A two-byte big-endian length leads the payload: 300 bytes become {0x01, 0x2C}. With no
		// input, only these two zero bytes are sent.
		sum[0] = (byte) (paramlen / 256);
		sum[1] = (byte) (paramlen % 256);
		if (isParam)
			System.arraycopy(macbyte, 0, sum, 2, paramlen);

		byte[] packets = Packet.CompositionPacket(0x02, 0x0a, 8,
				sum, Packet.MAC_CRC_Verify);

		byte[] response = thePOS.SendData(packets, timeout, new byte[] {
				0x02, 0x0a }, Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		int mSTATE = Packet.getPacketStatus(response);
		if (mSTATE == 0x00) {

			// On success, the first data byte gives the MAC length, and the bytes after it are
			// stored as hex in mac.
			int length = util.byteArrayToInt(Packet.getSkipHEADEROPCODE(response,
					0, 1));
			byte[] replyMac = Packet.getSkipHEADEROPCODE(response, 1, length);
			mac = util.byteArray2Hex(replyMac);
			return Packet.getPacketStatus(response);
		} else {
			return mSTATE;
		}
	}

	private byte[] string2TLV(String[] content, int length) {

		byte[] sum = new byte[length];
		byte[] bb = null;
		int len = -1;
		for (int i = 0; i < content.length; i++) {
			bb = null;
			if (content[i] != null) {
				try {
					bb = content[i].getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				len++;
				sum[len] = (byte) (i);
				len++;
				sum[len] = (byte) (bb.length + 1);
				len++;
				System.arraycopy(bb, 0, sum, len, bb.length);
				len += bb.length;
				sum[len] = 0;

			} else {
				len++;
				sum[len] = (byte) (i);
				len++;
				sum[len] = 0;
			}
		}
		return sum;
	}

	/**
	 * Encodes each line as its index, its GBK length plus 1, the GBK bytes and a zero byte; "AB"
	 * at index 2 becomes {0x02, 0x03, 'A', 'B', 0x00}. len starts at -1 so the first write lands
	 * at index 0, and the index is truncated to a byte.
	 */
	private byte[] string2TLVAll(String[] content, int length) {

		byte[] sum = new byte[length];
		byte[] bb = null;
		int len = -1;
		for (int i = 0; i < content.length; i++) {
			bb = null;
			try {
				bb = content[i].getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			len++;
			sum[len] = (byte) (i);
			len++;
			sum[len] = (byte) (bb.length + 1);
			len++;
			System.arraycopy(bb, 0, sum, len, bb.length);
			len += bb.length;
			sum[len] = 0;
		}
		return sum;
	}

	/**
	 * 打印
	 * 
	 * @param content
	 *            每行的字符串数据，至少33行，空行以空格代替
	 * @return 主机返回的数据或者异常数据
	 */
	public int doPrint(final String[] content) {
		if (thePOS == null) {
			return StatusCode.NOT_INITIALIZE;
		}
		// At least 33 lines are required.
		if ((content == null) || (content.length < 33)) {
			return StatusCode.PARAM_FORMAT_ERROR;
		}
		int length = 0;
		for (int i = 0; i < content.length; i++) {
			// Null lines are replaced by four spaces directly in the caller's array.
			if (content[i] == null) {
				content[i] = "    ";
			}
			try {
				// Adds three bytes per line for index, length and terminator, matching exactly
				// what string2TLVAll writes.
				length += (content[i].getBytes("GBK").length + 3);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		byte[] sum = string2TLVAll(content, length);

		byte[] packets = Packet.CompositionPacket(0x07, 0xFB, 56, sum,
				Packet.MAC_CRC_Verify);
		if (Arrays.equals(packets, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
			return util.byteArrayToInt(packets);
		}
		// Both the packet and the reply wait use 56 as timeout.
		byte[] response = thePOS.SendData(packets, 56, new byte[] {},
				Packet.CRC_Verify);
		if (response.length < 9) {
			return util.byteArrayToInt(response);
		}
		return Packet.getPacketStatus(response);
	}
}
