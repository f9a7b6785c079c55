/*
 * A generic ArrayList with an attached read/write lock that list callers acquire and release by
 * hand around their access; add, get and the other list methods stay unguarded. Acquiring blocks
 * in repeated timed tryLock rounds, and each timeout writes a possible-deadlock warning with this
 * thread's trace and the holder trace. Logging goes to LogManager's shared log, or to a Logger
 * given per call. Releasing a lock the thread does not hold is ignored without a message.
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
public class ReadWriteLockListDebug<T> extends ArrayList<T>
{
	/**
	 * Minutes per timed attempt. For example, a writer waiting 16 minutes logs warnings at 5, 10
	 * and 15 minutes.
	 */
	private final static int deadLockWarningMinutes = 5;
	
	/**
	 * A per-instance lock that JAXB skips. It is protected, so subclasses can reach it directly
	 * without going through the logging wrappers.
	 */
	@XmlTransient
	protected OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	/**
	 * get read lock for list
	 * @throws InterruptedException 
	 */
	public void getReadLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		// The loop only ends on success or on an InterruptedException thrown by tryLock. In the
		// second case no hold is taken and the exception reaches the caller.
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning( "possible deadlock: can't get readlock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest( "got readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * Same steps as the overload above, with the caller's logger replacing the shared one.
	 */
	public void getReadLock(final Logger logger) throws InterruptedException
	{
		logger.finest("request readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			logger.warning( "possible deadlock: can't get readlock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		logger.finest( "got readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * release read lock for list
	 */
	public void releaseReadLock()
	{
		try
		{
			// The catch covers IllegalMonitorStateException from releasing without a hold, and any
			// exception from the finest log after the unlock.
			this.lock.readLock().unlock();
			LogManager.logger.getLog().finest( "release readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
	public void releaseReadLock(final Logger logger)
	{
		try
		{
			this.lock.readLock().unlock();
			logger.finest("release readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}

	/**
	 * get write lock for list
	 * @throws InterruptedException 
	 */
	public void getWriteLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		// Retries the write side the same way. Warnings carry both traces here as well.
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest( "got writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	public void getWriteLock(final Logger logger) throws InterruptedException
	{
		logger.finest( "request writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			logger.warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		logger.finest( "got writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * release write lock for list
	 */
	public void releaseWriteLock()
	{
		try
		{
			// The finest line is written only after the unlock succeeds. A release without a
			// matching acquire is absorbed by the catch.
			this.lock.writeLock().unlock();
			LogManager.logger.getLog().finest( "release writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
	public void releaseWriteLock(final Logger logger)
	{
		try
		{
			this.lock.writeLock().unlock();
			logger.finest( "release writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
	
	/**
	 * Appended after the class name in every lock message. The empty string adds nothing unless a
	 * subclass overrides it.
	 */
	public String getLogId()
	{
		return "";
	}
	
}
