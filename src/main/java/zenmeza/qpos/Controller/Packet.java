/*
 * Builds and checks the framed byte packets exchanged with the device. Each frame has a 4-byte
 * header: the magic byte, a two-byte big-endian length and the version byte. The five-argument
 * builder then adds a 5-byte opcode block (cmd, subcmd, delay and a two-byte data length),
 * followed by the data and an optional check trailer. CompositionPacket appends either one XOR
 * check byte or a 4-byte MAC plus that check byte. On receipt, BaseValidLength or ValidLength
 * checks the size, VerifyValid recomputes the trailer, and the get* helpers slice out fields. The
 * MAC depends on the static DES_KEY, which setDesKey replaces for all later building and checking.
 */
package zenmeza.qpos.Controller;

import zenmeza.qpos.Record.L;

import java.util.Arrays;

/**
 * 通信协议，组包、拆解包、校验
 */
public final class Packet{

	/**
	 * Written to byte 0 by both CompositionPacket overloads and required at byte 0 by ValidLength.
	 * BaseValidLength alone does not check it.
	 */
	private final static byte M = 0x4D;	// HEADER MAGIC：定值0x4D

	private final static byte ProtocolVersion = 0x00;	//Protocol Version：定值0x00

	/**
	 * Matches no verify branch, so building adds no trailer bytes and VerifyValid falls to its
	 * default and reports SUCCESS. Any other unlisted value behaves the same way.
	 */
	public final static int NO_Verify_NO_LENGTH = -1;	// 不能对 命令码+状态码+长度+参数内容+校验值 进行校验

	public final static int CRC_Verify = 0x02;	// CRC校验

	public final static int MAC_CRC_Verify = 0x03;	// MAC+CRC校验
	
	public final static int XOR_Verify = 0x04;	// XOR校验
	
	/**
	 * The magic byte, two length bytes and the version byte, at indices 0 to 3.
	 */
	public final static int HEADER_LEN = 4;
	
	/**
	 * cmd, subcmd, delay and the two-byte data length sit at indices 4 to 8, so the data starts at
	 * HEADEROPCODE_LEN, index 9.
	 */
	public final static int OPCODE_LEN = 5;
	
	public final static int HEADEROPCODE_LEN = (HEADER_LEN + OPCODE_LEN);
	
	/**
	 * Four MAC bytes plus one check byte: the same 5 bytes that MAC_CRC_Verify appends.
	 */
	public final static int TAILER_LEN = 5;
	
