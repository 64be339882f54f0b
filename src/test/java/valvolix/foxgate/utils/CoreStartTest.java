/*
 * Starts the Bukkit bootstrap on an empty data folder, checks the files and database table it
 * creates, and checks how long verdicts are kept. Each test gets a new temporary folder. The
 * second test starts the plugin twice on the same folder, each time in a fresh class loader, so
 * FoxGate's static state starts anew. Only a name kept on disk across the stop can then be found.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import valvolix.foxgate.boostrap.FoxBukkit;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;
import valvolix.foxgate.proxy.bukkit.Metrics;

/** The core, started by a bootstrap on an empty data folder, writes its files, makes its table and keeps verdicts. */
@Timeout(120)
class CoreStartTest {

	/**
	 * Not static, so each test begins on an empty folder.
	 */
	@TempDir
	Path server;

	/**
	 * Polls up to 600 times at 100 ms each, then asserts once more.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static boolean hasTable(String name) {
		// Asks the JDBC metadata for a table of exactly this name. Before the database exists,
		// getDatabase or connection throws, and the result is false.
		try (Connection connection = FoxGateAPI.INSTANCE.getDatabase().connection();
				ResultSet result = connection.getMetaData().getTables(null, null, name, new String[] {"TABLE"})) {
			return result.next();
		} catch (Exception e) {
			return false; // not connected yet
		}
	}

	/** A class loader of the plugin's own, as a server gives each plugin it loads: FoxGate's classes start anew in it. */
	static ClassLoader pluginLoader() {
		// The jars or folders holding these three classes form the loader's path, so it can define
		// FoxGate's classes itself.
		URL[] path = Stream.of(FoxBukkit.class, Caffeine.class, Metrics.class)
				.map(type -> type.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
		return new URLClassLoader(path, CoreStartTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only valvolix.foxgate classes are loaded child-first. Everything else, the
				// server API included, comes from the parent, so both sides share those types.
				if (!name.startsWith("valvolix.foxgate.")) return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					// The parent is not asked, so a FoxGate class gets a new copy with fresh
					// static fields in each loader.
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
	}

	/** The bootstrap, loaded by the class loader, enabled as Bukkit does it on the data folder plugins/FoxGate. */
	JavaPlugin start(Server bukkit, ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = CoreStartTest.class.getResourceAsStream("/plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		// The main class from plugin.yml is loaded through the given loader, so its code runs in
		// that loader's copy of FoxGate.
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(bukkit, description, server.resolve("plugins/" + description.getName()).toFile());
		plugin.onEnable();
		return plugin;
	}

	@Test
	void startWritesFilesAndTableAndKeepsVerdictsForTheirTime() throws Exception {
		JavaPlugin plugin = start(new Server(), CoreStartTest.class.getClassLoader());
		Path data = server.resolve("plugins/FoxGate");

		// The table can appear only after onEnable returns.
		await(() -> hasTable("FOXGATE"));
		for (String name : new String[] {"config.yml", "messages.yml", "database.yml", "whitelist.yml", "modules/ispfilter.yml",
				"modules/iprange.yml", "modules/iplimiter.yml", "modules/geolocation.yml", "modules/firewall.yml", "services/proxycheck.yml"})
			assertTrue(Files.size(data.resolve(name)) > 0, name);
		// max_flags: 5 must be in the written default config.
		assertTrue(Files.readString(data.resolve("config.yml")).contains("max_flags: 5"));

		DatabaseManager database = FoxGateAPI.INSTANCE.getDatabase();
		// Without a duration, a verdict expires 36 hours from now. A minute's slack allows for
		// time spent between the add and this check.
		database.addDatabase("5.6.7.8", "deny").join();
		assertEquals("deny", database.getStatus("5.6.7.8"));
		long left = database.getExpiration("5.6.7.8") - System.currentTimeMillis();
		assertTrue(Math.abs(left - TimeUnit.HOURS.toMillis(36)) < 60_000, "expires in " + left + " ms");

		// A duration of "0" expires at once, so after 10 ms the status is already na.
		database.addDatabase("5.6.7.9", "deny", "0").join();
		Thread.sleep(10);
		assertEquals("na", database.getStatus("5.6.7.9"));
		plugin.onDisable();
	}

	@Test
	void namesCachedRightBeforeAStopAreFoundAfterTheNextStart() throws Exception {
		Server bukkit = new Server();
		JavaPlugin plugin = start(bukkit, pluginLoader());
		await(() -> plugin.getCommand("foxgate").getExecutor() != null);
		// The stop follows right after the login, so the name must be saved during the stop, not
		// later.
		bukkit.login("Alice", "8.8.4.4", UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)));
		plugin.onDisable();

		// A new server and a new loader: nothing from the first run survives in memory.
		Server restarted = new Server();
		JavaPlugin again = start(restarted, pluginLoader());
		await(() -> again.getCommand("foxgate").getExecutor() != null);
		Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));
		admin.addPermission("foxav.command.alts");
		restarted.dispatchCommand(admin, "fg alts Alice");
		await(() -> admin.getMessages().stream().anyMatch(m -> m.contains("Alice - Last connection")));
		again.onDisable();
	}
}
