package components.base.log;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Класс для инициализации логера
 */
@Deprecated
public class Log {
	
	/** Менеджер логера */
	private static java.util.logging.LogManager logManager;
	
	/** Поток стандартного вывода в системной консоли */
	public static PrintStream stdout = System.out;
	/** Поток вывода ошибок в системной консоли */
	public static PrintStream stderr = System.err;
	
	/** Логер сообщений */
	public static Logger logger;
	
	/**
	 * Sets up the root handlers, sends System.err into the logging system and leaves logger
	 * pointing at "main". The format property must be set before the SimpleFormatter below is
	 * created.
	 */
	public static void initLogger() throws Exception {
		/* Установка формата вывода сообщений в файл и на экран */
		System.setProperty("java.util.logging.SimpleFormatter.format", 
        "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%2$s] - %5$s %6$s%n");
		/* Получаем менеджер логгера по умолчанию */
		logManager = java.util.logging.LogManager.getLogManager();
		// Removes the default root console handler so console output is not doubled once the
		// handlers below are added.
		logManager.reset(); 
		/* Обработчик сохранения логов в файл */
		Handler logFileHandler = new FileHandler("log", 10000, 3, true);
		// Without this, FileHandler writes XML. The file handler above rotates over 3 files of
		// about 10000 bytes and appends to existing files.
		logFileHandler.setFormatter(new SimpleFormatter());
		/* Установка логгера */
		Logger.getLogger("").addHandler(logFileHandler);
		Logger.getLogger("").addHandler(new ConsoleHandler());
		
		/* Установка логера стандартного вывода в консоли */
		logger = Logger.getLogger("stdout");
		/* Установка логера вывода ошибок в консоли */
		logger = Logger.getLogger("stderr");
		
		/* Перенаправляем поток ошибок в логгер */
		LoggingOutputStream los = new LoggingOutputStream(logger, StdStreamsLogLevel.STDERR);
		// The ConsoleHandler was built before this call, so it keeps the original error stream and
		// never feeds back into the logger.
		System.setErr(new PrintStream(los, true));
				
		/* Установка текущего логера */
		logger = Logger.getLogger("main");
		logger.setLevel(Level.INFO);		
	}
}
