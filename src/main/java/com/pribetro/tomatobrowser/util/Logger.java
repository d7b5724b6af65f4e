/*
 * Wraps android.util.Log behind one static switch. When logging is disabled every method returns 0
 * without writing anything. Otherwise each returns the value Log gives back. The single-argument
 * debug uses the fixed default tag, and the other methods take the caller's tag.
 */
package com.pribetro.tomatobrowser.util;

import android.util.Log;

/**
 * Logger 可以根据情况开启，关闭日志输出
 *
 */
public final class Logger {

	private static String tag = "TomatoBrowser";
	private static boolean enabled = true;
	
	/**
	 * The flag is static, so this turns logging on or off for every caller in the process.
	 */
	public static void setEnabled(boolean flag){
		enabled = flag;
	}
	
	public static int verbose(String tag, String message){
		return enabled ? Log.v(tag, message) : 0;
	}
	
	/**
	 * Logs under the class's default tag, not a tag chosen by the caller.
	 */
	public static int debug(String message){
		return enabled ? Log.d(tag, message) : 0;
	}
	
	public static int debug(String tag, String message){
		return enabled ? Log.d(tag, message) : 0;
	}
	
	public static int debugWithThrowable(String tag, String message, Throwable t){
		return enabled ? Log.d(tag, message, t) : 0;
	}
	
	public static int info(String tag, String message){
		return enabled ? Log.i(tag, message) : 0;
	}
	
	public static int warn(String tag, String message){
		return enabled ? Log.w(tag, message) : 0;
	}
	
	
	public static int warnWithThrowable(String tag, String message, Throwable t){
		return enabled ? Log.w(tag, message, t) : 0;
	}
	
	public static int error(String tag, String message){
		return enabled ? Log.e(tag, message) : 0;
	}
}
