/*
 * Hashes a string with MD5 and returns 16 lowercase hex characters cut from the middle of the full
 * 32-character digest.
 */
package com.pribetro.tomatobrowser.update;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	/**
	 * 获取MD5
	 */
	public static String md5(String originalString) {
		MessageDigest messageDigest = null;
		String md5 = "";
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so text with non-ASCII characters can
			// hash differently where that charset differs.
			messageDigest.update(originalString.getBytes());
			byte[] bytes = messageDigest.digest();
			// byte[]字节数组转换为16进制字符串的正确姿势
			StringBuffer stringBuffer = new StringBuffer("");
			for (int i = 0; i < bytes.length; i++) {
				// Java bytes are signed; adding 256 maps negatives into 0..255, e.g. byte -1
				// becomes 255, printed "ff", and byte 5 becomes "05".
				int val = bytes[i];
				if (val < 0) {
					val += 256;
				}
				if (val < 16) // 每个字节用16进制表示的话，使用两个字符，
					stringBuffer.append("0"); // 所以小于16的需要在前面补一个0
				stringBuffer.append(Integer.toHexString(val));
			}
			// Keeps hex characters 8 to 23, which are digest bytes 4 to 11.
			md5 = stringBuffer.toString().substring(8, 24); // 16位
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Still empty when MD5 is unavailable.
		return md5;
	}

}
