/*
 * Serves one connected client: each process() call reads one message and, by its TR code, answers
 * with a version list file, a synced file, or ends the session. Paths from the client are built
 * under the root path given at construction and checked with isInside before any file is opened,
 * so group, item and file names cannot step out of their directories. A registered listener is
 * told of accept, list, file, error and end events; its exceptions are swallowed so it cannot stop
 * a transfer.
 */
package jex.util.sync.file.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import jex.util.sync.file.server.exception.JexFileSyncEndException;
import jex.util.sync.file.util.SyncConst;

import org.json.simple.JSONObject;

/**
 * 한명의 접속자에 대한 처리.
 *
 */
public class JexFileSyncHandler {
	
	public static final String KEY_SYS_JEX_DEBUG_MODE = "JEX.debug"; 

	/** 접속자 */
	private JexFileSyncServerTRHandler _handler = null;
	
	/** 경로 */
	private String _strPath = null;
	
	/** 이벤트 처리용. */
	private IJexFileSyncEventListener _listener = null;
	
	/**
	 * Set once the accept event has fired, so accept is reported only for the first non-null
	 * message.
	 */
	private boolean _bInit = false;

	
	/**
	 * 생성자.
	 * 
	 * @param clientInfo 접속자
	 * @param path 경로
	 */
	public JexFileSyncHandler(JexFileSyncServerTRHandler clientInfo, String path) {
		this._handler = clientInfo;
		this._strPath = path;
	}
	
	private boolean isDebug() {
		try {
			// Read on every call, so the debug property can be switched while the server runs; any
			// value other than true, ignoring case, means off.
			return Boolean.parseBoolean(System.getProperty(KEY_SYS_JEX_DEBUG_MODE,"false").trim());
		}catch(Throwable e) {
			return false;
		}
	}
	
	/**
	 * 
	 * @return JexFileSyncServerTRHandler
	 */
	private JexFileSyncServerTRHandler getTrHandler() {
		return _handler;
	}
	
	/**
	 * 리스너 등록.
	 * 
	 * @param listener 리스너
	 */
	public void setEventListener(IJexFileSyncEventListener listener) {
		this._listener = listener;
	}
	
	/**
	 * 이벤트 리스너를 반환.
	 * @return IJexFileSyncEventListener
	 */
	public IJexFileSyncEventListener getEventListener() {
		return this._listener;
	}
	
	/**
	 * 프로세스 시작.
	 * 
	 * @throws IOException
	 */
	public boolean process() throws IOException {
				
		// A null body, which readJSON gives in HTTP mode right after a handshake, leaves this call
		// with nothing to do and it returns true.
		JSONObject body = getBody();
		
		if(isDebug()) System.out.println("JexFileSyncHandler :: Process Body :: " + body);
		
		if(body != null) {
			//===========================================================================
			// LIST 
			//===========================================================================
			
			// 클라이언트 접속에 대한 이벤트 처리.
			if(!_bInit && getEventListener() != null) {
				try {
					getEventListener().accept((String)body.get(SyncConst.KEY_GROUP),(String)body.get(SyncConst.KEY_ITEM));
				}catch(Throwable e) {}
				_bInit = true;
			}
			
			if(SyncConst.VALUE_TR_CD_LIST.equals(body.get(SyncConst.KEY_TR_CD)) || SyncConst.VALUE_TR_CD_GRP_LIST.equals(body.get(SyncConst.KEY_TR_CD)) ||  SyncConst.VALUE_TR_CD_AGT_LIST.equals(body.get(SyncConst.KEY_TR_CD)) ) {	
				
				// False means the request failed validation and nothing was sent; an IOException
				// while sending is passed on instead.
				if(!sendList(
						(String) body.get(SyncConst.KEY_GROUP)
				   ,	(String) body.get(SyncConst.KEY_ITEM)
				   ,	(String) body.get(SyncConst.KEY_TR_CD))
					) return false; 
				
			//===========================================================================
			// FILE
			//===========================================================================
			} else if(SyncConst.VALUE_TR_CD_FILE.equals(body.get(SyncConst.KEY_TR_CD)) || SyncConst.VALUE_TR_CD_GROUP_FILE.equals(body.get(SyncConst.KEY_TR_CD)) || SyncConst.VALUE_TR_CD_AGT_FILE.equals(body.get(SyncConst.KEY_TR_CD)) ) {
				
				if(!sendFile(
				
						(String) body.get(SyncConst.KEY_TR_CD) 
				   , 	(String) body.get(SyncConst.KEY_GROUP)
				   ,	(String) body.get(SyncConst.KEY_ITEM)
				   ,	(String) body.get(SyncConst.KEY_FILE_NAME)
			   		) ) return false;
				
			//===========================================================================
			// END
			//===========================================================================
			} else {
				
				// 클라이언트 종료시 이벤트 처리.
				if(getEventListener() != null) {
					try {
						getEventListener().end((String)body.get(SyncConst.KEY_GROUP),(String)body.get(SyncConst.KEY_ITEM));
					}catch(Throwable e) {}
				}
				
				// Any TR code that is not a list or file request, including a missing one, ends
				// the session: the end event fires and this exception leaves process().
				throw new JexFileSyncEndException();
			}
			
		}
		
		return true;
	}
	
