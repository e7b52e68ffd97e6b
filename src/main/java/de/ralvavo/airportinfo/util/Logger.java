package de.ralvavo.airportinfo.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes Log Messages to AndroidSystem Console and to file.
 */
public class Logger {
	/**
	 * These values double as indexes into typePrefixes, so they must stay 0 to 3, in this order,
	 * with no gaps.
	 */
	public static final int DEBUG    = 0;
	public static final int WARNING  = 1;
	public static final int NOTICE   = 2;
	public static final int CRITICAL = 3;
	private static File logFile;
	/**
	 * The order must match the level constants: typePrefixes[WARNING] is "WARNING".
	 */
	private static String[] typePrefixes = new String[] {"DEBUG", "WARNING", "NOTICE", "CRITICAL"};
	
	/**
	 * Initializes logger with logfile == null
	 */
	public Logger() {
		Log.d("AirportInfo", "Starting logger");
		// logFile is static, so constructing a Logger turns off any file logging already set up.
		logFile = null;
	}

	/**
	 * Sets the file to log to, creating it if it does not exist.
	 *
	 * @param file
	 */
	public static void logToFile(String file) {
		Log.d("AirportInfo", "Logging to file [" + file + "]");

		try {
			// logFile is assigned before the file is created, so if creation fails it stays set
			// and later writes may fail.
			logFile = new File(file);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
		} catch (IOException e) {
			Log.d("AirportInfo", e.toString());
		}
	}
	
	/**
	 * Stops Logging to file.
	 * 
	 */
	public static void stopLogToFile() {
		logFile = null;
	}
	
	/**
	 * Writes debug message to file(if) and debug messages to system console.
	 * 
	 * @param msg
	 */
	public static void debug(String msg) {
		doLog(DEBUG, msg);
	}
	
	/**
	 * Writes debug message to file(if) and debug messages to system console.
	 * 
	 * @param e
	 */
	public static void debug(Exception e) {
		doLog(DEBUG, e);
	}
	
	/**
	 * Writes debug message to file(if) and warning to system console.
	 * 
	 * @param msg
	 */
	public static void warn(String msg) {
		doLog(WARNING, msg);
	}
	
	/**
	 * Writes debug message to file(if) and warning to system console.
	 * 
	 * @param e
	 */
	public static void warn(Exception e) {
		doLog(WARNING, e);
	}
	
	/**
	 * Writes debug message to file(if) and errors to system console.
	 * 
	 * @param msg
	 */
	public static void notice(String msg) {
		doLog(NOTICE, msg);
	}
	
	/**
	 * Writes debug message to file(if) and errors to system console.
	 * 
	 * @param e
	 */
	public static void notice(Exception e) {
		doLog(NOTICE, e);
	}
	
	/**
	 * Writes debug message to file(if) and verbose to system console.
	 * 
	 * @param msg
	 */
	public static void crit(String msg) {
		doLog(CRITICAL, msg);
	}
	
	/**
	 * Writes debug message to file(if) and verbose to system console.
	 * 
	 * @param e
	 */
	public static void crit(Exception e) {
		doLog(CRITICAL, e);
	}
	
	/**
	 * Logs a given exception
	 * 
	 * @param type
	 * @param e
	 */
	public static void doLog(int type, Exception e) {
		StringWriter writer = new StringWriter();
		// The message becomes the full stack trace text, including any cause chain.
		e.printStackTrace(new PrintWriter(writer));
		doLog(type, writer.toString());
	}
	
	/**
	 * Method to log given message
	 * 
	 * @param type
	 * @param msg
	 */
	public static void doLog(int type, String msg) {
		try {
			if (logFile != null) {
				// The file is opened in append mode and closed on every call, so no handle stays
				// open between messages.
				FileWriter fstream = new FileWriter(logFile, true);
				BufferedWriter out = new BufferedWriter(fstream);
		    	// A line reads "[yyyy-MM-dd HH:mm:ss] WARNING: msg". A type outside 0 to 3 throws
		    	// here, and that exception is not caught.
		    	out.append(String.format("[%s] %s: ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), typePrefixes[type]));
		    	out.append(msg);
		    	out.newLine();
		    	out.close();
				fstream.close();
			}
	    	
	    	// NOTICE goes to the error console level and CRITICAL to verbose. An unknown type
	    	// prints nothing.
	    	switch (type) {
	    		case DEBUG:
	    			Log.d("AirportInfo", msg);
	    			break;
	    		case WARNING:
	    			Log.w("AirportInfo", msg);
	    			break;
	    		case NOTICE:
	    			Log.e("AirportInfo", msg);
	    			break;
	    		case CRITICAL:
	    			Log.v("AirportInfo", msg);
	    			break;
	    	}
		} catch (IOException e) {
			// The file is written before the console, so a write failure also skips the console
			// output of msg.
			Log.v("AirportInfo", e.toString());
		}
	}

	/**
	 * Writes exceptions to an emergency file on external storage.
	 *
	 * @param e
	 */
	public static void emergency(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		// Only the exception summary goes to the console; the full trace goes to the file.
		Log.v("AirportInfo", e.toString());

		try {
			// This path does not depend on logFile, so it is written even when file logging is
			// off.
			File emergency = new File(Environment.getExternalStorageDirectory().toString() + "/AirportInfo-EMERGENCY.log");
			if (!emergency.exists()) {
				emergency.createNewFile();
			}
			FileWriter fstream = new FileWriter(emergency, true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.append(String.format("[%s] %s: ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), typePrefixes[CRITICAL]));
			out.append(writer.toString());
			out.newLine();
			out.close();
			fstream.close();
		} catch (IOException ex) {
			Log.v("AirportInfo", ex.toString());
		}
	}
}
