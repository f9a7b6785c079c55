/*
 * Static, process-wide error handling shared by all callers. Exceptions are added to the list only
 * while collectErrors is true, but lastMessage is updated on every call. Logging skips a repeat of
 * the previous logged exception, omits the stack trace for
 * SQLIntegrityConstraintViolationException and skips LoggedException entirely.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorHandler {

	public static boolean collectErrors = false;

	public static boolean hasError() {
		return errors.size() > 0;
	}

	public static String lastMessage = "";

	protected static Exception lastException;

	public static ILogHandler logger;

	protected static List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

	public static void clear() {
		errors.clear();
	}

	public static List<ErrorInfo> getErrors() {
		return errors;
	}

	public static void handleException(Logger log, Exception ex, String logMsg,
			boolean doLog) {

		ErrorInfo errInfo = new ErrorInfo(ex);
		if (collectErrors) {
			errors.add(errInfo);
		}
		lastMessage = errInfo.getMessage();
		if (doLog) {

			// Compares only with the single most recent logged exception. Passing A twice in a row
			// logs once, but A, B, A logs three times. The early return comes after collecting and
			// after setting lastMessage.
			if (lastException != null && lastException.equals(ex)) {
				return;
			}
			lastException = ex;

			String msg = errInfo.getMessage();
			// Falls back to the nested message when the top-level message is null.
			if (msg == null)
				msg = errInfo.getNestedMessage();
			if (ex instanceof SQLIntegrityConstraintViolationException)
				log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
						logMsg + ": --> " + msg);
			else if (!(ex instanceof LoggedException))
				log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
					logMsg + ": --> " + msg, ex);
		}
	}

	public static void handleException(Logger log, Exception ex, boolean doLog) {

		ErrorInfo errInfo = new ErrorInfo(ex);
		if (collectErrors) {
			errors.add(errInfo);
		}
		lastMessage = errInfo.getMessage();
		if (doLog) {

			if (lastException != null && lastException.equals(ex)) {
				return;
			}
			lastException = ex;

			String msg = errInfo.getMessage();
			if (msg == null)
				msg = errInfo.getNestedMessage();

			if (ex instanceof SQLIntegrityConstraintViolationException)
				log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
						msg);
			else if (!(ex instanceof LoggedException))
				log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
					msg, ex);
		}
	}

	/**
	 * Does nothing at all, not even collecting, while logger is unset.
	 */
	public static void handleException(Exception ex) {
		if (logger != null)
			handleException(logger.getLog(), ex, true);
	}

	public static void handleException(String logMsg, Exception ex) {
		if (logger != null)
			handleException(logger.getLog(), ex, logMsg, true);
	}

	public static void handleException(Logger logger, Exception ex) {
		handleException(logger, ex, true);
	}

	/**
	 * Calls logger.getLog() directly, so it requires logger to be set, unlike the two overloads
	 * above.
	 */
	public static void handleException(Exception ex, boolean doLog) {
		handleException(logger.getLog(), ex, doLog);
	}

	/**
	 * Logs unconditionally, with no collecting, repeat check or exception-type filtering.
	 */
	public static void logException(Logger log, Exception ex) {

		ErrorInfo errInfo = new ErrorInfo(ex);
		log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
				errInfo.getMessage(), ex);
	}

	public static void logException(Logger log, String logMsg, Exception ex) {

		ErrorInfo errInfo = new ErrorInfo(ex);
		log.logp(Level.SEVERE, errInfo.classname, errInfo.methodname,
				logMsg + ": --> " + errInfo.getMessage(), ex);
	}
}
