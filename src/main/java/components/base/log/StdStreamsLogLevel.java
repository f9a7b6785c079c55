package components.base.log;

import java.util.logging.Level;

/**
 * Levels for lines of the standard streams. STDERR ranks above INFO and below WARNING.
 */
@SuppressWarnings("serial")
public class StdStreamsLogLevel extends Level {

	public static final Level STDERR = new StdStreamsLogLevel("STDERR", Level.INFO.intValue() + 53);

	private StdStreamsLogLevel(String name, int value) {
		super(name, value);
	}

}
