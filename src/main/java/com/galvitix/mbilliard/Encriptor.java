package com.galvitix.mbilliard;

/**
 * Scrambles the settings file: every byte is XORed with the settings key, so the same call
 * turns scrambled bytes back.
 */
public class Encriptor {

	public static byte[] scramble(byte[] data) {
		byte[] key = MBilliardSettings.settingsKey.getBytes();
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats over the data, so byte 5 with a 3-byte key uses key byte 2.
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}

	public static byte[] descramble(byte[] data) {
		return scramble(data);
	}
}
