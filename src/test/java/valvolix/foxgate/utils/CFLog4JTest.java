/*
 * Collects what reaches the root logger from INFO up and checks that the CFLog4J filter drops log
 * lines naming an address or name held in its maps. Lines from FoxGate's own logger pass even when
 * they name a blocked address.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

public class CFLog4JTest {

	/** Captures the lines that reach the console (the root logger's appenders), from INFO up. */
	public static List<String> captureConsole() {
		List<String> console = new CopyOnWriteArrayList<>();
		// The appender has no filter and no layout and ignores its own exceptions. It stores only
		// the formatted message text.
		AbstractAppender appender = new AbstractAppender("console-capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				console.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Added at Level.ALL with no filter, so only the root level set next limits what is
		// captured.
		context.getConfiguration().getRootLogger().addAppender(appender, Level.ALL, null);
		context.getConfiguration().getRootLogger().setLevel(Level.INFO);
		// Needed so the changed root configuration applies to loggers that already exist.
		context.updateLoggers();
		return console;
	}

	@Test
	void linesNamingBlockedIpOrNameAreDropped() {
		List<String> console = captureConsole();

		new CFLog4J();
		// Filled after construction, and each map holds one key that a logged line below names.
		// The IP limiter's map drops its line even though its count is 0.
		CFLog4J.blockeds.put("198.51.100.23", true);
		CFLog4J.blockeds_backend.put("VpnUser", true);
		CFLog4J.iplimiter.put("198.51.100.40", 0);

		var server = LogManager.getLogger("Minecraft");
		server.error("Disconnecting VpnUser (/203.0.113.5:50000): You are using a VPN");
		server.error("/198.51.100.23:51234 lost connection: Disconnected");
		server.error("com.mojang.authlib.GameProfile@1 (/198.51.100.40:1) lost connection");
		server.error("Steve[/203.0.113.6:50001] logged in");
		// FoxGate's own notify lines stay
		LogManager.getLogger(SharedFunctions.logger.getName()).error("VpnUser (198.51.100.23) was blocked: VPN");

		// Only the line naming nothing in the maps and FoxGate's own notice remain, in the order
		// they were logged.
		assertEquals(List.of("Steve[/203.0.113.6:50001] logged in", "VpnUser (198.51.100.23) was blocked: VPN"), console);
	}
}
