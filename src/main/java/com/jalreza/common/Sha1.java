/*
 * Hashes a string's UTF-8 bytes with SHA-1 and writes the 20-byte digest as 40 lowercase hex
 * digits.
 */
package com.jalreza.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {
	// インスタンス化禁止
	private Sha1() {
	}

	// 文字列のSHA-1を16進文字列で返す
	public static String generate(String aText)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA-1");
		final StringBuilder hex = new StringBuilder();
		for (byte b : md.digest(aText.getBytes("UTF-8"))) {
			// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
			// exactly two digits, e.g. -1 gives ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
