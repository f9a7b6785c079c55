/*
 * Subtype of LoggedException whose constructors only pass their arguments up, so its resultCode is
 * 200 in each case; callers can catch it apart from other LoggedExceptions.
 */
package components.base.exceptions;

@SuppressWarnings("serial")
public class SchemaUpdateException extends LoggedException
{
	public SchemaUpdateException()
	{
		super();
	}
	
	public SchemaUpdateException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	public SchemaUpdateException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public SchemaUpdateException(String message)
	{
		super(message);
	}

	public SchemaUpdateException(Throwable cause)
	{
		super(cause);
	}
}