	public final static int HEADTAILER_LEN = (HEADER_LEN + TAILER_LEN);
	
	
	/**
	 * Read by calMAC for every MAC built or checked, and replaced only through setDesKey.
	 */
	private static byte[] DES_KEY = util.HexStringToByteArray("8888888888888888");

	
	/**
	 * 组包函数 
	 * 
	 * @param cmd   		CMD Data：CMD 第一字节
	 * @param subcmd   	CMD Data：CMD 第二字节
	 * @param delay   	DELAY Data：延迟时间   
	 * @param param    	组包参数内容,如无参数(CMD Data长度为0)，置为null
	 * @param verify_mode    校验方式CRC_Verify或MAC_CRC_Verify或XOR_Verify
	 * 
	 * @return 正常返回组包结果，
	 * 		MAC计算失败返回错误码
	 */
	public static byte[] CompositionPacket(int cmd, int subcmd, int delay, byte[] param, int verify_mode)
	{
		boolean isParam = false;
		int paramlen = 0;
		// An empty array is treated like null: no data bytes and a data length field of 0.
		if (param != null && param.length > 0){
			isParam = true;
			paramlen = param.length;
		}
		
		// MAC mode reserves 5 trailing bytes, the two single-byte modes reserve 1, and every other
		// mode reserves none.
		int verifyLen = 0;
		if (verify_mode == MAC_CRC_Verify){
			verifyLen = 0x05;
		}else if(verify_mode == CRC_Verify || verify_mode == XOR_Verify)
			verifyLen++;
		
		// 1.组包
		byte[] packets = new byte[9 + paramlen + verifyLen];

		packets[0] = M;
		// The length field counts everything after the header: 5 opcode bytes, the data and the
		// trailer. Example: 3 data bytes with CRC_Verify give a 13-byte array and a field of 0x00
		// 0x09, so BaseValidLength sees 4 + 9 = 13. The two bytes hold values up to 65535, and the
		// casts keep only the low 8 bits of each half.
		packets[1] = (byte) ((5+ paramlen + verifyLen) / 256);
		packets[2] = (byte) ((5+ paramlen + verifyLen) % 256);
		packets[3] = ProtocolVersion;

		// Only the low 8 bits of cmd, subcmd and delay are kept.
		packets[4] = (byte) cmd;
		packets[5] = (byte) subcmd;
		packets[6] = (byte) delay;
		packets[7] = (byte) (paramlen / 256);
		packets[8] = (byte) (paramlen % 256);
		if (isParam)
			System.arraycopy(param, 0, packets, 9,paramlen);
		
		// 2.计算校验
		if(verify_mode == MAC_CRC_Verify){
			//MAC
			byte[] mac = calMAC(packets);
			// The MAC is computed before any trailer byte is filled, over byte 3 up to the byte
			// before the MAC slot. On a null or short MAC the method returns the util.IntToHex
			// form of SEND_MAC_ERROR instead of a frame.
			if(mac == null || mac.length < 4)
				return util.IntToHex(StatusCode.SEND_MAC_ERROR);
			
			L.e("MAC:"+util.byteArray2Hex(mac));
			// The 4 MAC bytes go at length-5 to length-2, and the check byte written after them
			// covers the MAC as well.
			System.arraycopy(mac, 0, packets, packets.length - 5, 4);
			//CRC
			packets[packets.length - 1] = calCRC(packets);
		}else if(verify_mode == CRC_Verify){
			//CRC
			packets[packets.length - 1] = calCRC(packets);
		}else if(verify_mode == XOR_Verify){
			// The last byte is still 0 here, so XORing the whole array equals calCRC's XOR of all
			// but the last byte. CRC_Verify and XOR_Verify therefore produce the same check byte.
			packets[packets.length - 1] = XorByteStream(packets, 0, packets.length);
		}
		
		L.e("组包结果："+util.byteArray2Hex(packets));
		
		return packets;
	}
	
	/**
	 * Builds a frame without the 5-byte opcode block, so the header length field counts only param
	 * plus trailer. Example: 6 param bytes with XOR_Verify give an 11-byte array and a field of 7,
	 * matching BaseValidLength's 4 + 7. When isHeader is false, param is returned as given, with
	 * no trailer. Trailer handling otherwise matches the five-argument form.
	 */
	public static byte[] CompositionPacket(boolean isHeader, byte[] param, int verify_mode)
	{
		if (!isHeader)
			return param;
		
		boolean isParam = false;
		int paramlen = 0;
		if (param != null && param.length > 0){
			isParam = true;
			paramlen = param.length;
		}
		
		int verifyLen = 0;
		if (verify_mode == MAC_CRC_Verify){
			verifyLen = 0x05;
		}else if(verify_mode == CRC_Verify || verify_mode == XOR_Verify)
			verifyLen++;
		
		// 1.组包
		byte[] packets = new byte[4 + paramlen + verifyLen];

		packets[0] = M;
		packets[1] = (byte) ((paramlen + verifyLen) / 256);
		packets[2] = (byte) ((paramlen + verifyLen) % 256);
		packets[3] = ProtocolVersion;


		if (isParam)
			System.arraycopy(param, 0, packets, 4,paramlen);
		
		// 2.计算校验
		if(verify_mode == MAC_CRC_Verify){
			//MAC
			byte[] mac = calMAC(packets);
			if(mac == null || mac.length < 4)
				return util.IntToHex(StatusCode.SEND_MAC_ERROR);
			
			L.e("MAC:"+util.byteArray2Hex(mac));
			System.arraycopy(mac, 0, packets, packets.length - 5, 4);
			//CRC
			packets[packets.length - 1] = calCRC(packets);
		}else if(verify_mode == CRC_Verify){
			//CRC
			packets[packets.length - 1] = calCRC(packets);
		}else if(verify_mode == XOR_Verify){
			packets[packets.length - 1] = XorByteStream(packets, 0, packets.length);
		}
		
		L.e("组包结果："+util.byteArray2Hex(packets));
		
		return packets;
	}
	
	
	/**
	 * 基础包长校验，能否解析 长度域 
	 * 	 
	 * @param packets  byte[]数组 数据包  
	 * 
	 * @return false : 接收数据小于基础数据，小于包头+命令码+状态码+长度域
	 * 		   true : OK。
	 */
	public static boolean BaseValidLength(byte[] packets){
		
		// Needs at least the 9 header and opcode bytes, and the array must be exactly 4 plus the
		// big-endian field at bytes 1 and 2. A buffer with even one extra trailing byte fails, and
		// null returns false.
		if (packets != null && packets.length >= 9) {
			int length = 4 + util.byteArrayToInt(packets[1]) * 256 + util.byteArrayToInt(packets[2]);	//包头长度+包的实际长度
			L.e("pack length："+length);
			if (packets.length == length)
				return true;
			else
				return false;
		}
		else
			return false;	
	}
	
