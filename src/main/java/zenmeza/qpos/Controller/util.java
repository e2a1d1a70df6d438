/*
 * Static helpers convert between hex text, big-endian unsigned bytes, ints and text with one char
 * per byte. hexStringToASCII and ASCIItoHex decode through HexStringToByteArray. IntToHex and
 * byteArrayToInt are inverses for every int.
 */
package zenmeza.qpos.Controller;

/**
 * 十六进制、字节与ASCII之间的转换工具
 */
public final class util {

    private util() {
    }

    /**
     * 十六进制字符串转为字节数组，每两位一个字节，大小写均可
     */
    public static byte[] HexStringToByteArray(String hex) {
        // An odd trailing character is ignored, so "ABC" gives the single byte 0xAB. A pair that
        // is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 整数转为大端字节数组，去掉高位的0字节，至少一个字节
     */
    public static byte[] IntToHex(int value) {
        // Bytes are counted up to the highest nonzero one. For example, 0x1E04 gives len 2 and
        // {0x1E, 0x04}, zero gives {0x00}, and any negative value gives all 4 bytes.
        int len = 1;
        while (len < 4 && (value >>> (8 * len)) != 0) {
            len++;
        }
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value >>> (8 * (len - 1 - i)));
        }
        return bytes;
    }

    /**
     * 大端字节数组转为整数，字节按无符号处理
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the total left by 8 bits. With more than 4 bytes the earliest ones
            // are pushed out, and an empty array gives 0.
            value = (value << 8) | byteArrayToInt(b);
        }
        return value;
    }

    /**
     * 单个字节按无符号转为 0..255
     */
    public static int byteArrayToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * 字节数组转为大写十六进制字符串，null 返回 ""
     */
    public static String byteArray2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    /**
     * 每个字符的ASCII码的十六进制，"100" 转为 "313030"
     */
    public static String StringToAscii(String text) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // A char above 0xFF yields more than two hex digits, so only text made of chars up to
            // 0xFF decodes back unchanged through hexStringToASCII.
            hex.append(String.format("%02X", (int) text.charAt(i)));
        }
        return hex.toString();
    }

    /**
     * 十六进制所表示的ASCII文本，"313030" 转为 "100"
     */
    public static String hexStringToASCII(String hex) {
        StringBuilder text = new StringBuilder();
        for (byte b : HexStringToByteArray(hex)) {
            // Each byte becomes the char with the same unsigned value, 0 to 255, with no charset
            // decoding.
            text.append((char) (b & 0xFF));
        }
        return text.toString();
    }

    /**
     * 同 hexStringToASCII
     */
    public static String ASCIItoHex(String hex) {
        // Despite its name, this decodes hex into text; it does not encode text as hex.
        return hexStringToASCII(hex);
    }
}
