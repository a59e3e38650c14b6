/*
 * Command-line client that mirrors a server-side group file list, plus an optional item-specific
 * list, into a local directory. It builds a map from local relative paths to MD5 hashes. It
 * downloads each listed file whose hash differs and removes each listed path from the map as it
 * goes. Whatever remains afterwards exists only locally and is moved into a dated folder under
 * .delete. All requests go through one handler, in order: group list, item list, file fetches,
 * then an end message.
 */
package jex.util.sync.file.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import jex.util.sync.file.JexFileSyncTRHandler;
import jex.util.sync.file.server.JexFileSyncHandler;
import jex.util.sync.file.util.JexFileSyncUtil;
import jex.util.sync.file.util.MD5;
import jex.util.sync.file.util.SyncConst;

import org.json.simple.JSONObject;

public class JexFileSyncClient {

	private static final String KEY_DELETE_FILE = ".delete";
	private boolean				_bDebug 		= false;
	/**
	 * Never changed in the shown code, so process() always runs the local delete step.
	 */
	private boolean				_bDeleteFile 	= true;
	private String				_strGroupId		= null;
	private String				_strItemId		= null;
	private String				_strPath		= null;
	/**
	 * Relative path mapped to MD5 hex, built lazily on first use; entries are removed as server
	 * files are matched, so at the end it holds only local-only files.
	 */
	private Map<String, String>	_mapLocal		= null;
	private JexFileSyncSocketTRHandler _handler	= null;
	
