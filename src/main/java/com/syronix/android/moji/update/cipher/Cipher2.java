/*
 * Contract for string and byte-array encryption, and string decryption.
 */
package com.syronix.android.moji.update.cipher;

public interface Cipher2 {

    String encrypt(String s);

    byte[] encrypt(byte[] bs);

    String decrypt(String s);

}
