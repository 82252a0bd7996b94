/*
 * XORs each data byte with the key, repeating the key as needed; the output keeps the data's
 * length.
 */
package com.evteria.miui.networkassistant.utils;

/**
 * Encoding of the app's own settings files (FirewallConfig, CustomAdjustConfig): a keyed XOR, so
 * the same call encodes on save and decodes on load.
 */
public class WLUserDataUtil {
	private WLUserDataUtil() {
	}

	public static byte[] encrypt(byte[] data, byte[] key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// With a 4-byte key, data byte 4 uses key byte 0 again, since 4 % 4 = 0.
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}
}
