package jex.util.sync.file.server;

import java.io.File;

/**
 * 이벤트 처리를 위한 인터페이스.
 *
 */
public interface IJexFileSyncEventListener {
	
	/**
	 * client 가 접속을 시도.
	 * 
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 */
	void accept(String groupId, String itemId);
	
	/**
	 * 파일리스트 송신.
	 * 
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 * @param file 송신대상 파일
	 */
	void getList(String groupId, String itemId, File file);
	
	/**
	 * 파일 송신.
	 * 
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 * @param file 송신대상 파일
	 */
	void getFile(String groupId, String itemId, File file);
	
	/**
	 * 에러발생.
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 * @param e 예외
	 */
	void error(String groupId, String itemId, Throwable e);
	
	/**
	 * client 와 종료.
	 * 
	 * @param groupId 그룹ID
	 * @param itemId 대상ID
	 */
	void end(String groupId, String itemId);
}
