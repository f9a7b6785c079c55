package components.base.log;

import java.util.logging.Logger;

/**
 * Log handler of the library. Its logger is "main", the one Log.initLogger configures.
 */
public class LogManager implements ILogHandler {

	public static ILogHandler logger = new LogManager();

	/** Held here so that the level and handlers set on "main" are not lost */
	private final Logger log = Logger.getLogger("main");

	@Override
	public Logger getLog() {
		return log;
	}

}
