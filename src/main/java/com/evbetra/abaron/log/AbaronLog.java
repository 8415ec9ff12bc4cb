/*
 * Writes timestamped log lines to standard output and drops any whose level is below a single
 * process-wide threshold. That threshold starts at INFO and can be changed with setLogLevel. Both
 * write methods check the threshold and then format the time through one shared, synchronized
 * formatter.
 */
package com.evbetra.abaron.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AbaronLog {

	public static int FINEST=0;
	public static final int DEBUG = 1;
	public static final int INFO= 2;
	public static final int WARN= 3;
	public static final int ERROR=3;	
	public static final int FATAL=4;	
	public static final int IGNORE=5;
	
	public static final String[] logLevelName = {"[FINEST]","[DEBUG]", "[INFO]", "[WARN]", "[ERROR]", "[FATAL]"};
	private static int logLevel = INFO; 

	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	
	/**
	 * The level doubles as an index into logLevelName, so it must lie from 0 to 5; a DEBUG message
	 * with the threshold at INFO prints nothing.
	 */
	public static void write(Object classRef,String message,int logLevel){
		if(checkLogLevel(logLevel)){
				  System.out.println(logLevelName[logLevel] +formatCurrentTime() +" " + message
						  + "at " + classRef + " ");
		}
	}
	
	// The formatter is shared by every thread that logs.
	private static synchronized String formatCurrentTime(){
		return timestampFormat.format(Calendar.getInstance().getTime());
	}
	
	public static void writeStacktrace(Object classRef,String message,int logLevel,Throwable t){
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(out);
			t.printStackTrace(writer);
			writer.flush();
			String stackTraceStr = new String(out.toByteArray());
			// Only CRLF pairs are replaced, so traces that use bare newlines keep their line
			// breaks.
			stackTraceStr=stackTraceStr.replaceAll("\r\n", " ");
			
			writer.close();
			out.close();
			
			if(checkLogLevel(logLevel)){ 
				  System.out.println(logLevelName[logLevel] +formatCurrentTime() +" " 
						  + " " + "at " + classRef+ " " + "StackTrace following-- " + stackTraceStr);					
			}
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the given level is at or above the threshold: with the threshold at 2, level 3
	 * passes and level 1 does not.
	 */
	public static boolean checkLogLevel(int logLevel){
		return (AbaronLog.logLevel<=logLevel);
	}
	
	public static void setLogLevel(int logLevel){
		AbaronLog.logLevel=logLevel;
	}
}
