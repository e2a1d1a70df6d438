/*
 * Defines the integer codes for outcomes and events across the package, in groups that share one
 * number space. Host-side codes add an offset to Hbyte (0x1E00). The device status, other and
 * terminal error codes each fit in one byte, and the audio codes sit just below 0x1E00. Packet
 * returns several 0x1E00-based codes, converted through util.IntToHex, when building, verifying or
 * slicing fails. Values repeat between the one-byte groups, so a raw number has one meaning only
 * together with the group it came from.
 */
package zenmeza.qpos.Controller;

/**
 * 状态码
 */
public final class StatusCode {
	
	/**
	 * VerifyValid returns this, through util.IntToHex, when no check fails, including for modes
	 * that check nothing.
	 */
	public final static int SUCCESS = 0x00;
	
	
	/**
	 * Base for the host-side codes, which split by offset: 0x00x general, 0x1xx adapter state,
	 * 0x2xx connection state, 0x3xx connect errors and 0x9xx send and receive errors. Example:
	 * STATE_BUSY is 0x1E01 and BT_STATE_ON is 0x1F01.
	 */
	public final static int Hbyte = 0x1E00;				// 0x1E00
	
	public final static int STATE_BUSY = Hbyte+0x01;	// bt busy ,the operation fial
	public final static int STATE_UNKNOWN = Hbyte+0x02;	// bt status unknown
	public final static int INITIALIZE_FAIL = Hbyte+0x03;	// bt initialize fail
	public final static int NOT_INITIALIZE = Hbyte+0x04;	// bt not initialize
	

	public final static int BT_STATE_TURNING_ON = Hbyte+0x100;
	public final static int BT_STATE_ON = Hbyte+0x101;
	public final static int BT_STATE_TURNING_OFF = Hbyte+0x102;
	public final static int BT_STATE_OFF = Hbyte+0x103;
	public final static int BT_DISCOVERY_STARTED = Hbyte+0x104;
	public final static int BT_DISCOVERY_FINISHED = Hbyte+0x105;
	public final static int BT_BOND_NONE = Hbyte+0x106;
	public final static int BT_BOND_BONDING = Hbyte+0x107;
	public final static int BT_BOND_BONDED = Hbyte+0x108;
	public final static int BT_NOT_DISCOVERY_DEVICE = Hbyte+0x109;
	
	/**
	 * 0x1E00 + 0x200 = 0x2000, running up to STATE_DISCONNECT at 0x2004.
	 */
	public final static int STATE_NONE = Hbyte+0x200;
	public final static int STATE_LISTEN = Hbyte+0x201;	// listen for incoming connections
	public final static int STATE_CONNECTING = Hbyte+0x202;	// initial outgoing connection
	public final static int STATE_CONNECTED = Hbyte+0x203;
	public final static int STATE_DISCONNECT = Hbyte+0x204;
	
	/**
	 * Connect errors run from 0x2100 to 0x2103.
	 */
	public final static int BT_ADDRESS_ERROR = Hbyte+0x300;	// 错误的蓝牙地址
	public final static int BT_DEVICE_NULL = Hbyte+0x301;
	public final static int CONNECTING_INTERRUPTED = Hbyte+0x302;
	public final static int CONNECTING_TIMEOUT = Hbyte+0x303;
	
	/**
	 * Send errors start at 0x2701. SEND_MAC_ERROR is 0x2703, which CompositionPacket returns when
	 * the MAC cannot be built.
	 */
	public final static int PARAM_FORMAT_ERROR = Hbyte+0x901;	// 参数格式错误,组包时送入的参数格式不对
	public final static int SEND_FAIL = Hbyte+0x902;	// 数据发送失败
	public final static int SEND_MAC_ERROR = Hbyte+0x903;	// MAC验证发送包错误
	
	public final static int RECEIVE_DISCONNECT = Hbyte+0x904;	// 接收断开连接
	public final static int RECEIVE_INTERRUPTED = Hbyte+0x905;	// 接收中断
	public final static int COMMUNICATION_TIMEOUT = Hbyte+0x906;	// 通信超时
	/**
	 * 0x2707, returned by Packet's slicing and length helpers when a read would pass the end of
	 * the array.
	 */
	public final static int RECEIVE_DATA_LENGTH_ERROR = Hbyte+0x907;	// 接收的数据长度错误,TLV解析发现长度要比实际值大
	/**
	 * RECEIVE_MAC_FAILURE (0x2708) and RECEIVE_CRC_FAILURE (0x2709) come from VerifyValid.
	 * RECEIVE_XOR_FAILURE adds 0x910 to give 0x2710, and RECEIVE_NO_DATA is 0x2711.
	 */
	public final static int RECEIVE_MAC_FAILURE = Hbyte+0x908;
	public final static int RECEIVE_CRC_FAILURE = Hbyte+0x909;
	public final static int RECEIVE_XOR_FAILURE = Hbyte+0x910;
	public final static int RECEIVE_NO_DATA = Hbyte+0x911;