	public JexFileSyncClient(String path, String groupId, String itemId, JexFileSyncSocketTRHandler handler){
		this(path, groupId, itemId, handler, false);
	}
	public JexFileSyncClient(String path, String groupId, String itemId, JexFileSyncSocketTRHandler handler, boolean debug){
		_strGroupId = groupId;
		_strItemId = itemId;		
		_handler   = handler;	
		_bDebug    = debug;
		if(path != null){
			_strPath = new File(path).getAbsolutePath();
		}	
	}
	private void debug(String s){
		System.out.println(s);
	}
	/*================================================================================
	 * 	프로세스 시작
	 *================================================================================*/
	public void process() throws IOException {
		debug("작업을 시작 합니다.");
		
		Properties propGroup = getGroupList();
		Properties propItems = null;
		debug("그룹에 대한 목록을 받았습니다.");
		
		if(!JexFileSyncUtil.isBlank(_strItemId)){
			debug("하위에 대한 목록을 받았습니다.");
			propItems = getItemList();
		}
		
		/* 
		 * 그룹, 하위 중복값 제거.
		 */
		if(propItems != null && propGroup != null){
			// Item entries override group entries for the same path, so each path is fetched once,
			// from the more specific list.
			Enumeration<Object> keys = propItems.keys();
			while(keys != null && keys.hasMoreElements()){				
				propGroup.remove(keys.nextElement());
			}
		}
		
		if(propGroup != null){
			debug("그룹 작업 대상 파일수  :: " + propGroup.size());
			processFiles(propGroup, true);
		}
		else{
			debug("그룹 작업 대상 이 없습니다.");
		}
		
		if(propItems != null){
			debug("하위 작업 대상 파일수 :: " + propItems.size());
			debug(propItems.toString());
			processFiles(propItems, false);
		}
		else{
			debug("하위 작업 대상 이 없습니다.");
		}
		
		// Must follow both processFiles calls, since only then does the local map hold just the
		// unlisted files.
		if(_bDeleteFile){
			processDel();
		}
		
		debug("작업이 완료 되었습니다.");
		
		processEnd();
	}
	/*================================================================================
	 * 	현재 디렉토리에 대한 목록을 만든다.
	 *================================================================================*/
	private Map<String, String> getLocalFile(){
		// First reached from processFile before any download, so the hashes reflect the directory
		// as it was when the run began.
		if(_mapLocal == null){
			_mapLocal = new HashMap<String, String>();
			
			loadFile(_mapLocal, new File(_strPath), _strPath);
			
			debug("로컬 파일을 읽었습니다. [" + _mapLocal.size() + "]");
		}
		return _mapLocal;
	}
	private void loadFile(Map<String, String> map, File path, String root){
		if(path == null || path.isDirectory() == false){
			return;
		}		
		File[] files = path.listFiles();
		String strFileName = null;
		int nRootLength = root.length();
		for(File file: files){
			if(file.isDirectory() == true){
				// The .delete folder is skipped at every depth, so files already moved there are
				// not seen again as local files.
				if(KEY_DELETE_FILE.equals(file.getName()) == false){
					loadFile(map, file, root);
				}
			}
			else if(file.isFile() == true){				
				//1. 파일명을 만든다.
				strFileName = file.getAbsolutePath().substring(nRootLength);				
				if(strFileName.charAt(0) == File.separatorChar){
					strFileName = strFileName.substring(1);
				}
				
				// 2. Hash를 만들고 map에 저장한다.
				try{
					map.put(strFileName, MD5.getHashString(file));
				}
				catch(IOException io){
					io.printStackTrace();
					// An empty hash will not match a non-empty server hash, so an unreadable file
					// is downloaded again.
					map.put(strFileName, "");
				}
			}
		}
	}
	/*================================================================================
	 * 	삭제 대상 파일 일경우 처리 한다.
	 *================================================================================*/
	private void processDel(){		
		/* 1. 기존에 파일에서 삭제된 파일이 있을경우 처리 해준다. 
		 * 	a. 기존파일 디렉토리에 
		 * 	b. D{DATE}
		 *  c. 동일한 디렉토리에 이동 시킨다.
		 */
		
		if(getLocalFile().size() > 0){
			debug("삭제된 파일을 처리 합니다. 대상수 [" + getLocalFile().size() + "]");		
			Iterator<String> ite = getLocalFile().keySet().iterator();
			String strFile = null;
			File fileSource = null;
			File fileDest 	= null;			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			// Files keep their relative layout under the folder for today's date, so a/b.txt goes
			// to .delete/D followed by yyyyMMdd, then /a/b.txt.
			File pathDel 	= new File(_strPath, KEY_DELETE_FILE + File.separator + "D" + dateFormat.format(new Date()));
			
			while(ite != null && ite.hasNext()){
				strFile 	= ite.next();
				fileSource 	= new File(_strPath, strFile);
				fileDest 	= new File(pathDel, strFile);
				
				try{
					debug(fileSource.getAbsolutePath() + "=>" + fileDest.getAbsolutePath());
					move(fileSource, fileDest);
				}
				catch(IOException e){
					e.printStackTrace();
					// If the move fails, the local file is deleted outright.
					if(fileSource.exists()){
						fileSource.delete();
					}
				}
			}			
		}		
		
	}
	private void processEnd() throws IOException{
		JSONObject json = new JSONObject();
		
		json.put(SyncConst.KEY_TR_CD, SyncConst.VALUE_TR_CD_END);
		json.put(SyncConst.KEY_GROUP, _strGroupId);
		if(_strItemId != null){
			json.put(SyncConst.KEY_ITEM, _strItemId);
		}
		
		getTrHandler().write(json);
	}
	/*================================================================================
	 * 	그룹에 대한 목록을 가져온다.
	 *================================================================================*/
	private Properties getGroupList() throws IOException {	
		return getList(_strGroupId, _strItemId, SyncConst.VALUE_TR_CD_GRP_LIST);
	}
	/*================================================================================
	 * 	하위에 대한 목로을 가져온다.
	 *================================================================================*/
	private Properties getItemList() throws IOException {
		return getList(_strGroupId, _strItemId, SyncConst.VALUE_TR_CD_AGT_LIST);	
	}
	/*================================================================================
	 * 	그룹/하위에 대한 리스트를 가져온다.
	 *================================================================================*/
	private Properties getList(String group, String item, String trCd) throws IOException {
		JSONObject json = new JSONObject();
		json.put(SyncConst.KEY_TR_CD, trCd);
		json.put(SyncConst.KEY_GROUP, group);
		if(item != null){
			json.put(SyncConst.KEY_ITEM, item);
		}
		
		Properties result = new Properties();		
		JSONObject data = getTrHandler().readJSON(json);
		
		// A size of 0 yields an empty list; otherwise the encrypted stream carries exactly that
		// many bytes in Properties format, keyed by relative path with the hash as the value.
		long lSize = Long.parseLong(data.get(SyncConst.KEY_FILE_SIZE).toString());
		if(lSize > 0){
			checkEncKey();
			byte[] buff = getTrHandler().readEnc((int) lSize);
			InputStream in = null;
			try{
				in = new ByteArrayInputStream(buff);
				result.load(in);
			}
			finally{
				if(in != null){
					try{in.close();}catch(Throwable e){}
				}
			}
		}
		return result;
	}
	/*================================================================================
	 * 	파일 목록을 이용하여 파일 다운로드 및 갱신
	 *================================================================================*/
	private void processFiles(Properties prop, boolean group) throws IOException {		
		if(prop == null){
			return;
		}		
		Enumeration<Object> enu = prop.keys();
		String strKey = null;
		String strValue = null;
		while(enu != null && enu.hasMoreElements()){
			strKey = enu.nextElement().toString();
			strValue = prop.getProperty(strKey);
			try{
				processFile(strKey, strValue, group);
			}
			catch(Exception t){
				debug("파일 요청 : " + strKey + " 오류 " +  t);
				t.printStackTrace();
			}		
		}	
	}
	private void processFile(String file, String hash, boolean group) throws IOException {		
		File localFile= new File(_strPath, file);	
		// The path is checked against the sync root before any request is made.
		if(!JexFileSyncHandler.isInside(new File(_strPath), localFile)){
			throw new IOException("동기화 경로 밖의 파일 입니다. : " + file);
		}
		
		try{
			// Removing the entry marks the path as present on the server even if the download
			// below fails, so processDel will not move it.
			String localHash = getLocalFile().remove(file);
			if(localHash != null && localHash.equals(hash)){
				return;
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		
		debug("파일 요청 : " + file + " hash : " + hash);		
		JSONObject json = new JSONObject();	
		json.put(SyncConst.KEY_GROUP, _strGroupId);
		json.put(SyncConst.KEY_FILE_NAME, file);		
		if(group == false){
			json.put(SyncConst.KEY_TR_CD, SyncConst.VALUE_TR_CD_AGT_FILE);
		}
		else{
			json.put(SyncConst.KEY_TR_CD, SyncConst.VALUE_TR_CD_GROUP_FILE);			
		}		
		if(_strItemId != null){
			json.put(SyncConst.KEY_ITEM, _strItemId);
		}

		JSONObject resultJSON = getTrHandler().readJSON(json);
		
		long lSize = Long.parseLong(resultJSON.get(SyncConst.KEY_FILE_SIZE).toString());
		
		debug("파일 요청 : " + file + " size : " + lSize);		
		File filePath = localFile.getParentFile();
		filePath.mkdirs();
		// A non-positive size leaves the local file as an empty file.
		if(lSize <= 0){
			// 파일 삭제 처리
			localFile.delete();
			localFile.createNewFile();
			return;
		}	
		// Data goes to a .down file first, so a failed transfer leaves no partial file under the
		// real name.
		File downFile = new File(_strPath, file + ".down");		
		

		OutputStream out = null;			

		try{		
			int		nReadSize	= 0;
			byte[] 	buff 		= new byte[1024];
			int 	nLength		= buff.length;
			
			checkEncKey();
			out = new FileOutputStream(downFile);					
			
			/*
			 * Socket에 대한 inputstream을 읽는다.
			 */
			while(lSize > 0){
				nReadSize = (int) ((lSize >= nLength)?nLength:lSize);
				// read may return fewer bytes than asked, so lSize drops by the actual count.
				nReadSize = getTrHandler().getEncInputStream().read(buff, 0, nReadSize);
				out.write(buff, 0, nReadSize);	
				lSize = lSize - nReadSize;
			}			
			out.flush();			
			out.close();
			out = null;
			
			move(downFile, localFile);
			
			debug("파일 요청 : " + file + " 성공");
		}
		catch(IOException t){	
			debug("파일 요청 : " + file + " 오류 " +  t);
			t.printStackTrace();			
			int		nReadSize	= 0;
			// The rest of this file's bytes are still pending on the connection; they are read and
			// discarded so that the next response starts at its own length prefix.
			while(lSize > 0){
				nReadSize = (int) ((lSize >= 1024)?1024:lSize);
				getTrHandler().read(nReadSize);
				lSize = lSize - nReadSize;
			}			
		}
		finally{
			if(out != null){
				try{out.close();}catch(Throwable e){}
			}
		}
	}	
	private void checkEncKey() throws IOException{		
		// Matches the marker that JexFileSyncTRHandler writes ahead of file or list data; a
		// mismatch means the key or the stream position is wrong.
		byte[] buff = new byte[JexFileSyncTRHandler.ENC_KEY_LENGTH];
		getTrHandler().getEncInputStream().reset();
		getTrHandler().getEncInputStream().read(buff); 
		if(JexFileSyncTRHandler.ENC_KEY.equals(new String(buff)) == false){
			throw new IOException("enc key error");
		}	
	}
	private JexFileSyncSocketTRHandler getTrHandler() throws IOException {
		return _handler;		
	}
	/*================================================================================
	 *	자원 해제
	================================================================================*/
	public void close(){
		if(_handler != null){
			_handler.close();
			_handler = null;
		}
	}
	/*================================================================================
	 *	이동
	================================================================================*/
	private void move(File source, File dest) throws IOException{	
		// An existing target is replaced; renameTo can fail, for example across file systems, in
		// which case the data is copied and the source deleted.
		if(dest.exists()){
			dest.delete();
			dest.createNewFile();
		}
		
		if(source.renameTo(dest) == false){
			copy(source, dest);
			source.delete();
		}		
	}
	/*================================================================================
	 *	복사
	================================================================================*/
	private void copy(File source, File dest) throws IOException{
		if(dest.exists() == false){
			File parent = dest.getParentFile();
			if(parent.isDirectory() == false){
				parent.mkdirs();
			}
			dest.createNewFile();
		}
		InputStream in 	= null;
		OutputStream out = null;
		try{
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			byte[] buff = new byte[2048];
			int len;
			while((len = in.read(buff)) > 0){
				out.write(buff, 0, len);
			}
			out.flush();
		}
		finally{
			if(in != null){try{in.close();}catch(Exception e){}}
			if(out != null){try{out.close();}catch(Exception e){}}
		}
	}
	/**
	 * Arguments are key=value pairs. A host starting with http, in any case, uses the HTTP
	 * handler; otherwise it must be host:port for a socket. Only the length of lengthmask is used,
	 * so lengthmask=0000000 gives seven-digit prefixes.
	 */
	public static void main(String[] args) throws IOException{		
		Map<String, String> param = JexFileSyncUtil.toMap(args, true);
		System.out.println("Input :: " + param);
		
		if(JexFileSyncUtil.isBlank(param.get("host")) 
				|| JexFileSyncUtil.isBlank(param.get("path")) 
				|| JexFileSyncUtil.isBlank(param.get("group"))) {
			System.out.println("입력값 오류 입니다.");
			System.out.println("ex) java JexFileSyncClient host=http://localhost/JexSync(127.0.0.1:7272) path=/home/test group=CENTER item=S0201(option) lengthmask=000000000(option)");
			System.exit(0);
		}		
		boolean debug = false;
		
		String strURL = param.get("host").toLowerCase();
		JexFileSyncClient client = null;
		JexFileSyncSocketTRHandler handler = null;
		if(strURL.startsWith("http")){
			System.out.println("URL :: " + param.get("host"));
			handler = new JexFileSyncHttpTRHandler(param.get("host"));
		}
		else{
			System.out.println("SOCKET :: " + param.get("host"));
			StringTokenizer st = new StringTokenizer(param.get("host"), ":");		
			handler = new JexFileSyncSocketTRHandler(st.nextToken().trim(), Integer.parseInt(st.nextToken().trim()));
		}
		
		try{
			System.out.println("Path  :: " + param.get("path"));
			System.out.println("Group :: " + param.get("group"));
			System.out.println("Item  :: " + param.get("item"));
			System.out.println("Debug :: " + param.get("debug"));
			System.out.println("LenghtMask :: " + ((JexFileSyncUtil.isBlank(param.get("lengthmask"))?"000000000":param.get("lengthmask"))));
			
			try{
				debug = Boolean.parseBoolean(param.get("debug"));
			}
			catch(Throwable e){}									
			
			client = new JexFileSyncClient(param.get("path"), param.get("group"), param.get("item"), handler, debug);

			// The mask is set before process() sends anything, which matters because the handler
			// caches its length format on the first write.
			if(JexFileSyncUtil.isBlank(param.get("lengthmask")) == false){
				handler.setLengthMask(param.get("lengthmask").length());
			}
			
			client.process();				
		}
		finally{
			if(client != null){
				try{client.close();}catch(Throwable e){}
			}
		}
		
	}

}
