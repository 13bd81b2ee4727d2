package cn.dordator.lbs.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

	/**
	 * SHA-1 of the UTF-8 bytes as 40 lowercase hex characters.
	 */
	public static String sha1Hex(String data) {
		return digestHex("SHA-1", data);
	}

	/**
	 * The middle 16 of the 32 hex characters of the MD5.
	 */
	public static String md5Short(String data) {
		return digestHex("MD5", data).substring(8, 24);
	}

	private static String digestHex(String algorithm, String data) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(data.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