	/**
	 * 파일을 전송한다.
	 * 
	 * @param trCd tr 코드
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 * @param file 파일
	 * @throws IOException
	 */
	private boolean sendFile(String trCd, String groupId, String itemId, String file) throws IOException {
		
		// Blank group or file names are refused with false.
		if(groupId == null || "".equals(groupId.trim())) return false;
		if(file == null || "".equals(file.trim())) return false;

		// Windows separators become '/', so 'a\b.txt' resolves to a/b.txt under the file root,
		// while the name echoed to the client is still the original string.
		String strFile = file.replace('\\','/');

		String strGroupPath = _strPath + File.separator + groupId;
		// The group directory must lie strictly below the root path; a group of '..' or '../x'
		// normalizes outside it and is refused.
		if(!isInside(new File(_strPath + File.separator), new File(strGroupPath))) return false;

		File sendFile = null;
		File rootDir = null;
		
		// Group file requests, and requests without an item, read from the group's file root; all
		// others read from the item's own file root under the NAME_SUB_ITEM directory.
		if( 
				!SyncConst.VALUE_TR_CD_GROUP_FILE.equals(trCd)
			&&  itemId != null 
			&& !"".equals(itemId.trim())
			) {
			
			//==============================================================
			// 설비에 대한 정보 획득. 
			//==============================================================
			String strItemPath = strGroupPath + File.separator + SyncConst.NAME_SUB_ITEM + File.separator + itemId;
			if(!isInside(new File(strGroupPath + File.separator + SyncConst.NAME_SUB_ITEM), new File(strItemPath))) return false;
			
			rootDir = new File(strItemPath + File.separator + SyncConst.NAME_FILE_ROOT);
			// Example: root /data, group g1, item e1 and file a/b.txt give
			// /data/g1/NAME_SUB_ITEM/e1/NAME_FILE_ROOT/a/b.txt.
			sendFile = new File(
					 strItemPath + File.separator + SyncConst.NAME_FILE_ROOT
				  ,	strFile
			);
		} else {
			//==============================================================
			// 그룹에 대한 정보 획득. 
			//==============================================================
			rootDir = new File(strGroupPath + File.separator + SyncConst.NAME_FILE_ROOT);
			sendFile = new File(
					strGroupPath + File.separator + SyncConst.NAME_FILE_ROOT
				  ,	strFile
			);
		}
		
		// Final check that the requested file, after normalization, is still below the chosen
		// root, so '../' in the file name cannot leave it.
		if(!isInside(rootDir, sendFile)) return false;
		
		if(isDebug()) {
			System.out.println("==================================================================");
			System.out.println(
					"FileList :: " + sendFile.getAbsolutePath() + 
			        "::Trcd ::" + trCd +
			        "::GroupId ::" + groupId +
			        "::item Id :: " + itemId
			);
			System.out.println("==================================================================");
		}
		
		// 파일송신에 대한 이벤트 처리.
		if(getEventListener() != null) {
			try {
				getEventListener().getFile(groupId,itemId,sendFile);
			}catch(Throwable e) {}
		}
		
		// Send failures are reported to the listener and rethrown, so the caller still sees them.
		try {
			return sendFile(sendFile,file);
		}catch(IOException e) {
			error(groupId,itemId,e);
			throw e;
		}
	}
	
		
	/**
	 * 파일 LIST 를 송신한다.  
	 * 
	 *
	 * @param groupId 그룹 ID
	 * @param itemId 대상 ID
	 * @param trCd TR 코드
	 * @throws IOException
	 */
	private boolean sendList(String groupId, String itemId, String trCd) throws IOException {
				
		// Same group check as sendFile; trCd is non-null here because process() only calls this
		// for a matching list code.
		if(groupId == null || "".equals(groupId.trim())) return false;

		if(!isInside(new File(_strPath + File.separator), new File(_strPath + File.separator + groupId))) return false;

		File file = null;
		// An item-level list reads that item's version file; a group list request or a blank item
		// reads the group's version file.
		if(
				!trCd.equals(SyncConst.VALUE_TR_CD_GRP_LIST)			
			&& itemId != null 
			&& !"".equals(itemId.trim())
		) {
			if(!isInside(
					new File(_strPath + File.separator + groupId + File.separator + SyncConst.NAME_SUB_ITEM)
				,	new File(_strPath + File.separator + groupId + File.separator + SyncConst.NAME_SUB_ITEM + File.separator + itemId)
			)) return false;
			//------------------------------------------------------------------------
			// 설비에 대한 정보. 
			//------------------------------------------------------------------------
			file = new File(
					_strPath + File.separator + groupId + File.separator + SyncConst.NAME_SUB_ITEM + File.separator + itemId 
			        ,	SyncConst.NAME_VERSION_FILE
			);
		} else {
			//------------------------------------------------------------------------
			// 그룹에 대한 정보.
			//------------------------------------------------------------------------
			file = new File(
					_strPath + File.separator + groupId 
			        ,	SyncConst.NAME_VERSION_FILE
			);
		}
		
		if(isDebug()) {
			System.out.println("==================================================================");
			System.out.println("FileList :: " + file.getAbsolutePath());
			System.out.println("==================================================================");
		}
		
		// 리스트 전송에 대한 이벤트 처리.
		if(getEventListener() != null) {
			try {
				getEventListener().getList(groupId,itemId,file);
			}catch(Throwable e) {}
		}

		try {
			// The list is sent as a file whose header name is the version file's own name.
			return sendFile(file,null);
		}catch(IOException e) {
			error(groupId,itemId,e);
			throw e;
		}
	}
	
