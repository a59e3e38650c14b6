/*
 * Builds version.prop files that map each file's relative path to the string from
 * MD5.getHashString. Each directory under the base path is a group. A group's ROOT tree gets a
 * version.prop in the group directory, and every entry under its items directory gets one for its
 * own ROOT tree. Without a group id, every subdirectory of the base path is processed. Work stops
 * at the first failure, which returns false and leaves a message readable through getErrorMessage.
 */
package jex.util.sync.file.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 버전 파일 생성 작업<br/>
 * 버전파일은 version.prop 이라는 이름의 속성 파일이다.<br/>
 * <br/>
 * <code>java jex.util.sync.file.util.JexFileSyncVersionMaker path=/home/test/Root<code><br/>
 * 
 * @see JexFileSyncVersionMaker#makeVersion(String)
 */
public class JexFileSyncVersionMaker {
	private String _strErrorMessage = null;

	public JexFileSyncVersionMaker() {}

	public String getErrorMessage() {
		return _strErrorMessage ;
	}
	
	public void setErrorMessage(String msg) {
		_strErrorMessage = msg ;
	}
	
	/**
	 * 버전파일을 생성한다.
	 * @param path 작업 경로
	 * @param groupId 그룹 아이디
	 * @return 성공 여부
	 * @see JexFileSyncVersionMaker#makeVersion(String)
	 */
	public boolean makeVersion(String path, String groupId) {
		return makeVersion(new File(path), groupId) ;
	}
	
	/**
	 * 버전파일을 생성한다.<br/>
	 * <br/>
	 * <code>java jex.util.sync.file.util.JexFileSyncVersionMaker path=/home/test/Root<code><br/>
	 * 
	 * @param path 작업 경로
	 * @return 성공 여부
	 */
	public boolean makeVersion(String path) {
		return makeVersion(new File(path));
	}
	
	/**
	 * 버전파일을 생성한다.
	 * @param path 작업 경로
	 * @return 성공 여부
	 */
	public boolean makeVersion(File path) {
		return makeVersion(path, null) ;
	}
	
	public boolean makeVersion(File path, String groupId) {
		// A blank or null groupId means every directory directly under path is processed as a
		// group; a missing path counts as success with nothing written.
		if ( JexFileSyncUtil.isBlank(groupId) ) {
			if (!path.exists()) {
				return true ;
			}
	
			File[] groups = path.listFiles() ;
			if ( groups != null ) {
				for(File file : groups) {
					if ( file.isDirectory() ) {
						// Plain files directly under path are skipped; only directories are
						// treated as groups.
						if (!makeVersionImpl(path, file.getName())) {
							return false ;
						}
					}
				}
				return true ;
			}else {
				return true ;
			}
		}else {
			return makeVersionImpl(path, groupId) ;
		}
	}
	
	public boolean makeVersionImpl(File path, String groupId) {
		File fileRoot = new File(path, groupId) ;
		// A missing group directory is not an error and returns success.
		if (!fileRoot.exists()) {
			return true ;
		}
		
		if (!makeVersionImpl(fileRoot)) {
			return false ;
		}
		
		// Each child of items is treated as an item directory; one without a ROOT is skipped by
		// the single-directory method.
		File subItems = new File(fileRoot, SyncConst.NAME_SUB_ITEM)  ;
		if (!subItems.exists()) {
			return true ;
		}
		
		File[] itemList = subItems.listFiles() ;
		for(File item : itemList) {
			if (!makeVersionImpl(item)) {
				return false ;
			}
		}
		
		return true ;
	}
	
	private boolean makeVersionImpl(File path) {
		Properties prop = new Properties();
		File fileRoot = new File(path, SyncConst.NAME_FILE_ROOT );

		if (!fileRoot.exists()) {
			return true ;
		}
		
		// The root path length is used to cut each absolute file path down to a path relative to
		// ROOT.
		int nRootPathLength = fileRoot.getAbsolutePath().length();
		List<File> fileList = new LinkedList<File>();
		loadFiles(fileRoot, fileList);

		String strFileName = null ;
		for(File file : fileList) {
			try {
				// Example: with ROOT at /a/g/ROOT, the file /a/g/ROOT/lib/x.jar gives
				// "/lib/x.jar". Backslashes become slashes and the leading slash is dropped, so
				// the key is "lib/x.jar".
				strFileName = file.getAbsolutePath().substring(nRootPathLength).replace('\\', '/');
				if ( strFileName.charAt(0) == '/' ) {
					strFileName = strFileName.substring(1);
				}
				prop.setProperty(strFileName, MD5.getHashString(file));
			}catch (Throwable t) {
				setErrorMessage("버전파일 체크중 오류 ::"+toString(t)) ;
				return false ;
			}
		}

		OutputStream out = null;
		try {
			// version.prop is written beside ROOT rather than inside it, so it is never hashed as
			// one of the files; an existing file is overwritten.
			out = new FileOutputStream(new File(path, SyncConst.NAME_VERSION_FILE));
			// The header comment records how many files were hashed.
			prop.store(out, "File Count : " + fileList.size());
		}catch (Throwable t) {
			setErrorMessage("버전파일 생성중 오류::"+toString(t)) ;
			return false ;
		}finally {
			if (out != null) {
				try {out.close();} catch (Throwable e) {}
			}
		}
		
		return true ;
	}
	
	/**
	 * Recursion collects only regular files. Empty directories add nothing, and a directory whose
	 * listFiles returns null is skipped silently.
	 */
	private static void loadFiles(File path, List<File> list) {
		File[] files = path.listFiles();
		if (files == null) {
			return;
		}

		for(int i = 0 ; i < files.length; i++){
			if (files[i].isDirectory()) {
				loadFiles(files[i], list);
			} else {
				list.add(files[i]);
			}
		}
	}
	
	/**
	 * Prints the stack trace to stderr and also returns it as text for the error message; a null
	 * throwable gives null.
	 */
	private static String toString(Throwable t) {
		if ( t == null ) {
			return null;
		}
		
		t.printStackTrace() ;

		PrintWriter pw = null;
		StringWriter out = new StringWriter();
		try {
			pw = new PrintWriter(out);
			t.printStackTrace(pw);
			pw.flush();
			
			return out.toString() ;
		}catch (Exception e) {
			return null;
		}finally {
			if (out != null) {
				try {out.close() ;} catch (Exception e) { }
			}
			if (pw != null) {
				try {pw.close() ;} catch (Exception e) {}
			}
		}
	}
	
	public static void main(String[] args) {
		Map<String, String> map = JexFileSyncUtil.toMap(args, true);

		if ( JexFileSyncUtil.isBlank(map.get("path")) ) {
			System.out.println("작업 경로를 지정하여 주십시오.\n ex)path=/home/test/Root") ;
			System.exit(0); 
		}

		JexFileSyncVersionMaker maker = new JexFileSyncVersionMaker();

		// group is optional; without it, every group under path is processed.
		if (!maker.makeVersion(map.get("path"), map.get("group") )) {
			System.err.println("작업에 오류가 있습니다. ") ;
			System.err.println(maker.getErrorMessage()) ;
		}else {
			System.out.println("작업 완료") ;
		}
	}
}
