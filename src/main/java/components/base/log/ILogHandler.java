package components.base.log;

import java.util.logging.Logger;

/**
 * Gives access to a logger.
 */
public interface ILogHandler {

	Logger getLog();

}
