/*
 * Adapts java.util.logging calls to a Log4j logger: each record is formatted, any thrown
 * exception's stack trace is appended, and the level is mapped to a Log4j method.
 */
package valvolix.foxgate.proxy.sponge;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class LoggerWrapper extends Logger {
    private final org.apache.logging.log4j.Logger logger;

    public LoggerWrapper(final org.apache.logging.log4j.Logger logger) {
        super(logger.getName(), null);
        this.logger = logger;
    }

    @Override
    public void log(final LogRecord logRecord) {
        final StringWriter trace = new StringWriter();
        if (logRecord.getThrown() != null) {
            trace.append(System.lineSeparator());
            logRecord.getThrown().printStackTrace(new PrintWriter(trace));
        }
        // SimpleFormatter.formatMessage fills in the record's parameters; the stack trace, if any,
        // follows the message on a new line.
        this.log(logRecord.getLevel(), new SimpleFormatter().formatMessage(logRecord) + trace);
    }

    @Override
    public void log(final Level level, final String msg) {
        // Levels are compared by identity: FINE, WARNING, SEVERE and INFO map to debug, warn,
        // error and info, and every other level, such as CONFIG, FINER or FINEST, goes to trace.
        if(level == Level.FINE) {
            this.logger.debug(msg);
        } else if(level == Level.WARNING) {
            this.logger.warn(msg);
        } else if(level == Level.SEVERE) {
            this.logger.error(msg);
        } else if(level == Level.INFO) {
            this.logger.info(msg);
        } else {
            this.logger.trace(msg);
        }
    }
}
