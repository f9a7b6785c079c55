/*
 * Tests call-site lookup from the stack and a per-thread value holder that reports each removal
 * through a callback. The holder test runs in one fixed order: values set from two threads, a
 * sweep of finished threads, explicit removal, a set for a dead thread, a sweep limited to a given
 * thread set, a full clear, and last the sweep timer. Each step's counts depend on the steps
 * before it.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

public class TraceUtilsTest {

	static String callerOfHelper() {
		// Depth 1 skips this helper, so the name returned is that of its caller.
		return TraceUtils.getMethodName(1);
	}

	@Test
	public void callSiteNames() {
		assertEquals("callSiteNames", TraceUtils.getMethodName(0));
		assertEquals(TraceUtilsTest.class.getName(), TraceUtils.getClassName(0));
		assertEquals("callSiteNames", callerOfHelper());
		String trace = TraceUtils.getStackTrace();
		assertTrue(trace.startsWith(TraceUtilsTest.class.getName() + ".callSiteNames("), trace);
	}

	@Test
	public void threadBoundValues() throws Exception {
		List<String> removed = Collections.synchronizedList(new ArrayList<>());
		CleanableThreadLocal<String> local = new CleanableThreadLocal<>(
				(value, msg, threadId, remaining) -> removed.add(msg + ":" + value + ":" + remaining));
		local.set("main");
		AtomicReference<String> seen = new AtomicReference<>();
		Thread other = new Thread(() -> {
			local.set("other");
			seen.set(local.get());
		});
		other.start();
		other.join();
		assertEquals("other", seen.get());
		assertEquals("main", local.get());
		assertEquals("other", local.get(other.getId()));
		// The other thread's entry outlives that thread until a sweep runs.
		assertEquals(2, local.remaining());

		// the finished thread's entry is swept
		local.cleanUp();
		assertEquals(1, local.remaining());
		assertEquals("[cleanUp:other:1]", removed.toString());

		local.remove();
		assertEquals(null, local.get());
		assertEquals("cleanUp:other:1", removed.get(0));
		assertTrue(removed.get(1).endsWith(":main:0"));
		local.remove();
		// A second remove finds no entry for this thread, so nothing more is logged.
		assertEquals(2, removed.size());

		// a set for a thread that is gone is swept at once
		local.set("gone", other.getId());
		assertEquals(null, local.get(other.getId()));
		assertEquals("cleanUp:gone:0", removed.get(2));
		local.set("again");
		// Only entries of threads in the given set are kept; the set holds the current thread, so
		// its entry stays.
		local.cleanUp(new java.util.HashSet<>(Collections.singleton(Thread.currentThread().getId())));
		assertEquals(1, local.remaining());
		local.clear();
		assertEquals(0, local.remaining());
		assertEquals("clear:again:0", removed.get(3));

		// the sweep timer does not keep the JVM alive
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		local.startCleanTimer();
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).toList();
		local.cancel();
		// Comparing thread sets from before and after the start picks out the one new timer
		// thread; the list was taken while it ran, so checking it after cancel is still valid.
		assertEquals(1, timers.size());
		assertTrue(timers.get(0).isDaemon());
	}
}
