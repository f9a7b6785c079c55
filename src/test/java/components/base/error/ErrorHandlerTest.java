/*
 * Tests the static ErrorHandler, the per-instance ErrorCollector and the ExceptionUtils message
 * helpers. A test logger that does not pass records to parent handlers stores each LogRecord in
 * records, so the tests can count and inspect what was logged. ErrorHandler keeps static state, so
 * reset clears its logger, its collect flag and its collected errors after every test.
 */
package components.base.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.exceptions.SchemaUpdateException;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ErrorHandlerTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh list.
	 */
	final List<LogRecord> records = new ArrayList<>();
	final Logger logger = Logger.getLogger("ErrorHandlerTest");

	{
		logger.setUseParentHandlers(false);
		// Logger.getLogger returns the same logger for every test instance, so handlers left by
		// earlier instances are removed before this instance's handler is added.
		for (Handler h : logger.getHandlers())
			logger.removeHandler(h);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@AfterEach
	public void reset() {
		ErrorHandler.logger = null;
		ErrorHandler.collectErrors = false;
		ErrorHandler.clear();
	}

	static Exception thrownHere(String message) {
		return new Exception(message);
	}

	@Test
	public void errorHandler() {
		// without a logger nothing happens
		ErrorHandler.lastMessage = "";
		// With no logger set, handleException neither logs nor updates lastMessage.
		ErrorHandler.handleException(new Exception("unseen"));
		assertEquals("", ErrorHandler.lastMessage);

		ErrorHandler.logger = () -> logger;
		Exception ex = thrownHere("first");
		ErrorHandler.handleException(ex);
		// The same exception instance handled twice produces one record.
		ErrorHandler.handleException(ex);
		assertEquals(1, records.size());
		LogRecord r = records.get(0);
		assertEquals(ErrorHandlerTest.class.getName(), r.getSourceClassName());
		assertEquals("thrownHere", r.getSourceMethodName());
		assertEquals("first", r.getMessage());
		assertEquals(ex, r.getThrown());
		assertEquals("first", ErrorHandler.lastMessage);
		// Without collectErrors, hasError stays false even after logging.
		assertFalse(ErrorHandler.hasError());

		ErrorHandler.collectErrors = true;
		ErrorHandler.handleException("context", new LoggedException("already logged"));
		assertEquals(1, records.size());
		assertEquals("already logged", ErrorHandler.lastMessage);
		ErrorHandler.handleException(logger, new SQLIntegrityConstraintViolationException("duplicate key"));
		assertEquals(2, records.size());
		// An integrity-constraint violation is logged without its throwable attached.
		assertNull(records.get(1).getThrown());
		ErrorHandler.handleException("context", new Exception("with context"));
		// The context is placed before the message with ": --> " between them.
		assertEquals("context: --> with context", records.get(2).getMessage());
		assertNotNull(records.get(2).getThrown());
		// The false argument suppresses logging but still collects the error.
		ErrorHandler.handleException(new Exception("not logged"), false);
		assertEquals(3, records.size());
		assertEquals(4, ErrorHandler.getErrors().size());
		assertEquals("not logged", ErrorHandler.getErrors().get(3).getMessage());
		ErrorHandler.clear();
		assertFalse(ErrorHandler.hasError());
	}

	@Test
	public void errorCollector() {
		// Of the three errors, only the plain exception is logged: the SchemaUpdateException and
		// the one passed with false are only collected, and the last one sets lastMessage and
		// lastError.
		ErrorCollector collector = new ErrorCollector(() -> logger);
		collector.handleException(new Exception("one"));
		collector.handleException(new SchemaUpdateException("two"));
		collector.handleException(new Exception("three"), false);
		assertEquals(1, records.size());
		assertEquals(3, collector.getErrors().size());
		assertEquals("three", collector.lastMessage);
		assertEquals("three", collector.lastError.getMessage());
		assertTrue(collector.hasError());
		collector.clear();
		assertFalse(collector.hasError());
	}

	@Test
	public void exceptionMessages() {
		Exception cause = new IllegalStateException("inner");
		assertEquals("plain", ExceptionUtils.getMessage(new Exception("plain")));
		assertEquals("java.lang.IllegalStateException: inner", ExceptionUtils.getMessage(new LoggedException("outer", cause)));
		assertEquals("", ExceptionUtils.getNestedMessage(new LoggedException("outer", cause)));
		assertEquals("java.lang.IllegalStateException: inner", ExceptionUtils.getNestedMessage(new Exception("outer", cause)));
		assertEquals("wrapped", ExceptionUtils.getNestedMessage(
				new LoggedException("a", new Exception("b", new LoggedException("wrapped")))));
		assertEquals("", ExceptionUtils.getNestedMessage(new Exception("alone")));
		assertEquals("outer\njava.lang.IllegalStateException: inner", ExceptionUtils.getFullMessage(new Exception("outer", cause)));

		Exception deep = new Exception("deep");
		// The stack is taken inside the running test, so it has more than five frames.
		// getStackTrace cuts it to five lines, starting with the top frame.
		deep.setStackTrace(new Throwable().getStackTrace());
		String trace = ExceptionUtils.getStackTrace(deep);
		assertTrue(deep.getStackTrace().length > 5);
		assertEquals(5, trace.split("\n").length);
		assertTrue(trace.startsWith(deep.getStackTrace()[0].toString()));

		ErrorInfo info = new ErrorInfo(thrownHere("msg"));
		assertEquals("thrownHere", info.methodname);
		assertEquals("msg", info.getMessage());
		// A null exception leaves classname empty rather than null.
		assertEquals("", new ErrorInfo(null).classname);
	}
}
