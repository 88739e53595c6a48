package com.galvitix.mbilliard;

import java.security.MessageDigest;

public class MD5HashUtil {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String getMD5Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps a leading zero, so every byte is two characters and the hash 32.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
