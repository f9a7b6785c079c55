package components.base.log;

import java.sql.Timestamp;

/**
 * One log record as LogEntryHandler keeps it.
 */
public class LogEntry {
	/** Time of the record */
	public Timestamp millis;
	/** Message, unformatted */
	public String message;
	/** Localized level name */
	public String level;
	/** Numeric level value */
	public int levelCode;
	/** Source method */
	public String method;
	/** Source class */
	public String className;
}
