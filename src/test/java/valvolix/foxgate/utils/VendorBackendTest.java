/*
 * Runs the plugin on the Bukkit test server against a local HTTPS backend that serves ISP, range,
 * hostname and version files from a temp directory, and checks that the ISPFilter and IPRange
 * modules kick logins using those downloaded lists. One plugin instance and one admin serve every
 * test, so tests share state: serve restarts the backend with new list files, and the test that
 * edits ispfilter.yml restores it and reloads in finally. A handler on the FoxGate logger captures
 * messages so the update check can be asserted.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import valvolix.foxgate.stubs.VendorBackend;

/**
 * The ISP database, the known lists, the update check and the plugin update, from the stand-in backend on
 * 127.0.0.1:443, which the JVM reaches through the hosts file and trust store of surefire's argLine (plugin/pom.xml).
 */
@Timeout(120)
class VendorBackendTest {

	/**
	 * Static, so JUnit gives one directory to the whole class and the plugin's data folder
	 * persists across tests.
	 */
	@TempDir
	static Path server;
	/**
	 * The backend serves its list files from here.
	 */
	@TempDir
	static Path lists;

	static final Server bukkit = new Server();
	static final Logger log = Logger.getLogger("FoxGate");
	/**
	 * Copy-on-write so the log handler can add while await reads on the test thread.
	 */
	static final List<String> logged = new CopyOnWriteArrayList<>();
	static JavaPlugin plugin;
	static VendorBackend backend;
	static final Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 300 polls of 100 ms, about 30 seconds, then asserts once more so a condition
		// still false fails.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** (Re)starts the backend serving the lists: "M247 Europe SRL" is in ISPFilterConfig's default blocker list. */
	static void serve(String ranges, String hostnames) throws Exception {
		// The old backend is closed first because the new one binds the same port, 443.
		if (backend != null) backend.close();
		// The ISP file is the same on every call; only ranges and hostnames change between calls.
		Files.writeString(lists.resolve("isp.txt"), "5.6.7.0/24 M247 Europe SRL\n5.9.9.0/24 Friendly Net\n");
		Files.writeString(lists.resolve("ranges.txt"), ranges);
		Files.writeString(lists.resolve("hostnames.txt"), hostnames);
		Files.writeString(lists.resolve("version.txt"), "9.9.9\n");
		// The key store is read from keystore.p12 in the folder of the trust store named by
		// javax.net.ssl.trustStore.
		backend = new VendorBackend(443, lists,
				Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keystore.p12"), "changeit".toCharArray());
	}

	static AsyncPlayerPreLoginEvent login(String name, String ip) throws Exception {
		// Uses the name-based offline UUID, so a given name always gives the same UUID.
		return bukkit.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
	}

	static void command(String line, String answer) throws InterruptedException {
		int before = admin.getMessages().size();
		// The dispatch result is not asserted; only the reply text decides.
		bukkit.dispatchCommand(admin, line);
		await(() -> admin.getMessages().stream().skip(before).anyMatch(m -> m.contains(answer)));
	}

	@BeforeAll
	static void enable() throws Exception {
		// Catches the updater's message, which the plugin writes to the FoxGate logger.
		log.addHandler(new Handler() {
			public void publish(LogRecord record) { logged.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		// Served before the plugin starts, so the downloads made at enable find the backend.
		serve("9.8.0.0/16\n", "other.host.example\n*.tor.example\n");
		Files.createDirectories(server.resolve("plugins/FoxGate/modules"));
		// Written before enable so the first start reads a configured hostname pattern beside the
		// downloaded lists.
		Files.writeString(server.resolve("plugins/FoxGate/modules/ispfilter.yml"), "blocker:\n  hostnames: ['*.proxy.example']\n");
		PluginDescriptionFile description;
		try (InputStream in = VendorBackendTest.class.getResourceAsStream("/plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(bukkit, description, server.resolve("plugins/FoxGate").toFile());
		plugin.onEnable();
		await(() -> plugin.getCommand("foxgate").getExecutor() != null);
		admin.addPermission("foxav.command.update");
		admin.addPermission("foxav.command.reload");
	}

	@AfterAll
	static void disable() {
		plugin.onDisable();
		backend.close();
	}

	@Test
	void ispFilterBlocksAListedIspFromTheDownloadedDatabase() throws Exception {
		AsyncPlayerPreLoginEvent blocked = login("Mallory", "5.6.7.8");
		assertEquals(Result.KICK_OTHER, blocked.getLoginResult());
		assertTrue(blocked.getKickMessage().contains("M247 Europe SRL") && blocked.getKickMessage().contains("Module: ISPFilter"),
				blocked.getKickMessage());
	}

	@Test
	void updateRangesAndHostnamesFetchAndApplyTheNewLists() throws Exception {
		serve("9.9.0.0/16\n", "relay.vpn.example\n*.tor.example\n");
		command("fg update ranges", "Downloaded latest Ranges");
		AsyncPlayerPreLoginEvent ranged = login("Ranger", "9.9.9.9");
		assertTrue(ranged.getKickMessage().contains("Module: IPRange"), ranged.getKickMessage());

		// The hosts file names 5.9.9.9 relay.vpn.example (reverse DNS off: the JVM's resolver answers)
		command("fg update hostnames", "Downloaded latest Hostnames");
		AsyncPlayerPreLoginEvent relayed = login("Relay", "5.9.9.9");
		assertTrue(relayed.getKickMessage().contains("Friendly Net") && relayed.getKickMessage().contains("Module: ISPFilter"),
				relayed.getKickMessage());
	}

	@Test
	void configuredHostnamesBlockFromTheFirstStartAndChecksAddNoPatternTwice() throws Exception {
		// The hosts file names 5.9.9.8 node.proxy.example; Friendly Net is no listed ISP
		AsyncPlayerPreLoginEvent noded = login("Noder", "5.9.9.8");
		assertTrue(noded.getKickMessage().contains("Module: ISPFilter"), noded.getKickMessage());

		// Reads the private pattern set by reflection so the test can show that repeated checks do
		// not grow it.
		var field = ISPFilter.class.getDeclaredField("REGEX_BLOCKER_HOSTNAMES_LIST");
		field.setAccessible(true);
		int patterns = ((Set<?>) field.get(null)).size();
		FoxGateAPI.INSTANCE.getISP().check(false, false).join();
		FoxGateAPI.INSTANCE.getISP().check(false, false).join();
		assertEquals(patterns, ((Set<?>) field.get(null)).size());
	}

	@Test
	void ispFilterReadsTheDatabaseOfTheFallbackProvider() throws Exception {
		Path ispfilter = server.resolve("plugins/FoxGate/modules/ispfilter.yml");
		String config = Files.readString(ispfilter);
		try { // IPInfo can't be reached, so its fallback ZCL (field "org") is downloaded
			Files.writeString(ispfilter, config.replace("\n  use: ZC\n", "\n  use: IPInfo\n"));
			// Deleting the cached IPInfo database forces a fresh download attempt at the reload.
			Files.deleteIfExists(server.resolve("plugins/FoxGate/cache/ipinfo.mmdb"));
			command("fg reload", "has been reloaded");
			AsyncPlayerPreLoginEvent blocked = login("Mallet", "5.6.7.9");
			assertTrue(blocked.getKickMessage().contains("M247 Europe SRL"), blocked.getKickMessage());
		} finally {
			// Restores the original file and reloads so that later tests see the ZC provider
			// again.
			Files.writeString(ispfilter, config);
			command("fg reload", "has been reloaded");
		}
	}

	@Test
	void updatePluginIsRefusedForTheFreeEdition() throws Exception {
		command("fg update plugin", "license isn't valid");
	}

	@Test
	void updateCheckReportsTheNewerVersion() throws Exception {
		// The offered v9.9.9 is the version that serve writes into version.txt.
		await(() -> logged.contains("[UPDATER] A new version of FoxGate is available: v9.9.9 (running v1.0.0). Use '/foxgate update plugin'."));
	}
}
