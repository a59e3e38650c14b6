package jex.util.sync.file.util;

/**
 * Base64 변환.
 * <div>java.util.Base64 로 처리한다.</div>
 */
public class Base64 {

	public Base64() {}

	/**
	 * Base64 문자열로 변환한다.
	 * @param data 원본
	 * @return Base64 문자열
	 */
	public String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Base64 문자열을 원본으로 변환한다.
	 * @param data Base64 문자열
	 * @return 원본
	 */
	public byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
