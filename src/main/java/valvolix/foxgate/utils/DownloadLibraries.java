package valvolix.foxgate.utils;

import java.util.concurrent.CompletableFuture;

/**
 * Checks the libraries FoxGate needs. The plugin jar carries them relocated under valvolix.foxgate.libs,
 * so nothing is downloaded: each one must load from the plugin's class loader.
 */
public class DownloadLibraries {
	/** The plugin's class loader, set by the bootstrap (used instead of FoxGateAPI's when set). */
	public static Object classLoader = null;

	/**
	 * Names in LIBRARIES are unrelocated; this prefix points each lookup into the plugin jar.
	 */
	private static final String LIBS = "valvolix.foxgate.libs.";
	private static final String[][] LIBRARIES = {
			{"Gson", "com.google.gson.Gson"},
			{"Adventure", "net.kyori.adventure.text.Component"},
			{"MiniMessage", "net.kyori.adventure.text.minimessage.MiniMessage"},
			{"Adventure Gson", "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer"},
			{"Adventure Legacy", "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer"},
			{"Adventure Plain", "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer"},
			{"Adventure BungeeCord", "net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer"},
			{"Caffeine", "com.github.benmanes.caffeine.cache.Caffeine"},
			{"DNSJava", "org.xbill.DNS.Lookup"},
			{"H2", "org.h2.jdbcx.JdbcDataSource"},
			{"HikariCP", "com.zaxxer.hikari.HikariDataSource"},
			{"MaxMind DB", "com.maxmind.db.Reader"},
			{"SnakeYAML", "org.yaml.snakeyaml.Yaml"},
			{"Okaeri Configs", "eu.okaeri.configs.OkaeriConfig"},
			{"TaleMessage", "io.github.insideranh.talemessage.TaleMessage"},
			{"MySQL", "com.mysql.cj.jdbc.Driver"},
			{"MariaDB", "org.mariadb.jdbc.Driver"},
			{"PostgreSQL", "org.postgresql.Driver"},
			{"Jaybird", "org.firebirdsql.jdbc.FBDriver"}
	};

	/**
	 * Once set to true it is never reset here.
	 */
	public boolean failed = false;

	public CompletableFuture<?> downloadLibraries(boolean log, ClassLoader cl) {
		for (String[] library : LIBRARIES) {
			try {
				// initialize=false checks that the class is present without running its static
				// initializer.
				Class.forName(LIBS + library[1], false, cl);
				if (log) SharedFunctions.logger.info("[CORE] Loaded library " + library[0] + ".");
			} catch (Throwable ex) {
				failed = true;
				SharedFunctions.logger.severe("[CORE] Library " + library[0] + " couldn't be loaded: " + ex);
			}
		}
		// Already complete, since nothing is downloaded; callers can still chain on it.
		return CompletableFuture.completedFuture(null);
	}

	/** Nothing to release: no download runs. */
	public void shutdown() {
	}
}
