/*
 * Sends tagged log messages to Crashlytics once Fabric is initialized, and otherwise to Android's
 * Log. The short wrappers (i, w, e, in) tag each message with the calling class and method, read
 * from the current stack trace. Messages logged with a Throwable reach only Crashlytics.
 */
package com.galvevik.vera.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Logger {


	public static void i(String msg) {
		Logger.log(Log.INFO, Logger.getClassAndMethodName(), msg);

	}

	public static void w(String msg) {
		Logger.log(Log.WARN, Logger.getClassAndMethodName(), msg);
	}

	public static void w(String msg, Throwable ex) {
		Logger.log(Log.WARN, Logger.getClassAndMethodName(), msg,ex);
	}

	public static void e(String msg) {
		Logger.log(Log.ERROR, Logger.getClassAndMethodName(), msg);
	}

	public static void e(String msg, Throwable ex) {
		Logger.log(Log.ERROR, Logger.getClassAndMethodName(), msg, ex);
	}

	public static void in() {
		Logger.log(Log.INFO, Logger.getClassAndMethodName(), ">>>");
	}

	public static void in(String msg) {
		Logger.log(Log.INFO, Logger.getClassAndMethodName(), ">>> : " + msg);
	}

	public static void out(){

	}

	public static void out(String msg) {

	}

	public static void d(String msg){

	}

	/**
	 * Null tags and messages are replaced with placeholder text, so neither sink receives null.
	 * DEBUG-level messages always go to Log.println, even when Fabric is running.
	 */
	public static void log(int level, String tag, String msg) {
		String TAG = tag;
		if (tag == null) {
			TAG = "null tag";
		}
		if (msg == null) {
			msg = "null msg";
		}

		if(isFabricEnabled() && level != Log.DEBUG) {
			Crashlytics.log(level,TAG,msg);
		} else {
			Log.println(level, TAG, msg);
		}
	}

	public static void log(int level, String tag, String msg, Throwable ex) {
		if (msg == null) {
			msg = "null msg";
		}

		// When Fabric is not initialized, nothing is written, neither the message nor the
		// exception.
		if(isFabricEnabled()) {
			if(level != Log.DEBUG) {
				Crashlytics.log(msg);
			}
			Crashlytics.logException(ex);
		}
	}

	public static boolean isFabricEnabled() {
		//noinspection SimplifiableIfStatement
		if(!Fabric.isInitialized()) {
			return false;
		}
		return true;
	}

	/**
	 * Position 4 is fixed, so the tag names the right frame only when this is called from one of
	 * the one-level wrappers above. An extra or missing frame in between shifts which method is
	 * reported.
	 */
	public static String getClassAndMethodName() {
		int callerPosition = 4;
		StackTraceElement caller = Thread.currentThread().getStackTrace()[callerPosition];
		return "[" + caller.getClassName() + "]." + caller.getMethodName();
	}


}
