/*
 * Encrypts and decrypts byte arrays with the SEED block cipher and PKCS7 padding; both public
 * methods delegate to process, which builds a fresh cipher keyed with the stored key on every
 * call.
 */
package jex.util.sync.file.util;

import java.io.IOException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED 암호화 (BouncyCastle SEEDEngine, PKCS7 padding).
 */
public class SeedAlg {
	private byte[] _buffKey = null;

	/**
	 * 생성자.
	 * @param key 16 byte 키
	 */
	public SeedAlg(byte[] key) {
		_buffKey = key;
	}

	public byte[] encrypt(byte[] data) throws IOException {
		return process(true, data);
	}

	public byte[] decrypt(byte[] data) throws IOException {
		return process(false, data);
	}

	private byte[] process(boolean encrypt, byte[] data) throws IOException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
		cipher.init(encrypt, new KeyParameter(_buffKey));

		// Output size is an upper bound: encrypting 20 bytes yields 32, but decrypting strips
		// padding, so the buffer is trimmed below.
		byte[] result = new byte[cipher.getOutputSize(data.length)];
		int nLength = cipher.processBytes(data, 0, data.length, result, 0);
		try {
			// Bad padding or a wrong key surfaces here as an IOException.
			nLength += cipher.doFinal(result, nLength);
		}catch (InvalidCipherTextException e) {
			throw new IOException("SEED 처리 오류", e);
		}

		byte[] buff = new byte[nLength];
		System.arraycopy(result, 0, buff, 0, nLength);
		return buff;
	}
}
