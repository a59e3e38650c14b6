/*
 * Holds key/value attributes for one client session with a last-access time, which both
 * setAttribute and getAttribute refresh.
 */
package jex.util.sync.file.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class JexFileSyncSession {
	
	private Map<String,Object> _map = new ConcurrentHashMap<String,Object>();
	
	private long _lTime = System.currentTimeMillis();
	
	private String _strId = null;
	
	JexFileSyncSession() {
		Random random = new SecureRandom();		
		_strId = "SS"+System.currentTimeMillis()+"_"+random.nextDouble();
	}
	
	public String getId() {
		return _strId;
	}
	
	public void setAttribute(String key, Object value) {
		_map.put(key, value);
		_lTime = System.currentTimeMillis();
	}
	
	public Object getAttribute(String key) {
		_lTime = System.currentTimeMillis();
		return _map.get(key);
	}
	
	public long getLastAccessTime() {
		return _lTime;
	}
	
	public boolean isValidSession() {
		// Valid while less than 600000 ms, that is 10 minutes, have passed since the last access.
		if((System.currentTimeMillis() - _lTime) < 600000) return true;
		
		return false;
	}
	
	public void invalidate() {
		// Clears attributes only; removing the session from the pool is done by the manager.
		_map.clear();
	}
}