	/**
	 * 对接收到的数据包进行校验,包头标志、长度域
	 * 	 
	 * @param packets  byte[]数组 数据包 
	 *  
	 * @return false : 包头标志错误或包长度解析错误
	 * 		   true : 接收完整数据包。
	 */
	public static boolean ValidLength(byte[] packets){
		boolean mValid = false;
		
		if(BaseValidLength(packets))
		{
			// Checks the magic byte, then that the array holds the 9 fixed bytes plus the data
			// length from bytes 7 and 8. For the 13-byte example, 9 + 3 = 12, which is at most 13.
			if (packets[0] == M) {
				int length = 9 + util.byteArrayToInt(packets[7]) * 256 + util.byteArrayToInt(packets[8]);	//包头+命令码+延迟+数据域长度+数据域内容
				L.e("pack data length："+length);
				if (packets.length >= length)
					mValid = true;	
			}
		}
				
		return mValid;
		
	}
	
	/** 
	* Description: 获取命令码
	*/
	public static byte[] Command(byte[] packets){
		
		byte[] verify = new byte[2];
		// Copies bytes 4 and 5, cmd and subcmd. An array shorter than 6 bytes makes
		// System.arraycopy throw.
		System.arraycopy(packets, 4, verify, 0, verify.length);
	
		return verify;
	}
	
	
	/**
	 * 校验函数，校验完整数据包的校验码，返回错误码,解析前可用此先校验
	 * 
	 * @param packets   byte[]拆解包数组
	 * @param verify_mode    校验方式CRC_Verify或MAC_CRC_Verify或XOR_Verify
	 * 
	 * @return 正常返回0，异常返回错误码
	 */
	public static byte[] VerifyValid(byte[] packets, int verify_mode){
		
		//校验值校验
		switch(verify_mode){
		case MAC_CRC_Verify:
			if (!validMAC(packets))
 				return util.IntToHex(StatusCode.RECEIVE_MAC_FAILURE);
			// MAC 模式同时校验 CRC
		case CRC_Verify:
			if (!validCRC(packets))
 				return util.IntToHex(StatusCode.RECEIVE_CRC_FAILURE);
			break;
		case XOR_Verify:
			if (!validXOR(packets))
 				return util.IntToHex(StatusCode.RECEIVE_XOR_FAILURE);
			break;
		// Any mode other than the three listed reports SUCCESS without checking anything. Every
		// outcome is returned as the util.IntToHex form of a StatusCode value.
		default:
			break;
		}
		
		return util.IntToHex(StatusCode.SUCCESS);

	}

	/**
	 * Recomputes the MAC over the received bytes using whatever key DES_KEY holds at call time. It
	 * then compares the first 4 bytes with those stored at length-5 to length-2, so the sender's
	 * key must be the same.
	 */
	private static boolean validMAC(byte[] packets) {

		byte[] mac = calMAC(packets);

		byte[] mac1 = new byte[4];
		byte[] mac2 = new byte[4];

		System.arraycopy(packets, packets.length - 5, mac1, 0, 4);
		System.arraycopy(mac, 0, mac2, 0, 4);

		if (Arrays.equals(mac1, mac2)) {
			L.e("MAC OK in received Packet");
			return true;
		} else {
			L.e("MAC Error in received Packet!!Should be : "
					+ util.byteArray2Hex(mac) + "~~Instead of: "
					+ util.byteArray2Hex(mac1));
			return false;
		}

	}
	
