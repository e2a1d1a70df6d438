/*
 * Encrypts with single DES in ECB mode without padding through the standard JCE. The caller must
 * pass an 8-byte key and data whose length is a multiple of 8. Any failure, such as a key under 8
 * bytes or data of another length, gives null rather than an exception.
 */
package zenmeza.qpos.Controller;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 单DES加密，ECB模式，不填充
 */
public final class DES {

    private DES() {
    }

    /**
     * @param key  8字节密钥
     * @param data 8字节倍数的数据
     * @return 密文，失败返回 null
     */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // DESKeySpec reads only the first 8 key bytes, so a longer key is cut to 8 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