	/**
	 * 에러에 대한 이벤트 처리.
	 * 
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 * @param e 예외
	 */
	private void error(String groupId, String itemId, Throwable e) {
		if(getEventListener() != null) {
			try {
				getEventListener().error(groupId,itemId,e);
			}catch(Throwable t) {}
		}
	}
	
	/**
	 * 파일을 전송한다.
	 * 
	 * @param file 파일
	 * @throws IOException
	 */
	private boolean sendFile(File file, String name) throws IOException {
		InputStream in = null;
		try {
			JSONObject json = new JSONObject();
			// The header always names the file and starts with size 0, so a missing file is
			// answered with a header of size 0 and no content.
			json.put(SyncConst.KEY_FILE_NAME, name != null ? name : file.getName());
			json.put(SyncConst.KEY_FILE_SIZE, 0);
			if(file.exists()) {
				in = new FileInputStream(file);
				json.put(SyncConst.KEY_FILE_SIZE, file.length());
			}
			
			// The stream is passed only for a non-empty file; an empty existing file is opened but
			// only its header goes out, and finally closes it either way.
			getTrHandler().write(json, file.length() > 0 ? in : null);
		} finally {
			if(in != null) try { in.close(); } catch(Throwable ignore) {}
		}
		
		return true;
	}
	
	private JSONObject getBody() throws IOException {
		return getTrHandler().readJSON(null);
	}
	
	/**
	 * target 이 base 디렉토리 하위에 있는지 확인.
	 */
	public static boolean isInside(File base, File target) {
		// Both paths are made absolute and normalized, so '.' and '..' are resolved before
		// comparing.
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so /data2 is not inside /data; equal paths
		// give false, so the target must lie strictly below base.
		return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
	}
	
	public void close() {
		if(_handler != null) {
			try { 
				_handler.close();
			}catch(Throwable ignore) {}
		}
	}
}
