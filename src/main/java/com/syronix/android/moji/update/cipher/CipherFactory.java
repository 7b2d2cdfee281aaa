package com.syronix.android.moji.update.cipher;

public class CipherFactory {

    /**
     *
     * @param firstKey
     *            加密使用的秘钥
     * @return 加解密接口实现类
     */
    public static Cipher2 newCipher(String firstKey) {
        // Uses the platform default charset, so the same key string can give different key bytes
        // on different devices. The key is hidden and stays null; the cipher refuses every call.
        return new CipherImpl(firstKey == null ? null : firstKey.getBytes());
    }
}
