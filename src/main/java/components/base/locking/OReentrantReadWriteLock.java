package components.base.locking;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Adds diagnostics about the thread that holds the write lock. getOwner is protected in
 * ReentrantReadWriteLock, so only a subclass can read it.
 */
@SuppressWarnings("serial")
public class OReentrantReadWriteLock extends ReentrantReadWriteLock
{
	/**
	 * The stack of the write lock holder, one frame a line, or "" when no thread holds it.
	 */
	@XmlTransient
	public String getHolderStackTrace()
	{
		final Thread holder = getOwner();
		if ( holder != null )
		{
			final StringBuilder trace = new StringBuilder();
			for ( final StackTraceElement element : holder.getStackTrace() )
			{
				trace.append( element.toString() );
				trace.append( "\n" );
			}
			return trace.toString();
		}
		return "";
	}
}
