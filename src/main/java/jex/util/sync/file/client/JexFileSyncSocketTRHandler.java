/*
 * Client side of the sync protocol over a plain socket, and also the base of the HTTP client.
 * Streams are opened lazily from a socket connected to the stored ip and port unless a socket was
 * passed in. readJSON sends a request and reads replies: a handshake reply yields the session id
 * and the key later used to decrypt and encrypt, and the request is then sent again. Before the
 * handshake, encrypt and decrypt return their input unchanged.
 */
package jex.util.sync.file.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jex.util.sync.file.JexFileSyncTRHandler;
import jex.util.sync.file.util.EncInputStream;
import jex.util.sync.file.util.EncOutputStream;
import jex.util.sync.file.util.MD5;
import jex.util.sync.file.util.SeedAlg;
import jex.util.sync.file.util.SyncConst;

import org.json.simple.JSONObject;

/**
 * 소켓을 이용하여 CLIENT 기능분할.
 *
 */
public class JexFileSyncSocketTRHandler extends JexFileSyncTRHandler {
		
	/** 1차 보내기시 사용할 키. 송신시 사용할 KEY */
	private byte[] _buffSendKey = null;
	/** 2차 암호화 처리용 KEY. 수신시 사용할 키. */
	private byte[] _buffEncKey = null;
	/** 세션ID */
	private String _strSessionId = null;
	
	/** 암호화 처리용. */
	private EncInputStream _encInput = null;
	

	/** IP */
	private String _strIp = null;
	/** PORT */
	private int _nPort = 0;
	
		
	public JexFileSyncSocketTRHandler(String ip, int port) {
		super(null,null,null);
		this._strIp = ip;
		this._nPort = port;
	}

	
	/**
	 * 생성자.
	 * 
	 * @param socket 접속 Socket
	 * @param in 입력 stream
	 * @param out 출력 stream
	 */
	public JexFileSyncSocketTRHandler(Socket socket, InputStream in, OutputStream out) {
		super(socket,in,out);
	}
	
	protected Socket getSocket() throws IOException {
		if(_socket == null) {
			// Connects on first use when no socket was given to the constructor.
			_socket = new Socket(_strIp,_nPort);
		}
		return _socket;
	}
	
	protected InputStream getInputStream() throws IOException {
		if(_in == null) _in = getSocket().getInputStream();
		
		return _in;
	}

	protected OutputStream getOutputStream() throws IOException {		
		if(_out == null) _out = getSocket().getOutputStream();
		
		return _out;
	}
	
	public JSONObject readJSON(JSONObject request) throws IOException {
		
		for(;;) {
			// A handshake reply makes the loop send the same request again, now with session id
			// and key in place; any other reply ends the loop with its body.
			if(request != null) write(request);
			
			JSONObject json = readJSON();
			
			if(SyncConst.VALUE_TR_CD_HANDSHAKE.equals(json.get(SyncConst.KEY_TR_CD))) {
				//=======================================================================
				// 핸드쉐이크 처리.
				//=======================================================================
				String strSession = (String) json.get(SyncConst.KEY_ENC_SESSION);
				String strSessionId = (String) json.get(SyncConst.KEY_SESSION_ID);

				// The session key arrives Base64-encoded and SEED-encrypted under the MD5 hash of
				// the bytes this client last wrote, so write(byte[], InputStream) must have run
				// before this reply is read.
				byte[] encBuff = new SeedAlg(MD5.getHash(_buffSendKey)).decrypt(getBase64().decode(strSession));	
				
				setSessionId(strSessionId);
				_buffEncKey = encBuff;				
				_encInput = new EncInputStream(super.getInputStream(),_buffEncKey);

			} else {
				return getBody(json);
			}
		}
	}
	
	protected void write(byte[] buff, InputStream in) throws IOException {
		// Kept so that a following handshake reply can be decrypted with a key derived from these
		// bytes.
		_buffSendKey = buff;
		
		super.write(buff, in);
	}
	
	public EncInputStream getEncInputStream() throws IOException {
		return _encInput;
	}
	
	protected byte[] read(int size) throws IOException {
		return super.read(size);
	}
	
	protected byte[] readEnc(int size) throws IOException {
		return super.readEnc(size);
	}	
	
	public String getSessionId() {
		return _strSessionId;
	}
	
	public void setSessionId(String id) {
		this._strSessionId = id;
	}
	
	public byte[] getEncKey() {
		return _buffEncKey;
	}
	
	public byte[] decrypt(byte[] buff) throws IOException {
		// There is no key before the handshake, so data passes through as is.
		if(getEncKey() == null) return buff;
		
		return EncInputStream.dec(buff, getEncKey());
	}
	
	public byte[] encrypt(byte[] buff) throws IOException {
		if(getEncKey() == null) return buff;
		
		return EncOutputStream.enc(buff, getEncKey());
	}

	public EncOutputStream getEncOutputStream() throws IOException {
		return null;
	}
}
