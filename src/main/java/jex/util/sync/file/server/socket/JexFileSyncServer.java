package jex.util.sync.file.server.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jex.util.sync.file.server.IJexFileSyncEventListener;
import jex.util.sync.file.server.JexFileSyncHandler;
import jex.util.sync.file.server.JexFileSyncServerTRHandler;
import jex.util.sync.file.server.exception.JexFileSyncEndException;

/**
 * 파일 동기화 서버
 */
public class JexFileSyncServer {
	private JexFileSyncHandler _handler = null ;

	public JexFileSyncServer(JexFileSyncServerTRHandler handler, String path) {
		_handler = new JexFileSyncHandler(handler, path) ;
	}
	
	public JexFileSyncServer(Socket socket, InputStream in, OutputStream out, String path) {
		_handler = new JexFileSyncHandler(new JexFileSyncServerTRHandler(socket, in, out, null, false), path);
	}

	public JexFileSyncServer(Socket socket, InputStream in, OutputStream out, String path, byte[] header) {
		_handler = new JexFileSyncHandler(new JexFileSyncServerTRHandler(socket, in, out, header, false), path);
	}

	/**
	 * 이벤트 리스너 설정
	 * @param listener 동기화 이벤트 리스너
	 */
	public void setEventListener(IJexFileSyncEventListener listener) {
		_handler.setEventListener(listener);
	}

	/**
	 * 이벤트 리스너 반환
	 * @return 동기화 이벤트 리스너
	 */
	public IJexFileSyncEventListener getEventListener() {
		return _handler.getEventListener();
	}

	private JexFileSyncHandler getJexFileSyncHandler() {
		return _handler;
	}

	/**
	 * 파일 동기화 전송 처리 요청
	 */
	public void process() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				getJexFileSyncHandler().process();
			} catch ( JexFileSyncEndException se ) {
				return;
			} catch ( IOException ie ) {
				ie.printStackTrace();
				return;
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		}
	}

	public void close() {
		if ( _handler != null ) {
			try {
				_handler.close();
			}catch(Throwable e) {}
		}
	}
}
