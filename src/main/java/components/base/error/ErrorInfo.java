/*
 * Records where an exception was thrown: class, method and line come from the top stack frame at
 * construction. Message, nested message and stack-trace text are recomputed through ExceptionUtils
 * on each call and exposed as XML elements, while the exception itself is excluded.
 */
package components.base.error;

import components.base.exceptions.ExceptionUtils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ErrorInfo {
	public String classname;
	public String methodname;

	@XmlTransient
	public Exception exception;
	public int lineNumber;

	public ErrorInfo(Exception ex) {
		super();
		this.exception = ex;
		try {
			StackTraceElement tr = exception.getStackTrace()[0];
			this.methodname = tr.getMethodName();
			this.classname = tr.getClassName();
			this.lineNumber = tr.getLineNumber();
		} catch (Exception ex2) {
			methodname = "";
			classname = "";
			lineNumber = 0;
		}
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return ExceptionUtils.getMessage(exception);
	}
	@XmlElement(name = "nestedMessage")
	public String getNestedMessage() {
		return ExceptionUtils.getNestedMessage(exception);
	}
	@XmlElement(name = "stacktrace")
	public String getStackTrace() {
		return ExceptionUtils.getStackTrace(exception);
	}

}
