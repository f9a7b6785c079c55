/*
 * Keeps a per-instance list of handled exceptions. Each handleException wraps the exception in an
 * ErrorInfo, appends it, updates lastMessage and lastError, and logs it at SEVERE through the
 * given handler unless logging is off or it is a LoggedException.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ErrorCollector {

	public String lastMessage = "";
	public ErrorInfo lastError = null;
	public ILogHandler logger = null;

	public boolean hasError() {
		return errors.size() > 0;
	}

	private List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

	public ErrorCollector(ILogHandler logger) {
		super();
		this.logger = logger;
	}

	/**
	 * Empties the list only; lastMessage and lastError keep their last values.
	 */
	public void clear() {
		errors.clear();
	}

	public List<ErrorInfo> getErrors() {
		return errors;
	}

	public void handleException(Exception ex, boolean log) {

		ErrorInfo errInfo = new ErrorInfo(ex);
		errors.add(errInfo);
		lastMessage = errInfo.getMessage();
		// lastMessage is never left null, so callers can use it without checking.
		if (lastMessage == null)
			lastMessage = "";
		lastError = errInfo;
		if (log && !(ex instanceof LoggedException))
			logger.getLog().logp(Level.SEVERE, errInfo.classname,
					errInfo.methodname, errInfo.getMessage(), ex);
	}

	public void handleException(Exception ex) {
		handleException(ex, true);
	}

}
