/*
 * Turns a URI string into a file name: the MD5 digest of its bytes in the platform default
 * charset, written in base 36.
 */
package com.ef.efekta.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator implements FileNameGenerator {

	private static final String HASH_ALGORITHM = "MD5";
	private static final int RADIX = 10 + 26;// 10 digits and 26 letters

	@Override
	public String generate(String uri) {
		byte[] md5 = computeMd5(uri.getBytes());
		// The 16 digest bytes are read as a signed number. abs drops any minus sign, leaving only
		// digits and lowercase letters.
		BigInteger bi = new BigInteger(md5).abs();
		return bi.toString(RADIX);
	}

	private byte[] computeMd5(byte[] data) {
		byte[] digest = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(HASH_ALGORITHM);
			md.update(data);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

}
