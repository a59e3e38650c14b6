/*
 * Server side of one connection's message exchange. readJSON treats every message as a handshake
 * until a session is bound, then returns message bodies. The session, looked up by id in
 * JexFileSyncSessionManager, holds the encryption key, from which an encrypting output stream is
 * built; the server reads without a decrypting stream.
 */
package jex.util.sync.file.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jex.util.sync.file.JexFileSyncTRHandler;
import jex.util.sync.file.util.EncInputStream;
import jex.util.sync.file.util.EncOutputStream;
import jex.util.sync.file.util.SyncConst;

import org.json.simple.JSONObject;

/**
 * 소켓을 이용하여 SERVER 기능분할.
 *
 */
public class JexFileSyncServerTRHandler extends JexFileSyncTRHandler {

	private JexFileSyncSession _session = null;
	
	private byte[] _header = null;

	private EncOutputStream _encOut = null;
	
	private boolean _bHttp = false;

	/**
	 * 생성자.
	 * 
	 * @param socket 접속 Socket
	 * @param in 입력 stream
	 * @param out 출력 stream
	 */
	public JexFileSyncServerTRHandler(Socket socket, InputStream in, OutputStream out, boolean http) {
		this(socket,in,out,null,http);
	}
	/**
	 * 생성자.
	 * 
	 * @param socket 접속 Socket
	 * @param in 입력 stream
	 * @param out 출력 stream
	 */
	public JexFileSyncServerTRHandler(Socket socket, InputStream in, OutputStream out, byte[] header, boolean http) {
		super(socket,in,out);		
		_header = header;
		_bHttp = http;
	}
	
	public JSONObject readJSON(JSONObject request) throws IOException {
		for(;;) {
			if(request != null) write(request);
			
			byte[] data = read();
			JSONObject json = toJSON(data);
			
			if(getSessionId() == null) {
				
				handShake(data);
				// In HTTP mode one request carries only the handshake, so its reply ends the
				// exchange; on a socket the loop goes on to read the next message.
				if(_bHttp) return null;
			} else {
			
				return getBody(json);
			}
		}
	}
	
	public byte[] read() throws IOException {
		
		// A header given to the constructor is returned by the first read() only and then cleared;
		// later reads come from the stream.
		if(_header!= null) {
			byte[] buff = _header;
			_header = null;
			return buff;
		}
		
		return super.read();
	}
	
	public String getSessionId() {
		return _session != null ? _session.getId() : null;
	}
	
	public void setSessionId(String id) {
		// Only an existing, unexpired session is bound; otherwise _session stays null and the next
		// message is treated as a handshake again.
		_session = JexFileSyncSessionManager.getSession(id, false);
		if(this.getEncKey() != null) {		
			try {
				_encOut = new EncOutputStream(getOutputStream(),this.getEncKey());
			} catch (IOException ie) {
				// Wrapped because setSessionId declares no checked exception.
				throw new RuntimeException(ie);
			}
		}
	}	

	public byte[] getEncKey() {
		return _session != null ? (byte[]) _session.getAttribute(SyncConst.KEY_SESSION_ID) : null;
	}
	
	public byte[] decrypt(byte[] buff) throws IOException {
		return EncInputStream.dec(buff, getEncKey());
	}
	
	public byte[] encrypt(byte[] buff) throws IOException {
		return EncOutputStream.enc(buff, getEncKey());
	}
	
	public EncOutputStream getEncOutputStream() {
		return _encOut;
	}
	
	public EncInputStream getEncInputStream() {
		return null;
	}
}