	// Status Code
	/* 指令执行超时 */
	public final static int COMMAND_EXECUTE_TIMEOUT = 0x01;
	/* 53指令认证失败 */
	public final static int AUTH_FAILURE = 0x02;
	/* 电量不足 */
	public final static int ELECTRICITY_FAILURE = 0x03;
	/* 操作失败 */
	public final static int OPERATION_FAILURE = 0x04;
	/* 用户取消 */
	public final static int USER_EXIT = 0x0A;
	/* Mac验证失败 */
	public final static int MAC_FAILURE = 0x0B;
	/* 加密失败或无加密 */
	public final static int ENCRYPTION_FAILURE = 0x0C;
	/* 字母验证失败 */
	public final static int LETTER_ATTESTATION = 0x0D;
	/* 指令执行时自毁 */
	public final static int SELF_DESTRUCTION = 0x0E;
	/* 参数格式错 */
	public final static int EXCEPTION = 0x0F;
	/* 管理密钥未充值 */
	public final static int MANAGE_DEFICIENCY_ERROR = 0x10;
	/* 公钥未充值,或公钥长度错误 */
	public final static int CONFIG_PUBLIC_KEY_DEFICIENCY_ERROR = 0x11;
	/* 工作密钥未充值 */
	public final static int WORK_DEFICIENCY_ERROR = 0x12;
	/* 无密钥 */
	public final static int KEY_DEFICIENCY_ERROR = 0x13;
	/* 未激活 */
	public final static int NO_ACTIVATION_DEFICIENCY_ERROR = 0x14;
	/* 10S休眠 */
	public final static int SLEEP_10_DEFICIENCY_ERROR = 0x15;
	/* 未充值终端密钥 */
	public final static int TERMINAL_DEFICIENCY_ERROR = 0x16;
	/* 父ID未充值 */
	public final static int PSAMID_DEFICIENCY_ERROR = 0x17;
	/* BANKID未充值 */
	public final static int BANKID_DEFICIENCY_ERROR = 0x18;
	/* 指令不匹配 */
	public final static int MISMATCH_COMMAND  = 0x20;
	/* 子指令不匹配 */
	public final static int MISMATCH_SUB_COMMAND = 0x21;
	/* 电压错误 */
	public final static int BATTERY_VOLTAGE_ERROR = 0x50;
	/* 检测到刷JS2之类的卡 */
	public final static int SWIPE_JS2_CARD = 0x80;
	/* 刷卡一半插IC卡 */
	public final static int PLUG_IC_CARD = 0x8C;
	/* 分析信封时出错 */
	public final static int ANALYSIS_LETTER_ERROR  = 0x8D;
	
	// Other Code
	/* 重传数据无效 */
	public final static int RETRANSMISSION_DATA_INVALID = 0xE0;
	/* 不能区分包头 */
	public final static int NOT_DISTINGUISH_HEADER  = 0xF0;
	/* 不能区分命令 */
	public final static int NOT_DISTINGUISH_COMMAND = 0xF1;
	/* 不能区分子命令 */
	public final static int NOT_DISTINGUISH_SUB_COMMAND = 0xF2;
	/* 设备与终端版本号不支持该指令 */
	public final static int VERSION_NOT_COMMAND = 0xF3;
	/* 随机数长度错误 */
	public final static int RANDOM_LENGTH_ERROR = 0xF4;
	/* 设定模式下不支持组件 */
	public final static int NOT_SUPPORT_COMPONENTS  = 0xF5;
	/* 当前模式不支持组件 */
	public final static int NOT_SUPPORT_MODE  = 0xF6;
	/* 发的数据长度和设备需要的长度不一致 */
	public final static int DATA_LENGTH_ERROR  = 0xF7;
	/* 数据内容错误 */
	public final static int DATA_CONTENT_WRONG  = 0xFC;
	/* Eid 无密钥 */
	public final static int TERMINAL_ID_ERROR = 0xFD;
	/* 校验和错误/交易数据错误 */
	public final static int CHECKSUM_ERROR  = 0xFF;
	
	// QPOS_PAN
	public final static int VOID_PACKAGE = 0x21E8;	// 无效包
	/**
	 * The audio codes count down from 0x1DFF, just below Hbyte, so none of them equals a
	 * 0x1E00-based code. AUDIO_VOLUME_LIMITED at 0x1D9C lies further down.
	 */
	public final static int DATA_INCOMPLETE = 0x1DFF;	// 数据不完整
	public final static int DATA_LOST = 0x1DFE;	// 数据丢失
	public final static int CAPTRUE_HEAD_FAILED = 0x1DFD;	// 捕获包头失败
	public final static int READ_WAV_TIMEOUT = 0x1DFC;	// 读取一帧数据超时
	public final static int AUDIO_RECORD_NOT_INIT = 0x1DFB;
	public final static int PARSE_TIMEOUT = 0x1DFA;	// 解析超时
	public final static int AUDIO_RECORD_IS_STOP = 0x1DF9;	// 停止解析状态
	public final static int AUDIO_TRACK_NOT_INIT = 0x1DF8;	// 播放器未初始化
	public final static int INPUT_ERROR = 0x1DF7;	// 指令异常
	public final static int WRITE_EXCEPTION = 0x1DF6;	// 写数据状态
	public final static int CANNOT_PLAY_TRACK = 0x1DF5;	// 播放失败
	public final static int CHECK_FAILED = 0x1DF4;	// 检查失败
	public final static int DEVICE_RECV_ERR = 0x1DF3;	// 设备接收错误
	public final static int MUST_NOT_CMD_NORMAL_REQUEST = 0x1DF2;	// 该状态下不能发送普通指令
	public final static int INTERRPUTED = 0x1DF1;	// 中断
	public final static int PROTOCAL_ERR = 0x1DF0;	// 长度错误
	public final static int NO_INPUT = 0x1DEF;	// 该状态下不接收数据指令
	public final static int AUDIO_VOLUME_LIMITED = 0x1D9C;	// 音量限制

