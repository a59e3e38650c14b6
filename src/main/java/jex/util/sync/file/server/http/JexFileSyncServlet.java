/*
 * Serves file sync over HTTP POST. Each request's input and output streams are wrapped in a
 * JexFileSyncServerTRHandler. That handler is passed, with the root path from the servlet's init
 * parameter, to a JexFileSyncHandler, which then gets one process() call.
 */
package jex.util.sync.file.server.http;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.util.sync.file.server.JexFileSyncHandler;
import jex.util.sync.file.server.JexFileSyncServerTRHandler;
import jex.util.sync.file.server.exception.JexFileSyncEndException;

public class JexFileSyncServlet extends HttpServlet {
	public static final String KEY_PATH = "path" ;
	private String _strPath = null ;

	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) {
		// The path init parameter is required: if it is missing, getInitParameter returns null,
		// trim throws, and init fails.
		_strPath = config.getInitParameter(KEY_PATH).trim();
	}

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JexFileSyncServerTRHandler clientInfo = new JexFileSyncServerTRHandler(null, request.getInputStream(), response.getOutputStream(), true);
		JexFileSyncHandler handler = new JexFileSyncHandler(clientInfo, _strPath) ;

		try {
			// Each request gets exactly one process() call, unlike the socket server's loop; an
			// end exception simply lets the request complete normally.
			handler.process();
		}catch (JexFileSyncEndException e) {}
	}
}
