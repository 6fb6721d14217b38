package app.scores;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Loggers form a tree by dotted channel name. A logger without a level inherits from its nearest
 * registered ancestor. Records go to stdout, to the "log" record store, or to both.
 */
public class Logger {

private static final String defaultLevelName;

/**
 * The logging level for logging messages.
 */
private LogLevel level;

/**
 * The channel name for the logger.
 */
private String channel;

/*
 * Loggers are arranged internally in a logical tree by channel name. The link
 * to the parent is recomputed whenever the number of registered loggers has
 * changed, so a logger created later between this one and the root is found.
 */
private Logger parent;

/**
 * The number of loggers that existed in the loggers table when parent was
 * set.
 */
private int knownRegistrySize;

/**
 * Stores all Loggers that have been created, referenced by their channel name.
 */
private static Hashtable loggers = new Hashtable();

/**
 * When set, log records will be written to System.out.
 */
private static boolean logToStdout;

private static boolean logToRecordStore;

/**
 * Keep the root logger separate from the others.
 */
private static Logger rootLogger = new Logger("");

private static RecordStore recordStore;

static {
	// load initial logger properties
	AppProperties.getInstance();
	// AppProperties is loaded first so these reads see its values. An unmatched level name becomes
	// OFF, so the default is OFF either way.
	defaultLevelName = AppProperties.getProperty("Logger.DEFAULT_LEVEL",
			"[OFF]", true);

	logToStdout = AppProperties.getBooleanProperty("Logger.m_logToStdout",
			true, true);
	logToRecordStore = AppProperties.getBooleanProperty("Logger.m_logToRS",
			true, true);

	// register the root logger as the root node in
	// the hierarchy of Loggers.
	loggers.put("", rootLogger);
	// The root has no parent, which ends the upward walk in isLoggable.
	rootLogger.setParent((Logger) null);
	rootLogger.setLevelFromName(defaultLevelName);
}

/**
 * Create a Logger with the supplied name.
 */
private Logger(String s) {
	this.channel = s;
}

public synchronized void deleteLogStore() throws RecordStoreException {
	RecordStore.deleteRecordStore("log");
}

public static void closeRecordStore() {
	try {
		if (recordStore != null)
			recordStore.closeRecordStore();
	} catch (RecordStoreException rse) {

	}
	recordStore = null;
}

/**
 * Find the branch in the tree that defines the nearest <code>Logger</code>
 * (ancestor) of the given logger.
 * 
 * @param loggerName
 *            identifies the logger we're looking for ancestors of
 */
Logger findNearestLogger(String loggerName) {
	// Null or empty names, the root's included, have no ancestor.
	if (loggerName == null || loggerName.length() == 0)
		return null;

	synchronized (loggers) {
		int s;
		// Drops one dotted segment per pass: "a.b.c" checks "a.b", then "a", then falls back to
		// the root.
		while ((s = loggerName.lastIndexOf('.')) >= 0) {
			String tmpName = loggerName.substring(0, s);
			Logger parent = (Logger) loggers.get(tmpName);
			if (parent != null)
				return parent;
			loggerName = tmpName;
		}
	}
	return rootLogger;
}

/**
 * Retrieve the channel attached to this <code>Logger</code>.
 * 
 * @return the channel provided upon creation.
 */
public String getName() {
	return channel;
}

/**
 * Check if a message of the given level would actually be logged by this
 * logger. This check is based on the Logger's effective level, which may be
 * inherited from its parent rather than just the level set in this logger.
 * <p>
 * Performance counts here. In many cases this method should be used to check
 * if certain complex messages should be logged.
 * </p>
 * {@link #log(LogLevel, String) log()} already checks loggability.
 * 
 * @param msgLevel
 *            the level that is being tested
 * @return <code>true</code> if a message of the given level should be logged
 */
public boolean isLoggable(LogLevel msgLevel) {
	// A null log level is illegal. Is this
	// the best way to handle this?
	if (msgLevel == null)
		return false;

	// Stops at the first logger with a level. OFF there blocks everything. Otherwise the message
	// passes if its value is at least that level's.
	Logger l = this;
	while (null != l) {
		LogLevel curLevel = l.getLevel();
		if (curLevel != null) {
			// a level of off will supress all messages.
			if (curLevel == LogLevel.OFF)
				return false;

			// we're loggable if we pass the level comparison:
			return msgLevel.getLevel() >= curLevel.getLevel();
		}
		l = l.getParent();
	}

	// This shouldn't ever get called since the log level
	// is inherited up the tree, and the count is stable
	// i.e. the root log is missing.
	return false; // I think this should be false since
				  // we can't determine a level at which
				  // to appropriate log.
}

/**
 * Log a message of the given level, along with an exception. The level must
 * be loggable for the entry to be written.
 * 
 * @param level
 *            the level used to determine if the message should be logged
 * @param msg
 *            The message string to write to the log file and possibly stdout.
 * @param thrown
 *            An exception that will be included in the log record.
 */
public void log(LogLevel level, String msg, Throwable thrown) {
	// A null level is treated as FINE.
	if (level == null)
		level = LogLevel.FINE;

	if (!isLoggable(level)) {
		return;
	}

	// Gather common data used in both cases below:
	long time = System.currentTimeMillis();
	String threadId = Thread.currentThread().toString();

	if (logToStdout) {

		String text = msg;
		if (thrown != null)
			text = msg + " " + thrown;

		// Prints only the last four digits of the millisecond time: 1234567 prints 4567.
		System.out.println("[" + channel + "] " + (time % 10000) + " "
				+ threadId + " " + level + " " + text);

	}

	if (logToRecordStore) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {

			// Record layout: int level, long time, UTF thread, UTF message, UTF exception text. An
			// empty string stands for null, and readers must follow the same order.
			dos.writeInt(level.getLevel());
			dos.writeLong(System.currentTimeMillis());

			dos.writeUTF(Thread.currentThread().toString());

			dos.writeUTF(null != msg ? msg : "");

			dos.writeUTF(null != thrown ? thrown.toString() : "");

			dos.flush();

		} catch (IOException e) {
			// if this happens, I'm not sure what to do.
		}

		byte[] data = baos.toByteArray();
		boolean closeAfterWrite = false;

		synchronized (Logger.class) {

			// If the shared handle was closed, it is opened just for this write and closed again,
			// so deleteLogStore isn't blocked by an open handle.
			RecordStore rs = null;

			// determine if the handle has been initialized,
			if (recordStore == null)
				closeAfterWrite = true;

			try {

				// A failed add drops the record without notice.
				rs = getRecordStore();

				rs.addRecord(data, 0, data.length);

			} catch (RecordStoreException rse) {
				// If recordstore is at capacity, what to do?
			} finally {

				// if we've opened the record store, close the handle.
				// the process of deleting the record store may fail
				// if we have an open handle against it.
				if (closeAfterWrite) {
					closeRecordStore();
				}

			}
		}
	}
} // method log.

