// Stand-in for the framework's logging facade: static calls by class name, written to java.util.logging.
package com.cisco.smx.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogUtil {
	public static final Level DEBUG = Level.FINE;
	public static final Level ERROR = Level.SEVERE;

	private LogUtil() {
	}

	public static Logger getLogger(String cls) {
		return Logger.getLogger(cls);
	}

	public static boolean isLoggable(String cls, Level level) {
		return getLogger(cls).isLoggable(level);
	}

	private static void log(String cls, Level level, String msg, Throwable t) {
		getLogger(cls).logp(level, cls, null, msg, t);
	}

	public static void error(String cls, String msg) {
		log(cls, Level.SEVERE, msg, null);
	}

	public static void error(String cls, String msg, Throwable t) {
		log(cls, Level.SEVERE, msg, t);
	}

	public static void error(String cls, Throwable t) {
		log(cls, Level.SEVERE, String.valueOf(t), t);
	}

	public static void error(Class<?> cls, String msg) {
		error(cls.getName(), msg);
	}

	public static void fatal(String cls, String msg, Throwable t) {
		log(cls, Level.SEVERE, "FATAL: " + msg, t);
	}

	public static void warn(String cls, String msg) {
		log(cls, Level.WARNING, msg, null);
	}

	public static void info(String cls, String msg) {
		log(cls, Level.INFO, msg, null);
	}

	public static void info(String cls, String msg, Throwable t) {
		log(cls, Level.INFO, msg, t);
	}

	public static void debug(String cls, String msg) {
		log(cls, Level.FINE, msg, null);
	}

	public static void trace(String cls, String msg) {
		log(cls, Level.FINEST, msg, null);
	}
}
