package com.syronix.android.moji.update.cipher;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES cipher over the given key; strings travel as Base64 of the UTF-8 bytes. Without a key
 * (FaceApi's keys stay hidden) every operation throws IllegalStateException.
 */
public class CipherImpl implements Cipher2 {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final byte[] key;

    public CipherImpl(byte[] key) {
        this.key = key;
    }

    @Override
    public String encrypt(String s) {
        return Base64.encodeToString(encrypt(s.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public byte[] encrypt(byte[] bs) {
        return run(Cipher.ENCRYPT_MODE, bs);
    }

    @Override
    public String decrypt(String s) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(s, Base64.NO_WRAP)), UTF_8);
    }

    private byte[] run(int mode, byte[] input) {
        if (key == null) {
            throw new IllegalStateException("no key");
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
