package com.syronix.android.moji.update.cipher;

/**
 * The cipher of FaceApi's requests and of its encrypted cache. Its keys are hidden and stay hidden,
 * and no cipher for them is written here: every call refuses, so each FaceApi call ends in its own
 * error path.
 */
public class CipherImpl implements Cipher2 {

    public CipherImpl(byte[] key) {
    }

    @Override
    public String encrypt(String s) {
        throw refused();
    }

    @Override
    public byte[] encrypt(byte[] bs) {
        throw refused();
    }

    @Override
    public String decrypt(String s) {
        throw refused();
    }

    private static IllegalStateException refused() {
        return new IllegalStateException("no key");
    }
}
