/*
 * Client transport that carries each exchange as its own HTTP POST instead of a socket connection.
 * It reuses the socket handler's message writing, handshake and key handling, and supplies streams
 * taken from a lazily opened HttpURLConnection. Each write closes the previous connection, so a
 * request and its response share one connection and the next write starts a new one.
 */
package jex.util.sync.file.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jex.util.sync.file.util.EncInputStream;

/**
 * <pre>
 * Description
 *   This is the source code used in JexLaunch.
 * </pre>
 */
public class JexFileSyncHttpTRHandler extends JexFileSyncSocketTRHandler {
	
	// HTTP 접속시 필요항. 
	private URL _url = null;
	
	private HttpURLConnection _conn = null;
	private OutputStream _out = null;
	private InputStream _in = null;
	private EncInputStream _encInput = null; 

	/**
	 * 생성자.
	 * 
	 * @param url 서버 주소 = http://localhost:8085/fileServer<br>
	 */
	public JexFileSyncHttpTRHandler(String url) throws IOException {
		// No socket or streams are passed up; the overridden stream getters take them from the
		// HTTP connection instead.
		super(null,null,null);
		this._url = new URL(url);
	}

	protected void write(byte[] buff, InputStream in) throws IOException {

		// A connection left from the previous exchange is closed first, so this write goes out on
		// a fresh POST.
		if(_conn != null) close();

		super.write(buff,in);
		
		// Any reply other than 200 is raised as an IOException carrying the code, before the
		// caller reads the response.
		getConnection().connect();
		
		if(
	    	getConnection().getResponseCode() != HttpURLConnection.HTTP_OK
	    ) throw new IOException("http response code :: " + getConnection().getResponseCode());
	}
	
	public URL getURL() {
		return _url;
	}
	
	private HttpURLConnection getConnection() throws IOException {
		if(_conn == null) {
			
			_conn = (HttpURLConnection) getURL().openConnection();
			_conn.setRequestMethod("POST");
			_conn.setInstanceFollowRedirects(false);
			_conn.setDoInput(true);
			_conn.setDoOutput(true);
			_conn.setUseCaches(false);
		}
		return _conn;
	}
	
	protected InputStream getInputStream() throws IOException {
		if(_in == null) _in = getConnection().getInputStream();
		
		return _in;
	}
	
	protected OutputStream getOutputStream() throws IOException {		
		if(_out == null) {
			_out = getConnection().getOutputStream();
		}
		
		return _out;
	}
	
	public EncInputStream getEncInputStream() throws IOException {
		// Built lazily over the response stream with the key from the handshake; close() drops it
		// so the next response gets a new wrapper.
		if(_encInput == null) _encInput = new EncInputStream(getInputStream(),getEncKey());
		return _encInput;
	}

	/**
	 * Each part is closed on its own with errors ignored and then nulled, so the getters open new
	 * ones on the next use.
	 */
	public void close() {
		
		if(_in != null) {
			try { 
				_in.close(); 
			} catch (Throwable ignore) { }

			_in = null;
			_encInput = null; 
		}
		if(_out != null) {
			try { 
				_out.close(); 
			} catch (Throwable ignore) { }

			_out = null;
		}
		if(_conn != null) {
			try { 
				_conn.disconnect(); 
			} catch (Throwable ignore) { }

			_conn = null;
		}

	}
}
