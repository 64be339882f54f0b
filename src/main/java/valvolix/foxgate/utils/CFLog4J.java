package valvolix.foxgate.utils;

import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Cache;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Console filter: hides the server's log lines that name a blocked IP or player,
 * so blocked, bot and VPN connections don't flood the console. FoxGate's own lines are kept.
 * Needs log4j-core; the caches work without it (log4j types stay in {@link Log4JFilter}).
 */
public class CFLog4J {
	/** Blocked IPs. */
	public static final Cache<String, Boolean> blockeds = Caffeine.newBuilder().maximumSize(10000).build();
	/** Blocked player names. */
	public static final Cache<String, Boolean> blockeds_backend = Caffeine.newBuilder().maximumSize(10000).build();
	/** IPs blocked by the IP limiter. */
	public static final Cache<String, Integer> iplimiter = Caffeine.newBuilder().maximumSize(10000).build();

	/** Installs the filter on the server's root logger; throws when log4j-core isn't there. */
	public CFLog4J() {
		// log4j-core is needed only here; the static caches work without it.
		Log4JFilter.install();
	}

	/**
	 * On reload: starts over, so only what the current console filter settings let FoxPlayer
	 * put in the caches is hidden from now on.
	 */
	public static void loadCache() {
		// All three caches are emptied, so lines are hidden again only for entries added under the
		// current settings.
		blockeds.invalidateAll();
		blockeds_backend.invalidateAll();
		iplimiter.invalidateAll();
	}

	/** Whether a console line names a blocked IP or player. */
	static boolean hides(String line) {
		// A message with no text is never hidden.
		if (line == null) return false;
		return Stream.of(blockeds.asMap().keySet(), blockeds_backend.asMap().keySet(), iplimiter.asMap().keySet())
				.flatMap(Set::stream).anyMatch(line::contains);
	}

	/**
	 * log4j types live only in this nested class, so CFLog4J's caches load without log4j-core.
	 */
	private static final class Log4JFilter extends AbstractFilter {

		static void install() {
			((Logger) LogManager.getRootLogger()).addFilter(new Log4JFilter());
		}

		@Override
		public Result filter(LogEvent event) {
			// Lines from FoxGate's own logger, matched by logger name, are never hidden.
			if (SharedFunctions.logger != null && SharedFunctions.logger.getName() != null
					&& SharedFunctions.logger.getName().equals(event.getLoggerName()))
				return Result.NEUTRAL;
			// DENY drops the line; NEUTRAL leaves the decision to other filters.
			return event.getMessage() != null && hides(event.getMessage().getFormattedMessage()) ? Result.DENY : Result.NEUTRAL;
		}
	}
}
