/*
 * Chooses which of six extra metadata keys to use, keeping one boolean flag per key in the same
 * order as EXT_KEYS.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.init;

public class MetaInfoRequest {
	
	/**
	 * This order matches the constructor's flags: index 0 Log, 1 Folder, 2 Host, 3 AppTag, 4
	 * LogType, 5 LogPath. ExtKey.values() lists Host before Folder, so pair the flags with this
	 * array and not with the enum's own order.
	 */
	public static ExtKey[] EXT_KEYS = new ExtKey[]{ExtKey.Log, ExtKey.Folder, ExtKey.Host, ExtKey.AppTag, 
			ExtKey.LogType, ExtKey.LogPath};
	
	public enum ExtKey {
		/**
		 * Each constant holds a lower-case key and a camel-case display name; for example AppTag
		 * has key apptag and display name appTag.
		 */
		Log( "log", "log" ), Host( "host", "host" ), Folder( "folder", "folder" ), AppTag( "apptag", "appTag" ), 
		LogType( "logtype", "logType" ), LogPath( "logpath", "logPath" );
		
		private String key;
		private String extDisplayName;
		ExtKey( String key, String extDisplayName ) {
			this.key = key;
			this.extDisplayName = extDisplayName;
		}
		
		public String getKey () {
			return key;
		}
		
		public String getExtDisplayName() {
			return extDisplayName;
		}
		
	}
	
	protected boolean [] metasToUse = null;
	
	public MetaInfoRequest( boolean log, boolean folder, boolean host, boolean appTag,
			boolean logType, boolean logPath ) {
		
		metasToUse = new boolean[]{ log, folder, host, appTag, logType, logPath };
		
	}
	
	/**
	 * Returns the internal array itself, so a caller that changes it also changes this request.
	 */
	public boolean [] getMetasToUse() {
		return metasToUse;
	}
	
}
