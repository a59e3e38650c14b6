package jex.util.sync.file.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class JexFileSyncUtil {

	/**
	 * 문자열 배열을 Map으로 변환한다.
	 * <div>각 항목이 key=value 형식으로 기술되어 있는 문자열 배열을 Map으로 변환한다.</div>
	 * <div>keyLowerCase 값이 true일 경우 값으로 주어진 key를 소문자로 변환하여 Map을 구성한다.</div>
	 * <div>key와 value 값 사이의 공백은 무시한다.</div>
	 * @param args 문자열 배열
	 * @param keyLowerCase key 값을 소문자로 변환 여부
	 * @return 변환된 Map
	 */
	public static Map<String, String> toMap(String[] args, boolean keyLowerCase){
		Map<String, String> result = new HashMap<String, String>();

		if ( args!= null ){
			StringTokenizer st = null ;
			String strKey = null ;

			for(int i = 0 ; i < args.length ; i++){
				System.out.println("args["+i+"]::"+args[i]);
				st = new StringTokenizer(args[i], "=" );

				// StringTokenizer drops empty tokens, so "a=" and "=b" are skipped, "a==b" reads
				// as a -> b, and anything after a second '=' is lost.
				if ( st.countTokens() > 1 ){
					strKey = st.nextToken().trim();
					if ( keyLowerCase ){
						strKey = strKey.toLowerCase();
					}

					// A repeated key keeps the last value.
					result.put(strKey, st.nextToken().trim());
				}
			}

			return result ;
		}else{
			return result ;
		}
	}

	/**
	 * 주어진 객체가 문자열 또는 <code>null</code> 일 경우 비어있는 문자열인지를 검사한다.
	 * <ul>
	 * <li><code>null</code> 값이거나, 문자열을 trim 하여 그 길이가 1보다 작은 경우 <code>true</code></li>
	 * <li><code>null</code>이 아닌 문자열 객체가 아닌 객체인 경우 <code>false</code></li>
	 * <li><code>null</code>이 아닌 문자열 객체인 경우 trim 한 후 그 길이가 1 보다 작을 때 <code>true</code></li>
	 * </ul>
	 * @param s 객체
	 * @return 비어있는 문자열일 때 반환 true, 그렇지 않을 경우 false
	 */
	public static boolean isBlank(Object s){
		if ( s == null || (s instanceof String && s.toString().trim().length() < 1 ) ){
			return true ;
		}else{
			return false ;
		}
	}
}
