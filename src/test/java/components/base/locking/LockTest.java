/*
 * Tests the lock wrappers in this package: the read/write lock owners, the plain `OReentrantLock`,
 * and the log lines the locks write. `checkReadWrite` drives each of four lock-owning classes
 * through a fixed sequence: a release with nothing held, a read lock, then a write lock. After
 * each step it asks `inOtherThread` whether a competing thread could take the read or the write
 * lock. The probe runs on a separate thread so its answer reflects a competitor rather than the
 * test thread that holds the lock. Other tests cover `tryReadLocked`/`tryWriteLocked` seen from
 * other threads, the holder stack trace kept while a thread owns a lock, `getOLock` ending with
 * the lock after an interrupt, and the FINEST lines naming the caller.
 */
package components.base.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.LogEntry;
import components.base.log.LogEntryHandler;
import components.base.log.LogManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class LockTest {

	/**
	 * Like `Runnable`, but may throw checked exceptions, so references to lock methods that
	 * declare them can be passed to `checkReadWrite`.
	 */
	interface Op {
		void run() throws Exception;
	}

	/**
	 * Runs the task on a fresh single thread and waits at most 10 seconds, so a blocked task fails
	 * the test with a `TimeoutException` instead of hanging it. A task's own exception comes back
	 * wrapped in an `ExecutionException`.
	 */
	static <T> T inOtherThread(Callable<T> task) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			return ex.submit(task).get(10, TimeUnit.SECONDS);
		} finally {
			// `shutdownNow` in `finally` interrupts a task that is still running, so the probe
			// thread does not outlive the call.
			ex.shutdownNow();
		}
	}

	/** Whether another thread could take the read or the write lock now. */
	static boolean otherCanLock(OReentrantReadWriteLock lock, boolean write) throws Exception {
		return inOtherThread(() -> {
			java.util.concurrent.locks.Lock l = write ? lock.writeLock() : lock.readLock();
			// `tryLock` without a timeout answers at once; a lock it gets is released straight
			// away, so the probe leaves the lock as it found it.
			if (!l.tryLock())
				return false;
			l.unlock();
			return true;
		});
	}

	/**
	 * Every `Op` must act on the same lock that is passed as `lock`, since the probes and
	 * `isWriteLocked` look only at that object. Expected states: while read is held, others may
	 * read but not write; while write is held, others may do neither; after release, a writer gets
	 * in again.
	 */
	static void checkReadWrite(OReentrantReadWriteLock lock, Op getRead, Op releaseRead, Op getWrite, Op releaseWrite)
			throws Exception {
		// releasing what is not held does nothing
		releaseRead.run();
		releaseWrite.run();
		// The releases just above must not throw or leave a count behind, or the read probe below
		// would see a foreign holder.
		getRead.run();
		assertTrue(otherCanLock(lock, false));
		assertFalse(otherCanLock(lock, true));
		releaseRead.run();
		getWrite.run();
		assertTrue(lock.isWriteLocked());
		assertFalse(otherCanLock(lock, false));
		assertFalse(otherCanLock(lock, true));
		releaseWrite.run();
		assertTrue(otherCanLock(lock, true));
		// An empty holder trace after the last release shows the recorded holder is cleared when
		// the write lock is freed.
		assertEquals("", lock.getHolderStackTrace());
	}

	@Test
	public void readWriteLockClasses() throws Exception {
		Logger log = Logger.getLogger("LockTest");
		ReadWriteLockList<String> list = new ReadWriteLockList<>();
		// Each class is checked twice, once through its no-argument methods and once through the
		// `Logger` overloads, since these are separate methods.
		checkReadWrite(list.lock, list::getReadLock, list::releaseReadLock, list::getWriteLock, list::releaseWriteLock);
		checkReadWrite(list.lock, () -> list.getReadLock(log), () -> list.releaseReadLock(log),
				() -> list.getWriteLock(log), () -> list.releaseWriteLock(log));
		ReadWriteLockListDebug<String> debugList = new ReadWriteLockListDebug<>();
		checkReadWrite(debugList.lock, debugList::getReadLock, debugList::releaseReadLock, debugList::getWriteLock,
				debugList::releaseWriteLock);
		checkReadWrite(debugList.lock, () -> debugList.getReadLock(log), () -> debugList.releaseReadLock(log),
				() -> debugList.getWriteLock(log), () -> debugList.releaseWriteLock(log));
		ReadWriteLockObject object = new ReadWriteLockObject();
		checkReadWrite(object.lock, object::getReadLock, object::releaseReadLock, object::getWriteLock,
				object::releaseWriteLock);
		checkReadWrite(object.lock, () -> object.getReadLock(log), () -> object.releaseReadLock(log),
				() -> object.getWriteLock(log), () -> object.releaseWriteLock(log));
		ReadWriteLockObjectDebug debugObject = new ReadWriteLockObjectDebug();
		checkReadWrite(debugObject.lock, debugObject::getReadLock, debugObject::releaseReadLock,
				debugObject::getWriteLock, debugObject::releaseWriteLock);
		checkReadWrite(debugObject.lock, () -> debugObject.getReadLock(log), () -> debugObject.releaseReadLock(log),
				() -> debugObject.getWriteLock(log), () -> debugObject.releaseWriteLock(log));
	}

	@Test
	public void tryLocksShowTheStateToOtherThreads() throws Exception {
		ReadWriteLockObject object = new ReadWriteLockObject();
		ReadWriteLockObjectDebug debug = new ReadWriteLockObjectDebug();
		assertTrue(object.tryReadLocked());
		assertTrue(debug.tryReadLocked());
		// The other thread releases the read locks it took before it returns; read holds belong to
		// the taking thread, and leaving them would make the test thread's write attempts below
		// fail.
		assertTrue(inOtherThread(() -> {
			boolean shared = object.tryReadLocked() && debug.tryReadLocked();
			object.releaseReadLock();
			debug.releaseReadLock();
			return shared;
		}));
		// While the test thread still holds read locks, a write attempt from elsewhere fails; `||`
		// stops at the first `true`, so a `false` result means both attempts failed.
		assertFalse(inOtherThread(() -> object.tryWriteLocked() || debug.tryWriteLocked()));
		// The test thread's own read holds from the first two asserts must be released before it
		// can take the write locks.
		object.releaseReadLock();
		debug.releaseReadLock();
		assertTrue(object.tryWriteLocked());
		assertTrue(debug.tryWriteLocked());
		// `isWriteLocked` reports the state to any thread, not only to the holder.
		assertTrue(inOtherThread(() -> object.isWriteLocked() && debug.isWriteLocked()));
		assertFalse(inOtherThread(() -> object.tryReadLocked() || debug.tryReadLocked()));
		object.releaseWriteLock();
		debug.releaseWriteLock();
		assertFalse(object.isWriteLocked());
	}

	/**
	 * Takes both locks, signals `held`, then blocks on `done` and releases in reverse order. The
	 * method name appears in the stack trace the test searches for, so renaming it breaks
	 * `holderStackTraces`.
	 */
	static void holdWriteLock(OReentrantReadWriteLock lock, OReentrantLock plain, CountDownLatch held,
			CountDownLatch done) throws InterruptedException {
		lock.writeLock().lock();
		plain.getOLock();
		held.countDown();
		done.await();
		plain.unlock();
		lock.writeLock().unlock();
	}

	@Test
	public void holderStackTraces() throws Exception {
		OReentrantReadWriteLock lock = new OReentrantReadWriteLock();
		OReentrantLock plain = new OReentrantLock();
		assertEquals("", lock.getHolderStackTrace());
		assertEquals("", plain.getHolderStackTrace());
		// `getHolder(0)` also gives "" when nobody holds the lock.
		assertEquals("", plain.getHolder(0));
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			try {
				holdWriteLock(lock, plain, held, done);
			} catch (InterruptedException ex) {
			}
		});
		holder.start();
		try {
			// The timed wait keeps the test from hanging if the holder thread fails before it
			// counts down.
			assertTrue(held.await(10, TimeUnit.SECONDS));
			// The write lock's trace carries the fully qualified frame, for example
			// "components.base.locking.LockTest.holdWriteLock(".
			assertTrue(lock.getHolderStackTrace().contains(LockTest.class.getName() + ".holdWriteLock("));
			assertTrue(plain.getHolderStackTrace().contains(".holdWriteLock("));
			assertFalse(plain.isHeldByCurrentThread());
			assertFalse(plain.tryLock());
		} finally {
			// Counting down in `finally` lets the holder release its locks even when an assertion
			// above fails; `join` then waits at most 10 seconds.
			done.countDown();
			holder.join(10000);
		}
		// The holder has released by now, so `getOLock` returns without waiting.
		plain.getOLock();
		assertTrue(plain.isHeldByCurrentThread());
		plain.unlock();
	}

	@Test
	public void interruptedWaitStillEndsHoldingTheLock() throws Exception {
		OReentrantLock plain = new OReentrantLock();
		// The test thread holds the lock first, so the waiter's `getOLock` has to queue.
		plain.lock();
		AtomicBoolean held = new AtomicBoolean();
		AtomicBoolean interrupted = new AtomicBoolean();
		Thread waiter = new Thread(() -> {
			plain.getOLock();
			held.set(plain.isHeldByCurrentThread());
			interrupted.set(Thread.currentThread().isInterrupted());
			if (held.get())
				plain.unlock();
		});
		waiter.start();
		// Polling until the waiter is queued makes the interrupt land during the wait rather than
		// before `getOLock` starts.
		while (!plain.hasQueuedThread(waiter))
			Thread.sleep(10);
		waiter.interrupt();
		// The pause gives the interrupt time to reach the waiting thread while the lock is still
		// held.
		Thread.sleep(200);
		plain.unlock();
		waiter.join(10000);
		// Both flags true means `getOLock` kept waiting through the interrupt, returned holding
		// the lock, and left the interrupt flag set.
		assertTrue(held.get());
		assertTrue(interrupted.get());
	}

	/**
	 * Its name is part of the expected log messages in `finestLinesNameTheCaller`.
	 */
	static void callingMethod(ReadWriteLockList<String> list) throws Exception {
		list.getWriteLock();
		list.releaseWriteLock();
	}

	@Test
	public void finestLinesNameTheCaller() throws Exception {
		// The level and handler are changed on the shared "main" logger and restored in `finally`,
		// so other tests see the original setup.
		Logger log = LogManager.logger.getLog();
		Level level = log.getLevel();
		LogEntryHandler handler = new LogEntryHandler();
		log.setLevel(Level.FINEST);
		log.addHandler(handler);
		try {
			callingMethod(new ReadWriteLockList<String>());
		} finally {
			log.removeHandler(handler);
			log.setLevel(level);
		}
		String[] expected = { "request writelock", "got writelock", "release writelock" };
		// Exactly three FINEST entries for one write lock and unlock, each formatted "<step>
		// ReadWriteLockList <calling method>", taken off in the order they were logged.
		assertEquals(3, handler.getLogEntries().size());
		for (String prefix : expected) {
			LogEntry e = handler.poll();
			assertEquals(prefix + " ReadWriteLockList callingMethod", e.message);
		}
	}
}
