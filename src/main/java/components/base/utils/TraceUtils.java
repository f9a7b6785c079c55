/*
 * Finds the name of a calling method or class, or turns stack frames into text with one frame per
 * line. getMethodName and getClassName create a Throwable and pick one frame from its trace.
 * getStackTrace walks the current thread's frames. stackTraceToString sends an array through
 * printStackTrace into a StringWriter and returns the result.
 */
package components.base.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TraceUtils {

    public static String getMethodName(int depth){
        try{
            // Frame 0 is this method, so depth + 1 skips it: depth 0 names the direct caller and
            // depth 1 that caller's caller. A depth past the end of the trace throws, and the
            // catch below then returns null.
            StackTraceElement ste = new Throwable().getStackTrace()[depth + 1];
            return ste.getMethodName();
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }    

    public static String getClassName(int depth){
        try{
            StackTraceElement ste = new Throwable().getStackTrace()[depth + 1];
            return ste.getClassName();
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    } 
    
	public static String getStackTrace() 
	{
        final StringBuilder sb = new StringBuilder();
        boolean firstLine = true;
        boolean secondLine = true;
         
        // Thread.getStackTrace normally lists itself first and this method second, so the two
        // flags skip those frames and the output begins at the caller.
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
        		if (firstLine) {
        			firstLine = false;
        			continue;
        		}
        		if (secondLine) {
        			secondLine = false;
        			continue;
        		}

            sb.append(ste.toString());
            sb.append("\n");
        }
         
        return sb.toString();		
	}

	public static String stackTraceToString( StackTraceElement[] stackTrace ) {
	    final StringWriter writer = new StringWriter();
	    printStackTrace( stackTrace, new PrintWriter(writer) );
	    return writer.toString();
	}

	/**
	 * Replacement for e.printStackTrace().
	 * 
	 */
	public static void printStackTrace(
	        StackTraceElement[] stackTrace, PrintWriter writer ) {
	    for( StackTraceElement elem : stackTrace )
	        writer.println(elem);
	}
	
}
