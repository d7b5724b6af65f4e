/*
 * Thin static front for the app's Logger: info and error pass their text on with the given tag, or
 * with "LogUtil" when none is given, while exceptions are printed as stack traces.
 */
package com.pribetro.tomatobrowser.update;

import com.pribetro.tomatobrowser.util.Logger;

public class LogUtil {
	public static void info(String message) {
		info("LogUtil", message);
	}

	public static void info(String tag, String message) {

		Logger.info(tag, message);
	}

	public static void error(String message) {
		error("LogUtil", message);
	}

	public static void error(String tag, String message) {

		Logger.error(tag, message);
	}

	public static void printException(Exception ex) {
		printException("LogUtil", ex);
	}

	/**
	 * Writes the stack trace to standard error; a null exception prints nothing.
	 */
	public static void printException(String tag, Exception ex) {
		
		if (ex != null) {
			ex.printStackTrace();
		}
	}
}
