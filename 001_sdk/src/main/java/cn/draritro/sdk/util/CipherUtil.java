/*
 * Encrypts and decrypts strings with AES under a string key, and turns every failure into an empty
 * string.
 */
package cn.draritro.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通讯及本地文件加解密: AES-128/CBC/PKCS5Padding, 16位密钥同时作为 iv,
 * 密文为 URL 安全的 base64(无填充、不换行), 可直接放入 url 参数
 */
public class CipherUtil {

	/**
	 * Uses the URL-safe alphabet with '-' and '_', no '=' padding and no line breaks. decrypt must
	 * use the same flags to read the text back.
	 */
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	public static String encrypt(String text, String key) {
		// A null input gives an empty result, while an empty string still encrypts to one padded
		// block.
		if (text == null) {
			return "";
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(out, FLAGS);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String decrypt(String text, String key) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, FLAGS));
			return new String(out, "UTF-8");
		} catch (Exception e) {
			DebugLog.logObject("decrypt failed: " + e);
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The key's UTF-8 bytes serve as both the key and the iv, so they must come to exactly 16
		// bytes; otherwise init throws and the caller gets an empty string.
		byte[] keyBytes = key.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
		return cipher;
	}
}
