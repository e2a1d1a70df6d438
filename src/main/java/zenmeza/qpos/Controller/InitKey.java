/*
 * Static commands that each take a hex string, wrap it in a packet with a two-byte command code
 * under XOR verification, and send it through the shared POSManage.thePOS connection. Every method
 * returns a plain int. That int is a parameter error, a packet-building error, an error code
 * decoded from a short reply, or the status read from a full reply, with 0 meaning success.
 * doPKIInitConf is the only writer of the cached terminal-key reply, so getTerminalPublicKey
 * yields key data only after a successful doPKIInitConf. A later success replaces the cache, and a
 * failure leaves the old value in place.
 */
package zenmeza.qpos.Controller;

import java.util.Arrays;

/**
 * 密钥初始化相关函数
 *
 */
public final class InitKey {

    /**
     * Whole reply of the last doPKIInitConf whose status was 0; null until then.
     */
    private static byte[] mTerminalPublicKey = null;

    /**
     * 终端公钥初始化配置函数
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doPKIInitConf(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            // A blank value or an odd trimmed length cannot form whole hex byte pairs. For example
            // "ABC" (3 chars) returns PARAM_FORMAT_ERROR, while "ABCD" passes as two bytes.
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x0B, 0x01, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        // CompositionPacket reports failure by returning the byte form of SEND_MAC_ERROR instead
        // of a packet. Arrays.equals compares contents, so that case is caught and turned back
        // into the int code.
        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }
        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 40, new byte[]{}, Packet.XOR_Verify);
        // Replies under 9 bytes are error codes that the POS layer encoded with IntToHex (timeout,
        // busy, disconnect and so on), so they are decoded back to an int.
        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        int mSTATE = Packet.getPacketStatus(response);
        if (mSTATE == 0) {
            // The full reply is kept, not just the payload; getTerminalPublicKey slices it later.
            InitKey.mTerminalPublicKey = response;
        }
        return mSTATE;
    }

    /**
     * 获取终端公钥
     *
     * @return 返回终端公钥，错误返回错误码
     */
    public static String getTerminalPublicKey() {

        if (InitKey.mTerminalPublicKey == null) {
            // With nothing cached, the result is the hex form of RECEIVE_NO_DATA, so callers must
            // tell an error from a key by its content.
            return util.byteArray2Hex(util.IntToHex(StatusCode.RECEIVE_NO_DATA));
        }
        // Passes the cached reply with 22 and 128 to getSkipHEADEROPCODE and hex-encodes what
        // comes back.
        return util.byteArray2Hex(Packet.getSkipHEADEROPCODE(mTerminalPublicKey, 22, 128));
    }

    /**
     * 终端密钥写入
     *
     * @param keydata 要写入的数据 keydata
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doSetTCK(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x03, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x03}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        // A full reply is reduced to its status field, so any payload in it is dropped.
        return Packet.getPacketStatus(response);

    }

    /**
     * 后台公钥写入
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doSetServerPubKey(String keydata) {
        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x08, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 40, new byte[]{(byte) 0x88, 0x08}, Packet.XOR_Verify);
        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);

    }

    /**
     * PINKEY 写入
     *
     * @param keydata 要写入的数据
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doSetPINKEY(String keydata) {
        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x01, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x01}, Packet.XOR_Verify);


        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);
    }

    /**
     * MACKEY写入
     *
     * @param keydata 要写入的数据
     * @return 成功 码为 0，失败返回错误码
     */

    public static int doSetMACKEY(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x02, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x02}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);
    }

    /**
     * 设置终端号，终端号长度为5时使用默认终端号
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doSetTerminal(String keydata) {
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //默认的终端号
        if (POSManage.Tidlength == 5) {
            // When POSManage.Tidlength is 5, the caller's value is discarded after validation and
            // this fixed 40-character string (20 bytes) is sent. In that mode the argument only
            // has to pass the format check.
            keydata = "1234567890123456789012345678901234567890";
        }

        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x05, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x05}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);
    }

    /**
     * 设置银行号
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */

    public static int doSetBANKID(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x04, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x04}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);
    }

    /**
     * 设置PSAM号
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */

    public static int doSetPSAMid(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x06, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }
        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x06}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }

        return Packet.getPacketStatus(response);
    }

    /**
     * 设置工作模式
     *
     * @param keydata 要写入的数据(十六进制字符串)
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doSetWorkMode(String keydata) {

        //参数校验
        if (keydata == null || keydata.trim().length() == 0
                || (keydata.trim().length() % 2) != 0) {
            return StatusCode.PARAM_FORMAT_ERROR;
        }
        //组包
        byte[] data = Packet.CompositionPacket(0x88, 0x07, 0x00, util.HexStringToByteArray(keydata), Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }
        //发送数据
        byte[] response = POSManage.thePOS.SendData(data, 16, new byte[]{(byte) 0x88, 0x07}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }

        return Packet.getPacketStatus(response);
    }

    /**
     * 二次开机
     *
     * @return 成功 码为 0，失败返回错误码
     */
    public static int doTwoBoot() {

        //组包
        byte[] data = Packet.CompositionPacket(0x02, 0xF2, 0x00, null, Packet.XOR_Verify);

        if (Arrays.equals(data, util.IntToHex(StatusCode.SEND_MAC_ERROR))) {
            return util.byteArrayToInt(data);
        }

        // Waits up to 32 seconds and, with an empty verify array, accepts any reply command.
        byte[] response = POSManage.thePOS.SendData(data, 32, new byte[]{}, Packet.XOR_Verify);

        if (response.length < 9) {
            return util.byteArrayToInt(response);
        }
        return Packet.getPacketStatus(response);

    }
}
