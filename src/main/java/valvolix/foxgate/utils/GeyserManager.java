/*
 * Decides whether a connection comes from a Bedrock client, testing a configured name prefix, then
 * the GeyserType and FloodgateType checks if their APIs are present, then a configured set of
 * standalone IPs. load() fills the presence flags and IP set, so it must run first.
 */
package valvolix.foxgate.utils;

import java.util.HashSet;
import java.util.Set;

import valvolix.foxgate.utils.configuration.FoxGateConfig;
import valvolix.foxgate.utils.geyser.FloodgateType;
import valvolix.foxgate.utils.geyser.GeyserType;

public class GeyserManager extends SharedFunctions {

	/**
	 * Captured once at class initialization; load() re-reads the standalone list from this same
	 * object.
	 */
	private static final FoxGateConfig.AntiVPNSection.BedrockConfig config = file.getConfig().getAV().getGeyser();

	private static final Set<String> standalone = new HashSet<>();
	private static boolean floodgate = false;
	private static boolean geyser = false;

	protected static void load() {
		floodgate = false;
		geyser = false;

		try {Class.forName("org.geysermc.floodgate.api.FloodgateApi"); floodgate = true;} catch (Throwable ig) {}
		try {Class.forName("org.geysermc.api.Geyser"); geyser = true;} catch (Throwable ig) {}

		standalone.clear();
		standalone.addAll(config.getStandalone());
	}

	public static boolean isBedrock(String name, String user, String ip) {
		// A blank prefix disables this test; with prefix "." the name ".Steve" matches.
		if (!config.getPrefix().isBlank() && name.startsWith(config.getPrefix())) return true;

		if (user != null && !user.isBlank()) {
			if (geyser && GeyserType.isBedrock(user)) return true;
			if (floodgate && FloodgateType.isBedrock(user)) return true;
		}

		if (!standalone.isEmpty())
			return standalone.contains(ip);

		return false;
	}

	public static boolean isStandalone(String ip) {
		if (!standalone.isEmpty())
			return standalone.contains(ip);

		return false;
	}

}
