/*
 * Encrypts text with AES under the key given to setKey, and turns bytes into lowercase hex.
 */
package com.quasarel.messengerpal;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a hex key. Requests send the hex key followed by the hex ciphertext, so the server
 * can decrypt them.
 */
public class MCrypt {
	public String key = "";

	public void setKey(String hexKey) {
		key = hexKey;
	}

	/**
	 * The hex key must decode to 16, 24 or 32 bytes, or init throws.
	 */
	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(key), "AES"));
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// b & 0xff makes the byte unsigned, so -1 prints as "ff"; each byte always gives two
		// digits.
		for (byte b : data) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		// Two hex digits make each byte: "0a1f" gives 10 and 31.
		for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}
}
