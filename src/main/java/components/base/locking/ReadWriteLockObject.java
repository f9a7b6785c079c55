/*
 * A base object with a read/write lock and logging acquire/release wrappers, for callers that
 * guard an object's state by hand. Acquiring retries timed tryLock rounds forever, logging a
 * possible-deadlock warning on each timeout; read warnings carry this thread's trace and the
 * holder trace, while write warnings carry only the holder trace. Non-blocking tryReadLocked and
 * tryWriteLocked take a lock only if it is free at once, and isWriteLocked reports the lock's
 * state without acquiring.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlTransient;

public class ReadWriteLockObject
{
	/**
	 * Length of one timed attempt in minutes. Warnings repeat every five minutes for as long as
	 * the wait lasts.
	 */
	private final static int deadLockWarningMinutes = 5;
	
	/**
	 * One lock per instance, excluded from JAXB binding. All wrapper methods below act on this
	 * same lock.
	 */
	@XmlTransient
	protected OReentrantReadWriteLock	lock	= new OReentrantReadWriteLock();

	@XmlTransient
	public String getLogId()
	{
		return "";
	}
	
	/**
	 * get read lock for object
	 * @throws InterruptedException 
	 */
	public void getReadLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		// Interrupting a waiting thread ends the loop with InterruptedException and no lock held.
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning( "possible deadlock: can't get readlock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)
			+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace()
			);
		}
		LogManager.logger.getLog().finest( "got readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	public void getReadLock(final Logger logger) throws InterruptedException
	{
		logger.finest("request readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			logger.warning( "possible deadlock: can't get readlock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		logger.finest( "got readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * release read lock for object
	 */
	public void releaseReadLock()
	{
		try
		{
			// An IllegalMonitorStateException from releasing without a hold is swallowed, so an
			// extra release is silent.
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
	 * get write lock for object
	 * @throws InterruptedException 
	 */
	public void getWriteLock() throws InterruptedException
	{
		LogManager.logger.getLog().finest( "request writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			// Unlike the read side, the warning omits the waiting thread's own trace.
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)
					+" holdertrace: "+lock.getHolderStackTrace()
					);
		}
		LogManager.logger.getLog().finest( "got writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	public void getWriteLock(final Logger logger) throws InterruptedException
	{
		logger.finest( "request writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			logger.warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)
			+" holdertrace: "+lock.getHolderStackTrace()
			);
		}
		logger.finest( "got writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * release write lock for object
	 */
	public void releaseWriteLock()
	{
		try
		{
			this.lock.writeLock().unlock();
			LogManager.logger.getLog().finest( "release writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
	
	public boolean tryWriteLocked()
	{
		// Returns at once without logging. True means the write lock is now held and must be
		// released with releaseWriteLock; false means nothing was taken.
		return this.lock.writeLock().tryLock();
	}
	
	public boolean tryReadLocked()
	{
		// Works like tryWriteLocked for the read side: true obliges a later releaseReadLock.
		return this.lock.readLock().tryLock();
	}
	
	@XmlTransient
	public boolean isWriteLocked()
	{
		// Delegates to the lock and acquires nothing. The answer can change as soon as it returns,
		// so it cannot stand in for holding the lock.
		return this.lock.isWriteLocked();
	}
	
	public void releaseWriteLock(final Logger logger)
	{
		try
		{
			// Same swallow-on-failure release as the other overloads, logging to the caller's
			// logger.
			this.lock.writeLock().unlock();
			logger.finest( "release writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
}