/**
 * Return the {@link RecordStore RecordStore} for this logger. This handle is
 * static and should not be used for concurrent programming. This method does
 * not provide any protection.
 * 
 * @throws RecordStoreException
 */
public static RecordStore getRecordStore() throws RecordStoreException {
	// Opens "log", creating it if absent. The handle is shared by every logger.
	if (recordStore == null) {
		recordStore = RecordStore.openRecordStore("log", true);
	}

	return recordStore;
}

/**
 * Retrive the parent of this <code>Logger</code>. The topology of the
 * logger network may have changed since the parent of this logger was last
 * updated. If so, this method corrects the link to the parent prior to
 * returning.
 * 
 * @return this logger's parent.
 * @see #setParent(Logger)
 */
public Logger getParent() {
	// Nothing is ever removed from the table, so a size change means a logger was added. That
	// logger may now sit between this one and its cached parent.
	if (loggers.size() != knownRegistrySize) {
		// the topology wrt this logger may have changed. Search for
		// the tree node that represents the nearest loggable ancestor.
		Logger parent = findNearestLogger(channel);
		setParent(parent);
	}

	return parent;
}

/**
 * Log a new message with an {@link LogLevel#INFO INFO} level. Equivalent to
 * <tt>log(LogLevel.INFO, msg)</tt>.
 * 
 * @param msg
 *            String to write to the log file and possibly stdout.
 */
public void info(String msg) {
	log(LogLevel.INFO, msg);
}

