/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16 digest bytes as 32 hex characters.
 */
package cn.draritro.sdk.util;

import java.security.MessageDigest;

public class EncoderUtil {

	/**
	 * md5, 32位小写十六进制
	 */
	public static String encodeByMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes positive, and %02x pads: -1 gives ff and
				// 5 gives 05.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
