/*
 * Checked exception that carries a public integer resultCode beside its message and cause;
 * ExceptionUtils reports its cause in place of it when one is set.
 */
package components.base.exceptions;

/**
 * For exceptions requiring a relevant message.
 */
@SuppressWarnings("serial")
public class LoggedException extends Exception
{
	/**
	 * Set to 200 by every constructor except the (message, resultCode) one.
	 */
	public int resultCode;

	public LoggedException()
	{
		this.resultCode = 200;
	}
	
	public LoggedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
		this.resultCode = 200;
	}
	
	public LoggedException(String message, Throwable cause)
	{
		super(message, cause);
		this.resultCode = 200;
	}
	
	public LoggedException(String message)
	{
		super(message);
		this.resultCode = 200;
	}
	
	public LoggedException(String message, int resultCode)
	{
		super(message);
		this.resultCode = resultCode;
	}

	public LoggedException(Throwable cause)
	{
		super(cause);
		this.resultCode = 200;
	}
}