/**
 * Log a new message with an {@link LogLevel#WARNING WARNING} level.
 * Equivalent to <tt>log(LogLevel.WARNING, msg)</tt>.
 * 
 * @param msg
 *            String to write to the log file and possibly stdout.
 */
public void warn(String msg) {
	log(LogLevel.WARNING, msg);
}

/**
 * Log a new message with an {@link LogLevel#SEVERE ERROR} level.
 * Equivalent to <tt>log(LogLevel.SEVERE, msg)</tt>.
 * 
 * @param msg
 *            String to write to the log file and possibly std out.
 */
public void error(String msg) {
	log(LogLevel.SEVERE, msg);
}

/**
 * Log a new message with an {@link LogLevel#FINE DEBUG} level. Equivalent to
 * <tt>log(LogLevel.FINE, msg)</tt>.
 * 
 * @param msg
 *            String to write to the log file and possibly stdout.
 */
public void debug(String msg) {
	log(LogLevel.FINE, msg);
}

/**
 * Retrieves the logging level configured for this Logger. The level may be
 * null if it was not set for this logger.
 * 
 * @return the current level for this Logger.
 * @see #setLevel(LogLevel)
 */
public LogLevel getLevel() {
	return level;
}

/**
 * Retrieve the named logger. If the logger has not yet been created, it is
 * constructed and added to the collection of loggers managed internally.
 * 
 * @return a Logger for the given name, creating it if necessary.
 */
public synchronized static Logger getLogger(String loggerName) {
	// New loggers get the default level rather than inheriting. Ancestor levels matter only after
	// setLevel(null).
	Logger l = (Logger) loggers.get(loggerName);
	if (l == null) {
		l = new Logger(loggerName);
		l.setLevelFromName(defaultLevelName);

		loggers.put(loggerName, l);
	}
	return l;
}

/**
 * Set the logging level.
 * 
 * @param level
 *            the level to log messages at.
 * @see #getLevel()
 */
public void setLevel(LogLevel level) {
	this.level = level;
}

/**
 * Set the logging level from its string form; unknown names turn logging off.
 * 
 * @param l
 *            the name of the level
 */
public void setLevelFromName(String l) {
	// Matching is by toString(). Any other name gives OFF.
	if (l.equals(LogLevel.FINE.toString()))
		level = LogLevel.FINE;
	else if (l.equals(LogLevel.INFO.toString()))
		level = LogLevel.INFO;
	else if (l.equals(LogLevel.WARNING.toString()))
		level = LogLevel.WARNING;
	else if (l.equals(LogLevel.SEVERE.toString()))
		level = LogLevel.SEVERE;
	else if (l.equals(LogLevel.OFF.toString()))
		level = LogLevel.OFF;
	else
		level = LogLevel.OFF; // default level is OFF
}

/**
 * Turn on/off a log channel for System.out
 * 
 * @param v
 *            true turns on log output, false turns off output
 */
public void setLogToStdout(boolean v) {
	// Static, so this affects every logger.
	Logger.logToStdout = v;
}

/**
 * Turn on/off a log channel for the RecordStore
 * 
 * @param v
 *            true turns on log output, false turns off output
 */
public void setLogToRecordStore(boolean v) {
	Logger.logToRecordStore = v;
}

/**
 * Set this <code>Logger</code>'s parent to the specified logger. This
 * method is intended for internal use only.
 * 
 * @param p
 *            this logger's new parent.
 * @see #getParent()
 */
public void setParent(Logger p) {
	this.parent = p;
	// Recording the table size lets getParent detect later registrations.
	knownRegistrySize = loggers.size();
}

/**
 * Write a Log entry. If the logging level for this logger allows it, the
 * entry will be written. This method can write entries to a RecordStore,
 * stdout, or both. The changing the RecordStore and System.out targets is
 * controlled by the {@link #setLogToStdout(boolean) setLogToStdout} and
 * {@link #setLogToRecordStore(boolean) setLogToRecordStore} methods.
 * 
 * @param level
 *            the LogLevel of this message.
 * @param msg
 *            the message to write to the RecordStore and/or stdout.
 */
public void log(LogLevel level, String msg) {
	this.log(level, msg, null);
}

}