	private static byte[] calMAC(byte[] packets){
		// 计算MAC
		int temp_len = packets.length - 9 + 1;
		int padding_len = 8 - temp_len % 8;
		temp_len = temp_len + padding_len;
		byte[] temp = new byte[temp_len];

		for (int i = 0; i < packets.length - 9 + 1; i++)
			temp[i] = packets[3 + i];
		for (int i = packets.length - 9 + 1; i < temp_len; i++)
			temp[i] = 0x00;

		byte[] payload = new byte[8];
		// Folds the padded bytes into one 8-byte block by XORing each byte into position i % 8, so
		// the zero padding changes nothing. The block then goes to DES.encrypt with the current
		// key.
		for (int i = 0; i < temp_len; i++) {
			payload[i % 8] = (byte) (payload[i % 8] ^ temp[i]);
		}

		byte[] mac = DES.encrypt(DES_KEY,payload);
		
		return mac;
	}
	
	/**
	 * XOR 校验
	 */
	private static boolean validXOR(byte[] packets) {
		// Zeroes the received check byte, XORs the whole array, then restores that byte, so the
		// caller's array is modified in place for the duration. The result equals the XOR of every
		// byte but the last.
		byte xot = packets[packets.length - 1];
		packets[packets.length - 1] = (byte) 0x00;
		byte calcXor = XorByteStream(packets, 0, packets.length);
		packets[packets.length - 1] = xot;
		if(calcXor == xot){
			L.e("XOR OK in received Packet");
			return true;
		}else{
			L.e("XOR Error in received Packet!!Should be : "
					+ xot + "~~Instead of: "
					+ calcXor);
			return false;
		}			
	}
	
	// 异或一串byte变量
	private static byte XorByteStream(byte[] b,int startPos,int Len){
		byte bRet = 0;
		// Covers Len bytes from startPos; a Len of 0 returns 0.
		for(int i=0; i<Len; i++)
			bRet ^= b[startPos+i];
		return bRet;
	}
	
	// 校验CRC
	private static boolean  validCRC(byte[] packets){
	
		//计算校验值与接收的原数据包中的校验值进行比较
		byte crcbyte = calCRC(packets);
		
		if (crcbyte == packets[packets.length-1])
		{
			L.e("CRC OK in received Packet");
			return true;
		}			
		else
		{
			L.e("CRC Error in received Packet, should be:" + crcbyte + " instead of " + packets[packets.length - 1]);
			return false;
		}			
			
	}
	
	public static byte calCRC(byte[] packets) {
		
		int i;
		// XOR of every byte except the last, with MAC bytes included when present. An empty array
		// throws, and a one-byte array returns that byte.
		byte crcbyte = packets[0];
		for (i = 1; i < packets.length - 1; i++)
			crcbyte ^= packets[i];
		
		return crcbyte;
	}
	
	/**
	 * 获取 解析包  数据域长度 length
	 * 	 
	 * @param packets  byte[]数组 数据包
	 * 
	 * @return 0:长度域校验失败
	 * 		   正常 length。
	 */
	public static int getDataFieldLength(byte[] packets){
		// Returns the big-endian data length from bytes 7 and 8. A packet that fails ValidLength
		// and a valid one with no data both give 0.
		if (Packet.ValidLength(packets)) {
			return (util.byteArrayToInt(packets[7])*256 + util.byteArrayToInt(packets[8]));	// 计算长度		
		}else{
			return 0;
		}
 	}
	
	/**
	 * 将接收的命令剔除外层结构<包头><CMD DATA>,并返回结果 (如7D或9F的子命令 在 data域  )
	 * 	 
	 * @param packets  byte[]数组 数据包
	 * @param offset     偏移，需要再加此结构后脱除    
	 * @param len        长度
	 * @return byte[]
	 */
	public static byte[] getSkipHEADEROPCODE(byte[] packets, int offset, int len){
		// The strict comparison keeps at least one byte after the slice. Example: for the 13-byte
		// frame, offset 0 and len 3 give 12 < 13 and return bytes 9 to 11, while len 4 gives 13
		// and returns the error code bytes.
		if((offset+len+HEADEROPCODE_LEN) < packets.length){
			byte[] mSkipHeader = new byte[len];
			System.arraycopy(packets, offset+HEADEROPCODE_LEN, mSkipHeader, 0, mSkipHeader.length);
			return mSkipHeader;
		}else{
			L.e("GetByte Packet len Overflow");
			return util.IntToHex(StatusCode.RECEIVE_DATA_LENGTH_ERROR);
		}		
	}
	
