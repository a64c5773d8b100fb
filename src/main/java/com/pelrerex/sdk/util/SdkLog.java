/*
 * Static logging helper that sends each message to Android's error log under a tag and, when
 * saving is on, appends it with a timestamp to a file. All settings are shared static fields, so
 * any setter affects every later call. init or setLogDir must run before the first file write,
 * because saveLog builds its directory from LOG_DIR.
 */
package com.pelrerex.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdkLog {

	private static String TAG = "PelrerexSdk";
	
	private static boolean logEnable = true;
	private static boolean saveLog = false;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
	/**
	 * The name comes from the date at class load, so a process that runs past midnight keeps using
	 * the first day's file unless setSaveLog supplies a name.
	 */
	private static String logFileName = dateFormat.format(new Date()) + ".log";
	private static String LOG_DIR;
	
	public static void init(Context context){
		LOG_DIR= context.getExternalFilesDir(null) + "/SDKLog";
	}

	public static void setLogEnable(boolean logEnable) {
		SdkLog.logEnable = logEnable;
	}
	
	public static void setLogTag(String tag){
		TAG = tag;
	}

	public static void setSaveLog(boolean saveLog) {
		SdkLog.setSaveLog(saveLog, null);
	}

	public static void setSaveLog(boolean saveLog, String fileName) {
		SdkLog.saveLog = saveLog;
		// A null or empty name keeps the current file, so setSaveLog(true) only turns saving on.
		if(!TextUtils.isEmpty(fileName)){
			SdkLog.logFileName = fileName;
		}
	}
	
	public static void setLogDir(String path){
		SdkLog.LOG_DIR = path;
	}

	public static void log(Object o) {
		log(TAG, o);
	}

	public static void log(String tag, Object o) {
		if (logEnable) {
			// o must not be null, because toString is called on it.
			String info = o.toString();
			Log.e(tag, info);
			
			if(saveLog){
				saveLog(logFileName, info);
			}
		}
	}
	
	public static boolean saveLog(String fileName , String info){
		// Returns false and writes nothing while logging is disabled, even when called directly.
		if(!logEnable){
			return false;
		}
		try {
			File logDir = new File(LOG_DIR);
			if(!logDir.exists()){
				if (!logDir.mkdirs()) {
					return false;
				}	
			}
			File logFile = new File(logDir,fileName);
			try (FileOutputStream out = new FileOutputStream(logFile, true)) {
				String currTime = StringUtil.DATE_FORMAT.format(new Date());
				// An entry is the timestamp, " | ", the message and a CRLF line ending, for
				// example "<time> | hello\r\n".
				info = new StringBuilder(currTime).append(" | ").append(info).toString();
				out.write(info.getBytes());
				out.write("\r\n".getBytes());
				out.flush();
			}
			return true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// I/O failures are printed and reported as false rather than thrown.
		return false;
	}
	
	
	/**
	 * 获取栈信息
	 */
	public static String getCaller() {
		StringBuilder sb = new StringBuilder();
		// Frame 0 is getCaller itself, and each frame adds one "class.method:line" line.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if(trace!=null){
			for (int i=0; i<trace.length; i++) {
				sb.append(trace[i].getClassName()+".");
				sb.append(trace[i].getMethodName()+":");
				sb.append(trace[i].getLineNumber()+"\n");
			}
		}
		return sb.toString();
	}
}
