package components.base.log;

import java.sql.Timestamp;
import java.util.Deque;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Обработчик логов
 */
public class LogEntryHandler extends Handler {
	/** Список последних сообщений записанных в логер */
	private Deque<LogEntry> logStack = new ConcurrentLinkedDeque<LogEntry>();
	
	/** Максимальное количество объектов в списке с последними записями логгера */
	private int maxEntries = 500;
	
	/**
	 * Returns the live deque, not a copy, so anything a caller removes is gone from the handler.
	 * The head holds the oldest entry.
	 */
	public Deque<LogEntry> getLogEntries() {
		return logStack;
	}
	
	/**
	 * Получить максимальное количество записей логов
	 * @return Максимальное количество записей
	 */
	public synchronized int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * Установить максимальное количество записей логов
	 * @param maxEntries Максимальное количество записей
	 */
	public synchronized void setMaxEntries(int maxEntries) {
		// A lower limit trims at once: with 500 stored entries and a new limit of 200, the 300
		// oldest are dropped.
		this.maxEntries = maxEntries;
		/* Проверяем максимальное количество записей */
		checkMaxEntries();
	}
	
	/**
	 * Очистить стек записей логов
	 */
	public void clear() {
		logStack.clear();
	}
	
	/**
	 * Извлечь первый элемент из списка или вернуть null,
	 * если стек пуст
	 */
	public LogEntry poll() {
		return logStack.poll();
	}
	
	/**
	 * Извлечь первый элемент из списка. Бросает исключение,
	 * если стек пуст
	 * @return Первая запись в логе
	 * @throws NoSuchElementException
	 */
	public LogEntry pop() throws NoSuchElementException {
		return logStack.pop();
	}

	/**
	 * Проверить максимальное количество записей в логах
	 */
	private synchronized void checkMaxEntries() {
		/* Проверяем максимальное количество записей */
		int size = getLogEntries().size() - maxEntries;
		// New entries are added at the tail, so pop discards the oldest first. With limit 500 and
		// 503 entries, 3 are removed.
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				logStack.pop();
			}
		}
	}
	
	/**
	 * Entries live only in memory, so close and flush have nothing to release or write.
	 */
	@Override
	public void close() throws SecurityException {
		
	}

	@Override
	public void flush() {
		
	}

	@Override
	public void publish(LogRecord record) {
		// getMessage gives the raw message, so {0}-style parameters are stored unsubstituted.
		LogEntry logEntry = new LogEntry();
		// Дата и время записи
		logEntry.millis = new Timestamp(record.getMillis());
		// Сообщение
		logEntry.message = record.getMessage();
		// Приоритет сообщения
		logEntry.level = record.getLevel().getLocalizedName();
		// Числовое значение приоритета сообщения
		logEntry.levelCode = record.getLevel().intValue();
		// Вызываемый метод
		logEntry.method = record.getSourceMethodName();
		// Вызываемый класс
		logEntry.className = record.getSourceClassName();
		
		logStack.add(logEntry);
		
		/* Проверяем максимальное количество записей */
		checkMaxEntries();
	}

}
