/*
 * Keeps all sessions in one static table keyed by id and drops expired ones.
 */
package jex.util.sync.file.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 세션관리 .
 *
 */
public class JexFileSyncSessionManager {

	private static Hashtable<String,JexFileSyncSession> _pool = new Hashtable<String,JexFileSyncSession>();
	
	public static JexFileSyncSession getSession(String sessionId, boolean create) {
		JexFileSyncSession result = null;
		
		if(sessionId != null) {
			result = _pool.get(sessionId);
			// An expired session is cleared and treated as absent, so with create set a new one
			// replaces it.
			if(result != null && !result.isValidSession()) {
				result.invalidate();
				result = null;
			}
		}
		
		if(result == null && create) {
			result = new JexFileSyncSession();
			_pool.put(result.getId(), result);
		}
		
		// Every lookup also sweeps the whole table, removing and clearing each expired session.
		checkSession();
		
		return result;
	}
	
	private static synchronized void checkSession() {
		Enumeration<String> enu = _pool.keys();
		
		String strKey = null;
		JexFileSyncSession session = null;
		
		while(enu != null && enu.hasMoreElements()) {
			strKey = enu.nextElement();
			session = _pool.get(strKey);
			
			if(session != null && !session.isValidSession()) {
				_pool.remove(strKey);
				session.invalidate();
			}				
		}
	}
}
