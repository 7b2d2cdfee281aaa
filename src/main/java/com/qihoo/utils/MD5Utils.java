/*
 * Hashes a string, or a byte array, with MD5 and returns the digest as lowercase hex; the string
 * overload uses the platform default charset.
 */
package com.qihoo.utils;

import java.security.MessageDigest;

public class MD5Utils {

	public static String encode(String string) {
		return encode(string.getBytes());
	}

	public static String encode(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(bytes);
			byte[] result = mDigest.digest();
			for (int i = 0; i < result.length; i++) {
				int val = result[i] & 0xff;
				// Pads values below 16, e.g. 0x0a gives "0a", so each byte takes two characters.
				if (val < 16) {
					buffer.append("0").append(Integer.toHexString(val));
				} else {
					buffer.append(Integer.toHexString(val));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

}
