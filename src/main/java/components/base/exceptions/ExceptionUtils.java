package components.base.exceptions;

public class ExceptionUtils
{
	/**
	 * Given an exception, will return the exception message and the nested
	 * exception message.
	 * 
	 * @param e
	 * @return - The exception message and nested exception message
	 */
	public static String getFullMessage(Exception e)
	{
		// The result always contains the newline, so it ends in "\n" when there is no nested
		// message.
		return getMessage(e) + "\n" + getNestedMessage(e);
	}
	
	
	/**
	 * Given an exception, will get the top level exception message (i.e. not
	 * the nested exception message.) This will not include the class names.
	 * 
	 * @param e
	 * @return - The exception message from the main exception
	 */
	public static String getMessage(Exception e)
	{
		String retVal = "";
		Throwable t = e;
		
		// A LoggedException usually wraps the real failure, so its cause is reported instead. If
		// no cause is set, the wrapper itself is used.
		if(e instanceof LoggedException)
		{
			t = e.getCause();
			if(t == null)
				t = e;
		}
		
		// toString() prefixes the class name. The replacements below strip only these known
		// prefixes, and other class names stay in the text.
		retVal = t.toString();
		retVal = retVal.replaceAll("components.base.exceptions.LoggedException: ", "");
		retVal = retVal.replaceAll("java.lang.Exception: ", "");
		retVal = retVal.replaceAll("components.server.backend.soap.fault.", "");
		
		return retVal;
	}
	
	
	/**
	 * Given an exception, will get the nested exception message. If the nested
	 * exception is the same as the top level, will return an empty rather than
	 * a duplicate message.
	 * 
	 * @param e
	 * @return - Message from nested exception or empty string if no nested exception.
	 */
	public static String getNestedMessage(Exception e)
	{
		String retVal = "";
		Throwable t = e.getCause();
		
		if(t != null)
		{
			// For a LoggedException, getMessage already reported its cause, so go one level deeper
			// to avoid repeating that message.
			if(e instanceof LoggedException)
			{
				t = t.getCause();
			}
			
			if(t != null)
			{
				// Returns empty if the cause chain leads back to e itself.
				if(t.equals(e))
					return "";
				
				retVal = t.toString();
			}
		}
		
		retVal = retVal.replaceAll("components.base.exceptions.LoggedException: ", "");
		retVal = retVal.replaceAll("java.lang.Exception: ", "");
		retVal = retVal.replaceAll("components.server.backend.soap.fault.", "");
		return retVal;
	}
	
	
	/**
	 * Return the first 5 (max) lines of the stack trace for the passed in exception.
	 * This would reduce the amount of unnecessary data returned. The lines are separated
	 * by '\n'.
	 * 
	 * @param e - Exception to get stack trace from
	 * @return The stack trace
	 */
	public static String getStackTrace(Exception e)
	{
		return stackTraceToString(e);
	}
	

	/**
	 * Utility method that will extract the stack trace from the passed in
	 * exception. It will include up to 5 lines of the stack trace.
	 * 
	 * @param aThrowable
	 * @return String representing stack trace or first 5 lines there of
	 */
	private static String stackTraceToString(Throwable aThrowable)
	{
		// Lines are joined by "\n" with no trailing newline. The loop stops after the fifth
		// element is appended, so at most 5 lines. An empty stack trace gives "".
		final StringBuilder result = new StringBuilder();
		int i = 0;
		
		for (StackTraceElement element : aThrowable.getStackTrace())
		{
			result.append(element.toString());
			i++;
			if(i >= 5)
				break;
			
			result.append("\n");
		}
		return result.toString();
	}
}
