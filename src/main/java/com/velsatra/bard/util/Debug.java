/*
 * Writes debug messages to logcat only while DEBUG_ENABLED is set, and drops null or empty
 * messages. With TRACE_ENABLED the tag comes from a frame of the current stack trace; otherwise
 * Config.APP_COMPLETE_ID is the tag.
 */
package com.velsatra.bard.util;

import android.util.Log;

public class Debug {

	public static boolean DEBUG_ENABLED = false;
	public static boolean TRACE_ENABLED = false;
	private static StackTraceElement[] TRACE = null;

	/**
	 * Synchronized because each traced call overwrites the shared static TRACE array.
	 */
	public static synchronized void log(String message) {
		if (DEBUG_ENABLED) {
			if ((message != null) && (!message.equals(""))){
				if (TRACE_ENABLED) {
					TRACE = Thread.currentThread().getStackTrace();
					try { 
						// tag with the calling class name
						Log.d(TRACE[3].getClassName(), message);
					} catch (Exception exc) {
						Log.e(TRACE[3].getClassName(),
								"Message: " + exc.getMessage() +
								"\nCause: " + exc.getCause());
					}
				} else {
					try { 
						Log.d(Config.APP_COMPLETE_ID, message);
					} catch (Exception exc) {
						Log.e(Config.APP_COMPLETE_ID,
								"Message: " + exc.getMessage() +
								"\nCause: " + exc.getCause());
					}
				}
			}
		}
	}
}
