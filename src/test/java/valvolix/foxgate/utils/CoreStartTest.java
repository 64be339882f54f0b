package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The core, started by a bootstrap on an empty data folder, writes its files, makes its table and keeps verdicts. */
@Timeout(120)
class CoreStartTest {

	@TempDir
	Path server;

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static boolean hasTable(String name) {
		try (Connection connection = FoxGateAPI.INSTANCE.getDatabase().connection();
				ResultSet result = connection.getMetaData().getTables(null, null, name, new String[] {"TABLE"})) {
			return result.next();
		} catch (Exception e) {
			return false; // not connected yet
		}
	}

	@Test
	void startWritesFilesAndTableAndKeepsVerdictsForTheirTime() throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = CoreStartTest.class.getResourceAsStream("/plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		Path data = server.resolve("plugins/" + description.getName());
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(new Server(), description, data.toFile());
		plugin.onEnable();

		await(() -> hasTable("FOXGATE"));
		for (String name : new String[] {"config.yml", "messages.yml", "database.yml", "whitelist.yml", "modules/ispfilter.yml",
				"modules/iprange.yml", "modules/iplimiter.yml", "modules/geolocation.yml", "modules/firewall.yml", "services/proxycheck.yml"})
			assertTrue(Files.size(data.resolve(name)) > 0, name);
		assertTrue(Files.readString(data.resolve("config.yml")).contains("max_flags: 5"));

		DatabaseManager database = FoxGateAPI.INSTANCE.getDatabase();
		database.addDatabase("5.6.7.8", "deny").join();
		assertEquals("deny", database.getStatus("5.6.7.8"));
		long left = database.getExpiration("5.6.7.8") - System.currentTimeMillis();
		assertTrue(Math.abs(left - TimeUnit.HOURS.toMillis(36)) < 60_000, "expires in " + left + " ms");

		database.addDatabase("5.6.7.9", "deny", "0").join();
		Thread.sleep(10);
		assertEquals("na", database.getStatus("5.6.7.9"));
		plugin.onDisable();
	}
}
