/*
 * Guards an object with a read/write lock through wrappers that log each request, grant and
 * release at finest level. Acquiring never times out for good: each failed five-minute tryLock
 * round logs a possible-deadlock warning. Read warnings add both this thread's trace and the
 * holder trace; write warnings add only the holder trace. Non-blocking
 * tryReadLocked/tryWriteLocked and isWriteLocked allow checks without waiting, and every release
 * ignores a lock the thread does not hold.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlTransient;

public class ReadWriteLockObjectDebug
{
	/**
	 * Minutes per tryLock round. A reader stuck for 11 minutes has logged warnings at 5 and 10.
	 */
	private final static int deadLockWarningMinutes = 5;
	
	/**
	 * Per-instance lock hidden from JAXB. Subclasses may use it directly, bypassing the logging.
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
		// Only success or an InterruptedException from tryLock leaves this loop; on interrupt
		// nothing is held.
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning( "possible deadlock: can't get readlock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest( "got readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	public void getReadLock(final Logger logger) throws InterruptedException
	{
		logger.finest( "request readlock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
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
			// When this thread holds no read lock, unlock throws IllegalMonitorStateException. The
			// catch absorbs it, and no finest line is written.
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
		// The write-side warning carries only the holder trace.
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" holdertrace: "+lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest( "got writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
	}
	public void getWriteLock(final Logger logger) throws InterruptedException
	{
		logger.finest( "request writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			logger.warning( "possible deadlock: can't get writelock for "+deadLockWarningMinutes+" Minute "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1)+" holdertrace: "+lock.getHolderStackTrace());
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
			// A release without a prior acquire is ignored without a message.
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
		// Does not wait and does not log. A true result leaves the write lock held until
		// releaseWriteLock.
		return this.lock.writeLock().tryLock();
	}
	
	public boolean tryReadLocked()
	{
		// Does not wait; a true result leaves a read hold that needs releaseReadLock.
		return this.lock.readLock().tryLock();
	}
	
	@XmlTransient
	public boolean isWriteLocked()
	{
		// Reads the state without acquiring anything, so the result may already be out of date
		// when used.
		return this.lock.isWriteLocked();
	}
	
	public void releaseWriteLock(final Logger logger)
	{
		try
		{
			// Unlocks and logs to the caller's logger; a failure to unlock is swallowed as in the
			// other releases.
			this.lock.writeLock().unlock();
			logger.finest( "release writelock "+getClass().getSimpleName()+getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch ( final Exception e )
		{
			// lock not held by this thread, ignored
		}
	}
}
