package components.base.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OutputStream that writes each line to a logger at a given level. A line ends at a line feed
 * or a flush; empty lines are not logged.
 */
public class LoggingOutputStream extends OutputStream {

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final Logger logger;
	private final Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n')
			flush();
		else
			line.write(b);
	}

	@Override
	public synchronized void flush() {
		String text = line.toString();
		line.reset();
		if (text.endsWith("\r"))
			text = text.substring(0, text.length() - 1);
		if (!text.isEmpty())
			logger.log(level, text);
	}

}
