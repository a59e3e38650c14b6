/*
 * Input stream wrapper that XORs each byte read with a repeating key; the static dec applies the
 * same XOR to a whole array. The key position advances once per byte and wraps to 0 at the end of
 * the key. reset() rewinds it to the start of the key.
 */
package jex.util.sync.file.util;

import java.io.IOException;
import java.io.InputStream;

public class EncInputStream extends InputStream {
	private InputStream _input ;
	private byte[] _buffEncKey = null ;
	private int _nIndex = 0 ;

	public EncInputStream(InputStream input, byte[] encKey) {
		_input = input ;
		_buffEncKey = encKey ;
	}

	@Override
	public void reset(){
		_nIndex = 0 ;
	}
	
	@Override
	public synchronized int read() throws IOException {
		int n = _input.read() ;
		if ( n == -1 ){
			return -1 ;
		}
		// Example: with key {0x0F,0xF0}, the bytes 0x12, 0x34, 0x56 read as 0x1D, 0xC4, 0x59. The
		// & 0xFF keeps the result in 0..255, so it can never look like -1.
		n = ( n ^ _buffEncKey[_nIndex++] ) & 0xFF ;

		if ( _nIndex >= _buffEncKey.length ){
			_nIndex = 0 ;
		}

		return n ;
	}
	
	@Override
	public int available() throws IOException {
		return _input.available() ;
	}

	@Override
	public void close() throws IOException {
		_input.close() ;
	}

	@Override
	public boolean markSupported() {
		return false ;
	}
	
	public static byte[] dec(byte[] enc, byte[] key) {
		byte[] result = new byte[enc.length] ; 
		
		int nIndex = 0 ;
		for(int i = 0 ; i < result.length ; i++) {
			result[i] = (byte)(enc[i] ^ key[nIndex++]) ;
			if (nIndex >= key.length ) {
				nIndex = 0 ;
			}
		}
		
		return result ;
	}
}