	// 终端返回错误码
	public final static int ERROR_FORMAL_PARAMETER = 0x70;	// 解析10指令,并且初始化三个密钥时出现问题
	/**
	 * Terminal error codes run from 0x70 upward, each within one byte.
	 */
	public final static int ERROR_DECRYPT_TCK = 0x71;	// 解密TCK
	public final static int ERROR_SELECT_KEY_FILE = 0x72;	// 搜索密钥文件
	public final static int ERROR_UPDATE_TCK = 0x73;	// 更新TCK
	public final static int ERROR_CREATE_KEY_FILE = 0x74;	// 创建密钥文件
	public final static int ERROR_READ_TCK = 0x75;	// 在文件中读取TCK
	public final static int ERROR_DECRYPT_TRACK_KEY = 0x76;	// 解密Track 密钥
	public final static int ERROR_TRACK_ENCRYPT_BY_TRACK_KEY = 0x77;	// TRACK密钥加密错误
	public final static int ERROR_CHECK_TRACK_KEY = 0x78;	// Track check 错误
	public final static int ERROR_UPDATE_TRACK_KEY = 0x79;	// 更新Track全值错误
	public final static int ERROR_DECRYPT_PIN_KEY = 0x7A;	// 解密PIN
	public final static int ERROR_ENCRYPT_BY_PIN_KEY = 0x7B;	// PIN加密
	public final static int ERROR_CHECK_PIN_KEY = 0x7C;	// PIN CHECK
	public final static int ERROR_UPDATE_PIN_KEY = 0x7D;	// 更新PIN密钥
	public final static int ERROR_DECRYPT_MAC_KEY = 0x7E;	// 解密MAC密钥
	public final static int ERROR_ENCRYPT_BY_MAC_KEY = 0x7F;	// MAC密钥加密
	/**
	 * 0x80 is also SWIPE_JS2_CARD. Likewise ERROR_RESET_ICCARD 0x8C equals PLUG_IC_CARD and
	 * ERROR_AMOUNT_COMPRESSION 0x8D equals ANALYSIS_LETTER_ERROR.
	 */
	public final static int ERROR_CHECK_MAC_KEY = 0x80;	// MAC密钥校验错误
	public final static int ERROR_UPDATE_MAC_KEY = 0x81;	// 更新MAC全值错误
	public final static int ERROR_CHALLENGE_LENGTH = 0x82;	// 随机数长度错误
	public final static int ERROR_AMOUNT_LENGTH = 0x83;	// 金额长度错误
	public final static int ERROR_EXTRA_LENGTH = 0x84;	// 附加长度错误
	/**
	 * ERROR_ESC_KEY and ERROR_ESC_APP both equal 0x0A, the same value as USER_EXIT, so these three
	 * cannot be told apart by value.
	 */
	public final static int ERROR_ESC_KEY = 0x0A;	// 退出键盘的密钥
	public final static int ERROR_ESC_APP = 0x0A;	// 退出应用程序密钥
	public final static int ERROR_TIMEOUT = 0x87;	// 超时错误
	public final static int ERROR_PAY_METHOD = 0x88;	// 支付方式错误
	public final static int ERROR_GET_PIN = 0x89;	// 获取PIN密钥时出错
	public final static int ERROR_PIN_LENGTH = 0x8A;	// PIN长度错误
	public final static int ERROR_NO_ICCARD = 0x8B;	// 无IC卡
	public final static int ERROR_RESET_ICCARD = 0x8C;	// 复位IC卡错误
	public final static int ERROR_AMOUNT_COMPRESSION = 0x8D;	// 加密-压缩金额错误
	public final static int ERROR_AMOUNT_TRANSFORM_SHOW = 0x8E;
	public final static int ERROR_GET_CHALLENGE = 0x8F;	// 获取数据而出错
	public final static int ERROR_55_ENCRYPT_BY_TRACK_KEY = 0x90;	// 53指令的加密
	
	public final static int ERROR_SYS_TIME = 0x91; // 刷卡时间与交易主机系统不一致
	/**
	 * 0x92 is the highest value in this group, so every terminal error fits in the single byte
	 * getPacketStatus reads.
	 */
	public final static int ERROR_ENCRYPT_BY_PACK_KEY = 0x92; // 11指令PackageKey加密
}
