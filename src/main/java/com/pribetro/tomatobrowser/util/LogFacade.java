/*
 * Forwards debug, info and error calls to Logger and drops its int return value.
 */
package com.pribetro.tomatobrowser.util;

/**
 * 门面模式
 *
 */
public class LogFacade {

	public static void debug(String tag, String message){
		Logger.debug(tag, message);
	}
	
	public static void info(String tag, String message){
		Logger.info(tag, message);
	}
	
	public static void error(String tag, String message){
		Logger.error(tag, message);
	}
}
