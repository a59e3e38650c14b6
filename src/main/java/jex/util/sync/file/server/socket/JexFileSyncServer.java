/*
 * Socket-based file sync server. main accepts connections on a port and starts one thread per
 * client; each thread wraps its streams in a JexFileSyncServerTRHandler and a JexFileSyncHandler
 * rooted at the given path. process() calls the handler again and again until the thread is
 * interrupted, the handler throws JexFileSyncEndException, or an IOException occurs. Any other
 * throwable is printed and the loop continues. close() hands cleanup to the handler.
 */
package jex.util.sync.file.server.socket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import jex.util.sync.file.server.IJexFileSyncEventListener;
import jex.util.sync.file.server.JexFileSyncHandler;
import jex.util.sync.file.server.JexFileSyncServerTRHandler;
import jex.util.sync.file.server.exception.JexFileSyncEndException;
import jex.util.sync.file.util.JexFileSyncUtil;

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
		// An end exception or an IOException returns. Any other Throwable is only logged before
		// the next process() call, so an error that keeps recurring is printed on every pass until
		// the thread is interrupted.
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

	/**
	 * Errors from closing are swallowed, so close can be called from a finally block without
	 * masking an earlier exception.
	 */
	public void close() {
		if ( _handler != null ) {
			try {
				_handler.close();
			}catch(Throwable e) {}
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> param = JexFileSyncUtil.toMap(args, true);
		System.out.println("Input :: " + param);

		// port and path are required; lengthmask is optional.
		if(JexFileSyncUtil.isBlank(param.get("port"))
				|| JexFileSyncUtil.isBlank(param.get("path"))) {
			System.out.println("입력값 오류 입니다.");
			System.out.println("ex) java JexFileSyncServer port=7272 path=/home/test/Root lengthmask=000000000(option)");
			System.exit(0);
		}
		final String strPath = param.get("path");
		final String strLengthMask = param.get("lengthmask");

		ServerSocket server = new ServerSocket(Integer.parseInt(param.get("port")));
		System.out.println("서버를 시작 합니다. PORT :: " + server.getLocalPort() + " Path :: " + strPath);

		// The accept loop never ends, and each client runs on its own new, unpooled thread.
		for(;;) {
			final Socket socket = server.accept();
			new Thread() {
				public void run() {
					JexFileSyncServer syncServer = null;
					try {
						JexFileSyncServerTRHandler handler = new JexFileSyncServerTRHandler(socket, socket.getInputStream(), new BufferedOutputStream(socket.getOutputStream()), false);
						if(JexFileSyncUtil.isBlank(strLengthMask) == false) {
							// Only the length of the lengthmask string is used, not its
							// characters; for example, lengthmask=000000000 gives a mask length of
							// 9.
							handler.setLengthMask(strLengthMask.length());
						}
						syncServer = new JexFileSyncServer(handler, strPath);
						syncServer.process();
					} catch(Throwable t) {
						t.printStackTrace();
					} finally {
						// If the sync server was built, its close does the cleanup. Otherwise the
						// raw socket is closed here, so a failure before construction does not
						// leave it open.
						if(syncServer != null) {
							syncServer.close();
						} else {
							try{socket.close();}catch(Throwable e){}
						}
					}
				}
			}.start();
		}
	}
}
