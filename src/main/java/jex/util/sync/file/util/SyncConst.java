/*
 * Shared constants for the sync protocol and the on-disk layout. They cover message keys,
 * transaction code values and the error code for a session problem. They also include the names
 * version.prop, items and ROOT, which JexFileSyncVersionMaker uses to walk each group directory,
 * its ROOT tree and its item directories.
 */
package jex.util.sync.file.util;

public class SyncConst {
	public static final String KEY_JEX_TYPE = "_JEX_TYPE_" ;
	public static final String VALUE_JEX_TYPE = "_FILE_SYNC_" ;
	/**
	 * getBytes uses the platform default charset, but the value is ASCII, so the byte count
	 * matches the character count of 11.
	 */
	public static final byte[] VALUE_JEX_TYPE_BYTES = VALUE_JEX_TYPE.getBytes() ;
	public static final int VALUE_JEX_TYPE_BYTES_LENGTH = VALUE_JEX_TYPE_BYTES.length ;
	public static final String KEY_JSON_BODY = "_BODY_"  ;
	public static final String KEY_SESSION_ID = "_SESSIONID_" ;

	public static final String NAME_VERSION_FILE= "version.prop" ;
	public static final String NAME_SUB_ITEM = "items" ;
	public static final String NAME_FILE_ROOT = "ROOT" ;

	public static final String KEY_GROUP = "GRP_ID" ;
	public static final String KEY_ITEM = "ITM_ID" ;

	public static final String KEY_TR_CD = "TR_CD" ;
	public static final String KEY_FILE_SIZE = "FIL_SZ" ;
	public static final String KEY_FILE_NAME = "FIL_NM" ;
	public static final String KEY_ERR_CD = "ERR_CD" ;
	public static final String KEY_ENC_SESSION = "ENC_SESSION" ;
	
	public static final String VALUE_TR_CD_HANDSHAKE = "HANDSHAKE";
	public static final String VALUE_TR_CD_LIST = "LIST";
	public static final String VALUE_TR_CD_GRP_LIST = "GRP_LIST";
	public static final String VALUE_TR_CD_AGT_LIST = "AGT_LIST";
	public static final String VALUE_TR_CD_FILE = "FILE";
	public static final String VALUE_TR_CD_GROUP_FILE = "GRP_FILE";
	public static final String VALUE_TR_CD_AGT_FILE = "AGT_FILE";
	public static final String VALUE_TR_CD_END = "END";
	
	public static final String VALUE_ERR_CD_SESSION = "JEXSYNC0001";
}
