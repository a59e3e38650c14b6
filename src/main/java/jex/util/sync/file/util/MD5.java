package jex.util.sync.file.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 Hash 처리.
 */
public class MD5 {

	private static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		}catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * MD5 Hash 를 구한다.
	 * @param data 원본
	 * @return 16 byte Hash
	 */
	public static byte[] getHash(byte[] data) {
		return getDigest().digest(data);
	}

	/**
	 * 파일 내용의 MD5 Hash 를 16진수 문자열로 구한다.
	 * @param file 파일
	 * @return 16진수 Hash 문자열
	 * @throws IOException
	 */
	public static String getHashString(File file) throws IOException {
		MessageDigest digest = getDigest();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buff = new byte[4096];
			int nSize = 0;
			while((nSize = in.read(buff)) != -1) {
				digest.update(buff, 0, nSize);
			}
		}finally {
			if (in != null) {
				try {in.close();} catch (Throwable e) {}
			}
		}

		StringBuilder result = new StringBuilder();
		for(byte b : digest.digest()) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
}
