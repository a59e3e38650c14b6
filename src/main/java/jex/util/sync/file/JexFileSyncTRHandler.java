/*
 * Frames, encrypts and parses the JSON messages that the sync client and server exchange over a
 * pair of streams. Each frame is a zero-padded decimal length, then the type marker bytes, then a
 * JSON envelope whose body is the Base64 of the encrypted request. File data may follow through
 * the encrypted stream, behind a fixed marker. Subclasses supply the session id, the key and the
 * cipher streams. toJSON records any session id it sees, and handShake issues a new session and a
 * random key when none is known yet.
 */
package jex.util.sync.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;

import jex.util.sync.file.server.JexFileSyncSession;
import jex.util.sync.file.server.JexFileSyncSessionManager;
import jex.util.sync.file.util.Base64;
import jex.util.sync.file.util.EncInputStream;
import jex.util.sync.file.util.EncOutputStream;
import jex.util.sync.file.util.MD5;
import jex.util.sync.file.util.SeedAlg;
import jex.util.sync.file.util.SyncConst;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class JexFileSyncTRHandler {
	
	/**
	 * Written into the encrypted stream ahead of file data; the receiver compares it with this
	 * value and fails with an error when they differ.
	 */
	public static final String ENC_KEY = JexFileSyncTRHandler.class.getName();
	public static final int ENC_KEY_LENGTH = ENC_KEY.getBytes().length;
	
	protected Socket 		_socket 	= null;
	protected InputStream 	_in 		= null;
	protected OutputStream 	_out 		= null;
	private Base64			_base64 	= null;
	private DecimalFormat 	_format   	= null;
	private JSONParser 		_parser  	= new JSONParser();
	/**
	 * Width of the length prefix: nine digits by default, so a length of 130 is sent as 000000130.
	 */
	private String 			_strLengthMask = "000000000";

	public JexFileSyncTRHandler(Socket socket, InputStream in, OutputStream out) {
		_socket	= socket;
		_in 	= in;
		_out 	= out;
	}

	/*
	 *  Header 길이를 처리하기 위한 secton
	 */
	protected DecimalFormat getLengthFormat() {		
		// The format is cached on first use, so setLengthMask must run before the first write to
		// change the prefix width.
		if(_format == null){
			_format = new DecimalFormat(getLengthMask());
		}		
		return  _format;
	}
	/**
	 * Only the count matters: the mask becomes that many zeros, and read() takes exactly that many
	 * bytes as the length.
	 */
	public void setLengthMask(int length){
		_strLengthMask = "";
		for(int i = 0; i < length; i ++){
			_strLengthMask += "0";
		}
	}
	public String getLengthMask(){
		return _strLengthMask;
	}
	
	abstract public String getSessionId();
	abstract public void setSessionId(String strSID);	
	abstract public byte[] getEncKey();
	abstract public byte[] decrypt(byte[] buff) throws IOException;
	abstract public byte[] encrypt(byte[] buff) throws IOException;
	abstract public EncOutputStream getEncOutputStream() throws IOException;
	abstract public EncInputStream getEncInputStream() throws IOException;
	protected Socket getSocket() throws IOException {
		return _socket;
	}
	protected InputStream getInputStream() throws IOException {
		return _in;
	}
	protected OutputStream getOutputStream() throws IOException {
		return _out;
	}
	protected void setSocket(Socket socket) {
		_socket = socket;
	}
	protected void setInputStream(InputStream in) {
		_in = in;
	}
	protected void setOutputStream(OutputStream out) {
		_out = out;
	}
	public JSONObject readJSON() throws IOException {	
		return toJSON(read());
	}
	public byte[] read() throws IOException{
		// The prefix counts the type marker plus the JSON, so the returned bytes still begin with
		// the marker, which toJSON strips.
		byte[] buffLength = read(getLengthMask().length());
		int nLength = Integer.parseInt(new String(buffLength));
		return read(nLength);	
	}
	public JSONObject getBody(JSONObject json) throws IOException {		
		try{
			String strBody = (String)json.get(SyncConst.KEY_JSON_BODY);
			// Without a key the envelope itself is returned, undecoded.
			if(getEncKey() == null){
				return json;
			}
			
			// Reverses write(json, in): Base64-decode the body, decrypt it with the session key,
			// then parse it.
			String strDecString = new String(EncInputStream.dec(getBase64().decode(strBody), getEncKey()));
			
			return (JSONObject) getJSONParser().parse(strDecString);
		}
		catch(Throwable t){
			IOException ie = new IOException();
			ie.initCause(t);
			throw ie;
		}	
	}

	protected byte[] read(int size) throws IOException {	
		return read(getInputStream(), size);
	}
	protected byte[] readEnc(int size) throws IOException {	
		return read(getEncInputStream(), size);
	}
	/**
	 * Blocks until exactly size bytes arrive, reading at most 1024 per call; a size of 0 returns
	 * an empty array, and end of stream before size bytes throws.
	 */
	private byte[] read(InputStream in, int size) throws IOException{
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 256));
		
		/*
		 * 전문 본문을 읽는다.
		 */
		int nDataLength = size;
		int 		nReadSize	= Math.min(1024, nDataLength);
		byte[] 	buff 		= new byte[nReadSize];
		int	 	nRead		= -1;
		while(nDataLength > 0){		
			nReadSize = Math.min(1024, nDataLength);
			nRead = in.read(buff, 0, nReadSize);
			if(nRead == -1){
				throw new IOException("InputStream close -1");
			}
			out.write(buff, 0, nRead);
			nDataLength = nDataLength - nRead;
		}
		return out.toByteArray();
	}
	public void write(JSONObject json) throws IOException {
		write(json, null);		
	}
	public void write(JSONObject json, InputStream in) throws IOException {
		JSONObject jsonData = new JSONObject();
		jsonData.put(SyncConst.KEY_JEX_TYPE, SyncConst.VALUE_JEX_TYPE);
		if(getSessionId() != null){
			jsonData.put(SyncConst.KEY_SESSION_ID, getSessionId());	
		}
		// Only the body is encrypted; the type and session id stay readable, so toJSON can pick up
		// the session id before any decryption.
		jsonData.put(SyncConst.KEY_JSON_BODY, getBase64().encode(encrypt(json.toJSONString().getBytes())));
		write(jsonData.toJSONString().getBytes(), in);
	
	}
	protected void write(byte[] buff, InputStream in) throws IOException {
		// The length covers the marker and buff but not any file data that follows; the reader
		// consumes that data separately, using the size given in the JSON.
		getOutputStream().write(getLengthFormat().format(buff.length + SyncConst.VALUE_JEX_TYPE_BYTES_LENGTH).getBytes());
		getOutputStream().write(SyncConst.VALUE_JEX_TYPE_BYTES);
		getOutputStream().write(buff);
		if(in != null){
			byte[] buffFile = new byte[1024];
			int nSize 	= 0;
			// The marker goes first so the receiver's check can confirm the encrypted stream
			// before reading file bytes.
			getEncOutputStream().reset();
			getEncOutputStream().write(ENC_KEY.getBytes());
			while((nSize = in.read(buffFile)) != -1){
				getEncOutputStream().write(buffFile, 0, nSize);
			}
		}
		
		getOutputStream().flush();
	}
	protected boolean handShake(byte[] header) throws IOException {
		try{
			// Parsing may set the session id as a side effect; a header that fails to parse is
			// ignored and treated as coming from a new client.
			toJSON(header);
		}
		catch(Throwable e){}		
		if(getSessionId() != null){
			return true;
		}
		
		// HandShake
		byte[] buffHeader = null;
		byte[] buffEncKey = makeEncKey();
		// Strip the type marker so that the hash is taken over the JSON alone.
		if(new String(header).startsWith(SyncConst.VALUE_JEX_TYPE)){
			buffHeader = new byte[header.length - SyncConst.VALUE_JEX_TYPE_BYTES_LENGTH];
			System.arraycopy(header, SyncConst.VALUE_JEX_TYPE_BYTES_LENGTH, buffHeader, 0, buffHeader.length);
		}
		else{
			buffHeader = header;
		}
		
		JexFileSyncSession session = JexFileSyncSessionManager.getSession(null, true);
		
		JSONObject objResult = new JSONObject();
		objResult.put(SyncConst.KEY_TR_CD, SyncConst.VALUE_TR_CD_HANDSHAKE);
		// The new key is sent only in encrypted form, keyed by the MD5 of the stripped header; the
		// clear key stays in the new session.
		objResult.put(SyncConst.KEY_ENC_SESSION, getBase64().encode(new SeedAlg(MD5.getHash(buffHeader)).encrypt(buffEncKey)));
		objResult.put(SyncConst.KEY_SESSION_ID, session.getId());	
		session.setAttribute(SyncConst.KEY_SESSION_ID, buffEncKey);
					
		write(objResult.toJSONString().getBytes(), null);
		return true;
	}
	private byte[] makeEncKey(){
		byte[] result = new byte[50];
		Random random = new SecureRandom();		
		for(int i = 0; i < result.length; i ++){
			result[i] = getNextRandom(random);
		}		
		return result;
	}
	private byte getNextRandom(Random random){
		// nextInt(126) yields 0 to 125 and zero is retried, so every key byte is between 1 and
		// 125.
		byte result = (byte) random.nextInt(126);		
		while(result <= 0 || result >= 127){
			result = (byte) random.nextInt(126);
		}		
		return result;
	}
	protected JSONParser getJSONParser(){
		return _parser;
	}
	protected Base64 getBase64(){
		if(_base64 == null){
			_base64 = new Base64();
		}
		return _base64;
	}
	/*
	 * 자원 해제
	 */
	public void close(){
		
		// Each resource is closed on its own with errors ignored and then nulled, so a second call
		// to close does nothing.
		if(_in != null){
			try{_in.close();}catch(Throwable e){}
			_in = null;
		}
		
		if(_out != null){
			try{_out.close();}catch(Throwable e){}
			_out = null;
		}
		
		if(_socket != null){
			try{_socket.close();}catch(Throwable e){}
			_socket = null;
		}
	}
	/*
	 * JSONObject 변환
	 */
	protected JSONObject toJSON(byte[] buff) throws IOException {
		try{
			String strJSON = new String(buff);
			 
			// The marker prefix is optional, so frames with and without it parse the same way.
			if(strJSON.startsWith(SyncConst.VALUE_JEX_TYPE)){
				strJSON = strJSON.substring(SyncConst.VALUE_JEX_TYPE.length());
			}
					
			JSONObject json = (JSONObject)getJSONParser().parse(strJSON);	
			
			String strSID = (String)json.get(SyncConst.KEY_SESSION_ID);
			
			if(strSID != null){
				setSessionId(strSID);
			}
			
			return json;
		}
		catch(Throwable t){
			IOException ie = new IOException();
			ie.initCause(t);
			throw ie;
		}				
	}
}