	/**
	 * 将接收的命令剔除外层结构<包头><CMD DATA>,并返回结果（并转换为长度）
	 * 	 
	 * @param packets  byte[]数组 数据包
	 * @param offset     偏移，需要再加此结构后脱除    
	 * @param len        长度
	 * @return RECEIVE_DATA_LENGTH_ERROR: 长度域校验失败
	 * 		   正常 length。
	 */
	public static int getSkipHEADEROPCODEDateLength(byte[] packets, int offset, int len){
		// Uses the same bound as getSkipHEADEROPCODE. len 1 reads one byte, any larger len reads
		// only the first two bytes big-endian, and len 0 throws at mSkipHeader[0]. The error value
		// is 0x1E00 + 0x907 = 0x2707.
		if((offset+len+HEADEROPCODE_LEN) < packets.length){
			byte[] mSkipHeader = new byte[len];
			System.arraycopy(packets, offset+HEADEROPCODE_LEN, mSkipHeader, 0, mSkipHeader.length);
			if(len  == 1)
				return util.byteArrayToInt(mSkipHeader[0]);
			else
				return (util.byteArrayToInt(mSkipHeader[0])*256 + util.byteArrayToInt(mSkipHeader[1]));
		}else{
			L.e("GetByte Packet len Overflow");
			return StatusCode.RECEIVE_DATA_LENGTH_ERROR;
		}		
	}
	
	/**
	 * 从 offset 处读取 len 字节,并转换为长度
	 * 	 
	 * @param packets  byte[]数组 数据包
	 * @param offset     偏移
	 * @param len        长度
	 * @return RECEIVE_DATA_LENGTH_ERROR: 长度域校验失败
	 * 		   正常 length。
	 */
	public static int getDateLength(byte[] packets, int offset, int len){
		// Unlike the two getSkip methods, offset counts from the start of the array, and the slice
		// may end exactly at the last byte.
		if(offset+len <= packets.length){
			byte[] data = new byte[len];
			System.arraycopy(packets, offset, data, 0, data.length);
			if(len  == 1)
				return util.byteArrayToInt(data[0]);
			else
				return (util.byteArrayToInt(data[0])*256 + util.byteArrayToInt(data[1]));
		}else{
			L.e("GetByte Packet len Overflow");
			return StatusCode.RECEIVE_DATA_LENGTH_ERROR;
		}		
	}
	
	/**
	 * 从 offset 处读取 len 字节并返回
	 * 	 
	 * @param packets  byte[]数组 数据包
	 * @param offset     偏移
	 * @param len        长度
	 * @return byte[]   
	 */
	public static byte[] getData(byte[] packets, int offset, int len){
		// On failure the util.IntToHex form of RECEIVE_DATA_LENGTH_ERROR comes back in place of
		// the slice, with the same byte[] type.
		if(offset+len <= packets.length){
			byte[] data = new byte[len];
			System.arraycopy(packets, offset, data, 0, len);
			return data;
		}else{
			L.e("GetByte Packet len Overflow");
			return util.IntToHex(StatusCode.RECEIVE_DATA_LENGTH_ERROR);
		}		
	}
	
	
	
	public static int getPacketStatus(byte[] data){
		// Reads index 6, the position CompositionPacket fills with delay, without a bounds check.
		return  util.byteArrayToInt(data[6]);
		
	}
	
	/**
	 * 数据域中偏移 len 处的 byte
	 */
	public static int getPacketData(byte[] data,int len){
		// len is an offset into the data field, so 0 reads index 9.
		return  util.byteArrayToInt(data[HEADEROPCODE_LEN+len]);
	}
	
	/*
	 * 设置 DES 的8bytes 秘钥
	 * @param KEY DES 秘钥, 长度8或16个byte
	 * @return false：设置失败，true：设置成功
	 */
	public static boolean setDesKey(byte[] KEY){
		
		// On null or a wrong length, DES_KEY keeps its previous value.
		if (KEY == null) {
			L.e("start TCK:null");
			return false;
		}
		L.e("start TCK");
		
		if (KEY.length == 8) {
			// Stores the caller's array itself, so later changes to that array change the key.
			DES_KEY = KEY;
		}else if(KEY.length == 16){
			byte[] deskey = new byte[8];
			for(int i=0;i<8;i++){
				// A 16-byte key is reduced by XORing its halves, so byte i becomes KEY[i] ^
				// KEY[i+8]; for example, 0x11 and 0x22 give 0x33.
				deskey[i] = (byte)(KEY[i] ^ KEY[i+8]);
			}
			DES_KEY = deskey;
		}else{
			L.e("TCK length error !");
			return false;
		}
		L.e("Current TCK updated");
		return true;
	}
}
