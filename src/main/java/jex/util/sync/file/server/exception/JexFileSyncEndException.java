/*
 * Unchecked exception that the servlet and socket server catch as the signal to stop a sync
 * session.
 */
package jex.util.sync.file.server.exception;

public class JexFileSyncEndException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
