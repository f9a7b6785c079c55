/*
 * An ArrayList that carries a read/write lock. The inherited list methods do not take the lock, so
 * callers bracket their access with getReadLock/releaseReadLock or getWriteLock/releaseWriteLock.
 * Acquiring retries in timed rounds and logs a warning with the current and holder traces after
 * every miss; it never gives up except on interrupt. Each operation comes as a pair: one variant
 * logs to LogManager's shared log and the other to a Logger passed in.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * ArrayList whith read/write lock
 * 
 * @param <T>
 *        typeparameter of generic ArrayList
 */
@XmlRootElement
@XmlAccessorType( XmlAccessType.PUBLIC_MEMBER )
public class ReadWriteLockList<T> extends ArrayList<T>
{
	/**
	 * Length of one tryLock round in minutes. A thread blocked for 12 minutes has logged two
	 * warnings, at 5 and 10, and is still waiting.
	 */
	private final static int deadLockWarningMinutes = 5;

	/**
	 * XmlTransient keeps the lock out of JAXB binding of the list. Each instance has its own lock,
	 * shared by every thread that uses that list.
	 */
	@XmlTransient
	protected OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	/**
	 * get read lock for list
	 * 
	 * @throws InterruptedException
	 */
	public void getReadLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		// If the thread is interrupted during a round, tryLock throws InterruptedException out of
		// this method with nothing held, so the caller has nothing to release.
		while ( !lock.readLock().tryLock( deadLockWarningMinutes, TimeUnit.MINUTES ) )
		{
			LogManager.logger.getLog().warning( "possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " + getClass().getSimpleName() + getLogId() + " "
					+ TraceUtils.getMethodName( 1 ) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace() );
		}
		LogManager.logger.getLog().finest( "got readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
	}

	/**
	 * Uses the same protocol, but every message goes to the given logger.
	 */
	public void getReadLock( final Logger logger ) throws InterruptedException
	{
		logger.finest( "request readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		while ( !lock.readLock().tryLock( deadLockWarningMinutes, TimeUnit.MINUTES ) )
		{
			logger.warning( "possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 )
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace() );
		}
		logger.finest( "got readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
	}

	/**
	 * release read lock for list
	 */
	public void releaseReadLock()
	{
		try
		{
			// Unlock throws IllegalMonitorStateException when this thread holds no read lock. The
			// catch swallows it, so an unmatched release does nothing and writes no finest line.
			lock.readLock().unlock();
			LogManager.logger.getLog().finest( "release readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}

	public void releaseReadLock( final Logger logger )
	{
		try
		{
			lock.readLock().unlock();
			logger.finest( "release readlock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}

	/**
	 * get write lock for list
	 * 
	 * @throws InterruptedException
	 */
	public void getWriteLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		// Uses the same retry loop as the read side; only the lock side and the message text
		// differ.
		while ( !lock.writeLock().tryLock( deadLockWarningMinutes, TimeUnit.MINUTES ) )
		{
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " + getClass().getSimpleName() + getLogId() + " "
					+ TraceUtils.getMethodName( 1 ) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace() );
		}
		LogManager.logger.getLog().finest( "got writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
	}

	public void getWriteLock( final Logger logger ) throws InterruptedException
	{
		logger.finest( "request writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		while ( !lock.writeLock().tryLock( deadLockWarningMinutes, TimeUnit.MINUTES ) )
		{
			logger.warning( "possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " + getClass().getSimpleName() + getLogId() + " "
					+ TraceUtils.getMethodName( 1 ) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace() );
		}
		logger.finest( "got writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
	}

	/**
	 * release write lock for list
	 */
	public void releaseWriteLock()
	{
		try
		{
			// An unmatched release is swallowed as on the read side. A failure while logging after
			// a successful unlock is swallowed too, and the lock stays released.
			lock.writeLock().unlock();
			LogManager.logger.getLog().finest( "release writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}

	public void releaseWriteLock( final Logger logger )
	{
		try
		{
			lock.writeLock().unlock();
			logger.finest( "release writelock " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName( 1 ) );
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}

	/**
	 * Its text is appended right after the class name in every message. Returning empty leaves
	 * only the class name, and an override would tag each message.
	 */
	public String getLogId()
	{
		return "";
	}

}
