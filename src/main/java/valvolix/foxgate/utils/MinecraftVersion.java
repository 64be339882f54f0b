package valvolix.foxgate.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the running server version (SharedFunctions.plat_ver, e.g. "1.21.4-R0.1-SNAPSHOT") with known versions.
 */
public class MinecraftVersion {
	private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)");

	public enum V {
		v1_16(1, 16);

		private final int major;
		private final int minor;

		V(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}
	}

	/** True when the server runs the given version or newer; true as well when its version is unknown. */
	public static boolean atLeast(V version) {
		// A null version becomes 'null', which doesn't match, so it counts as new enough.
		Matcher running = VERSION.matcher(String.valueOf(SharedFunctions.plat_ver));
		if (!running.lookingAt()) return true;
		int major = Integer.parseInt(running.group(1));
		int minor = Integer.parseInt(running.group(2));
		// Major decides when they differ, else minor: '1.21.4' against v1_16 gives 21 >= 16, true.
		return major != version.major ? major > version.major : minor >= version.minor;
	}
}
