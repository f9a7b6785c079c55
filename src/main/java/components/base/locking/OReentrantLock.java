/*
 * Extends ReentrantLock with helpers that turn a thread's stack into text, plus getOLock, which
 * waits in five-minute tryLock rounds and logs a warning after each failed round instead of
 * blocking silently. The holder helpers read what the owning thread is running at the moment of
 * the call, not where it took the lock.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlTransient;

public class OReentrantLock extends ReentrantLock
{
	@XmlTransient
	public String getHolder( int depth )
	{
		// getOwner is the protected ReentrantLock accessor and is null while unlocked, which gives
		// the empty result. Index depth+1 skips one frame, so depth 0 reads the owner's second
		// frame; a depth past the stack's end throws ArrayIndexOutOfBoundsException.
		final Thread holder = getOwner();
		if ( holder != null )
		{
			final StackTraceElement[] currentThreadTrace = holder.getStackTrace();
			final StackTraceElement currentElement = currentThreadTrace[depth + 1];
			if ( currentElement != null )
			{
				
				return currentElement.getMethodName()+" Line: "+currentElement.getLineNumber();
			}
		}
		return "";
	}

	@XmlTransient
	public String getHolderStackTrace()
	{
		final Thread holder = getOwner();
		if ( holder != null )
		{
			final StringBuilder trace = new StringBuilder();
			final StackTraceElement[] currentThreadTrace = holder.getStackTrace();
			for ( final StackTraceElement element : currentThreadTrace )
			{
				
				trace.append( element.toString() );
				trace.append( "\n" );
			}
			return trace.toString();
		}
		return "";
	}

	@XmlTransient
	public String getCallerStackTrace()
	{
		final Thread caller = Thread.currentThread();
		// Returns the current thread's stack, but only while some thread owns the lock, and that
		// owner need not be the caller.
		if ( getOwner() != null )
		{
			final StringBuilder trace = new StringBuilder();
			final StackTraceElement[] currentThreadTrace = caller.getStackTrace();
			for ( final StackTraceElement element : currentThreadTrace )
			{
				
				trace.append( element.toString() );
				trace.append( "\n" );
			}
			return trace.toString();
		}
		return "";
	}
	
	@XmlTransient
	public String getCallerFunction()
	{
		final StringBuilder builder = new StringBuilder();
		final Thread caller = Thread.currentThread();
		// On common JVMs index 0 is getStackTrace itself, so index 3 names the caller of the
		// method that called getCallerFunction; a shorter stack throws.
		final StackTraceElement currentElement = caller.getStackTrace()[3];
		builder.append(currentElement.getClassName()+":"+currentElement.getMethodName()+":"+currentElement.getLineNumber());
		return builder.toString();
	}

	private final static int waitLog = 5; //Minutes

	public void getOLock()
	{
		try
		{
			// Each successful call adds one hold, including a repeat call from the owning thread,
			// so each needs its own unlock.
			while ( !tryLock( waitLog, TimeUnit.MINUTES ) )
			{
				LogManager.logger.getLog().warning("possible deadlock: can't get Lock for 5 Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+getHolderStackTrace());
			}
		}
		catch ( final InterruptedException ex )
		{
			// Still never gives up: after an interrupt the lock is taken uninterruptibly, and the
			// interrupt status is restored for the caller.
			lock();
			Thread.currentThread().interrupt();
		}
	}
}
