/*
 * Output stream wrapper that XORs each written byte with a repeating key before passing it on; the
 * static enc does the same over a whole array. Because XOR undoes itself, EncInputStream with the
 * same key restores the data, provided both key positions start together.
 */
package jex.util.sync.file.util;

import java.io.IOException;
import java.io.OutputStream;

public class EncOutputStream extends OutputStream {
	private OutputStream _out ;
	private byte[] _buffEncKey = null ;
	private int _nIndex = 0 ;

	public EncOutputStream(OutputStream out, byte[] encKey) {
		_out = out ;
		_buffEncKey = encKey ;
	}
	
	public void reset(){
		_nIndex = 0 ;
	}

	@Override
	public void flush() throws IOException {
		_out.flush() ;
	}

	@Override
	public void close() throws IOException {
		_out.close() ;
	}

	@Override
	public void write(int n) throws IOException {
		// OutputStream.write keeps only the low eight bits of n, so any higher bits of the XOR
		// result are discarded.
		_out.write(n ^ _buffEncKey[_nIndex++]) ;
		
		if ( _nIndex >= _buffEncKey.length ){
			_nIndex = 0 ;
		}
	}
	
	public static byte[] enc(byte[] plain, byte[] key) {
		byte[] result = new byte[plain.length] ; 
		
		int nIndex = 0 ;
		for(int i = 0 ; i < result.length ; i++) {
			result[i] = (byte)(plain[i] ^ key[nIndex++]);
			if ( nIndex >= key.length ){
				nIndex = 0 ;
			}
		}
		
		return result ;
	}
}
