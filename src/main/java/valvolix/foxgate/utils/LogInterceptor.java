package valvolix.foxgate.utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Redirects Hikari DB pool logging to the plugin's logger and silences DNS client logging.
 */
public class LogInterceptor {
    private static final AtomicBoolean INSTALLED_H = new AtomicBoolean(false);
    private static final AtomicBoolean INSTALLED_D = new AtomicBoolean(false);
    // The configured loggers, held here because the logging framework only keeps weak references to them
    private static final java.util.List<Logger> HELD = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Forwards Hikari pool/datasource warnings and errors to SharedFunctions.logger and
     * drops lower levels. Only the first call has an effect; does nothing on Velocity.
     */
    public static void redirectHikari() {
        // The flag is set before the Velocity check, so on Velocity it stays set and later calls
        // never install anything either.
        if (!INSTALLED_H.compareAndSet(false, true)) return;
        // If setPlatform has not run yet, getPlatform reports BUKKIT and the handlers get
        // installed.
        if (PlatformType.getPlatform() == PlatformType.T.VELOCITY) return;

        // Replace the handlers of the package-level logger.
        final String base = "valvolix.foxgate.libs.com.zaxxer.hikari";
        Logger baseLogger = Logger.getLogger(base);
        // Keeps pool records from also reaching the root console handlers, which would print them
        // twice.
        baseLogger.setUseParentHandlers(false);
        for (var h : baseLogger.getHandlers()) baseLogger.removeHandler(h);

        // One handler instance is shared by the base logger and every listed child.
        var handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // The logger's own level still decides which records get here; this drops anything
                // below WARNING.
                if (record.getLevel().intValue() < Level.WARNING.intValue()) return;
                String msg = record.getMessage();
                if (msg == null) return;

                if (record.getLevel() == Level.SEVERE)
                    SharedFunctions.logger.severe("[POOL] " + msg);
                else
                    SharedFunctions.logger.warning("[POOL] " + msg);
            }

            @Override public void flush() {}
            @Override public void close() {}
        };

        // Apply to the parent (used by children that pass records to parent handlers).
        baseLogger.addHandler(handler);
        HELD.add(baseLogger);

        // Also apply explicitly to the well-known sub-loggers.
        String[] knownChildren = {
            "HikariDataSource",
            "pool.HikariPool",
            "pool.PoolBase",
            "util.DriverDataSource",
            "util.ConcurrentBag"
        };
        for (String child : knownChildren) {
            Logger cl = Logger.getLogger(base + "." + child);
            // Each child stops propagation, so it needs the handler directly; each record is then
            // forwarded only once.
            cl.setUseParentHandlers(false);
            for (var h : cl.getHandlers()) cl.removeHandler(h);
            cl.addHandler(handler);
            HELD.add(cl);
        }
    }

    /**
     * Silences all logging of the DNS library.
     * Only the first call has an effect; does nothing on Velocity.
     */
    public static void redirectDNS() {
        if (!INSTALLED_D.compareAndSet(false, true)) return;
        if (PlatformType.getPlatform() == PlatformType.T.VELOCITY) return;

        // A handler that discards every record.
        final String base = "valvolix.foxgate.libs.org.xbill.DNS";
        java.util.logging.Logger parent = java.util.logging.Logger.getLogger(base);
        parent.setUseParentHandlers(false);
        for (var h : parent.getHandlers()) parent.removeHandler(h);
        var nullHandler = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) {}
            public void flush() {}
            public void close() {}
        };
        // The base logger gets the discarding handler and no longer propagates, so its records are
        // dropped.
        parent.addHandler(nullHandler);
        HELD.add(parent);

        // Also silence the NioClient logger.
        java.util.logging.Logger nio = java.util.logging.Logger.getLogger(base + ".NioClient");
        // NioClient stops propagation, so it gets the discarding handler directly.
        nio.setUseParentHandlers(false);
        for (var h : nio.getHandlers()) nio.removeHandler(h);
        nio.addHandler(nullHandler);
        HELD.add(nio);
    }
}
