/*
 * Keeps a shared set of key/value attributes and sends them to the remote logger as one text
 * record. Every attribute set through setAttr is prefixed to each message as "key:value;" pairs,
 * followed by the message body. The record is handed to RemoteLogger, always with zip compression,
 * either to the default URL set through set_url or to an explicit one.
 */
package com.lorrelio.android.remotelogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DetailLogger {
	/**
	 * Static and shared by every caller; attributes persist across sends until removed with
	 * delAttr.
	 */
	private static Map<String,String> log_detail_map = new HashMap<String,String>();
	
	public static boolean setAttr(String key, String val)
	{
		boolean result = false;  
		
		// Null or empty keys are rejected and return false; keys are lower-cased, so "OS" and "os"
		// name the same entry and the later value wins.
		if ((key != null) && (!"".equals(key)))
		{
			log_detail_map.put(key.toLowerCase(), val);
			result = true;
		}
		
		return result;
	}
	
	public static boolean delAttr(String key)
	{
		boolean result = false;  
		
		if ((key != null) && (!"".equals(key)))
		{
			// keys are stored lower-cased by setAttr
			log_detail_map.remove(key.toLowerCase());
			result = true;
		}
		
		return result;
	}
	
	public static boolean set_url(String url) {
		RemoteLogger.set_url_default(url);
		return true;
	}
	
	public static boolean sendLog(String log_content) {
		StringBuffer strbuf = new StringBuffer();
		// HashMap order is unspecified, so pairs may appear in any order; with only "os"="android"
		// set and content "hi", the record is "os:android;body:hi".
		Iterator<String> iter = log_detail_map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String val = log_detail_map.get(key);
			strbuf.append(key);
			strbuf.append(":");
			strbuf.append(val);
			strbuf.append(";");
		}
		
		// With no attributes and no content the record is empty, and RemoteLogger then refuses it
		// and returns false.
		if ((log_content != null) && (!"".equals(log_content))) {
			strbuf.append("body:");
			strbuf.append(log_content);
		}
		
		return RemoteLogger.send_remote_logger(RemoteLoggerService.COMPRESS_ZIP, strbuf.toString());
	}
	
	/**
	 * Same record as sendLog(String), but posted to the given URL; the stored default URL is left
	 * unchanged.
	 */
	public static boolean sendLog(String log_content, String url) {
		StringBuffer strbuf = new StringBuffer();
		Iterator<String> iter = log_detail_map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String val = log_detail_map.get(key);
			strbuf.append(key);
			strbuf.append(":");
			strbuf.append(val);
			strbuf.append(";");
		}
		
		if ((log_content != null) && (!"".equals(log_content))) {
			strbuf.append("body:");
			strbuf.append(log_content);
		}
		
		return RemoteLogger.send_remote_logger(RemoteLoggerService.COMPRESS_ZIP, strbuf.toString(), url);
	}
	
	public static boolean close() {
		return RemoteLogger.close_remote_logger();
	}
}
