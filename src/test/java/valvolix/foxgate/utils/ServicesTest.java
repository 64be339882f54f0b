/*
 * Starts the plugin named in plugin.yml on the Bukkit test server, points the proxycheck service
 * at a local server that flags one address, and checks that this service decides logins. Admin
 * commands first rewrite the service files on disk and reload the plugin; only then do logins run.
 * A MONITOR listener records each FoxGateCheck by username, so the flag and database status, which
 * may be set after the login returns, can be polled afterwards.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.proxy.bukkit.FoxGateCheck;
import valvolix.foxgate.stubs.ProxyCheckServer;

/** The shipped proxycheck service, pointed at the stand-in with /foxgate setconfig, decides logins on Bukkit. */
@Timeout(120)
class ServicesTest {

	@TempDir
	static Path server;

	static final Server bukkit = new Server();
	static JavaPlugin plugin;
	/**
	 * Keyed by username, so a later check under the same name replaces the earlier one; a
	 * concurrent map because the listener may fire on a thread other than the one polling it.
	 */
	static final Map<String, FoxGateCheck> checks = new ConcurrentHashMap<>();

	/**
	 * Polls up to 600 times at 100 ms, about a minute, then asserts once more so that a condition
	 * still false fails the test; this stays inside the class's 120-second timeout.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The admin's message count is taken before dispatching, so only replies to this command can
	 * match the expected text.
	 */
	static void command(Player admin, String line, String answer) throws InterruptedException {
		int before = admin.getMessages().size();
		assertTrue(bukkit.dispatchCommand(admin, line));
		await(() -> admin.getMessages().stream().skip(before).anyMatch(m -> m.contains(answer)));
	}

	@AfterAll
	static void disable() {
		plugin.onDisable();
	}

	@Test
	void flaggedAddressIsDeniedAsVpnAndAnotherIsLetIn() throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = ServicesTest.class.getResourceAsStream("/plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		Path data = server.resolve("plugins/" + description.getName());
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(bukkit, description, data.toFile());
		plugin.onEnable();
		// Commands are sent only once the foxgate command has an executor, which the plugin may
		// set after onEnable returns.
		await(() -> plugin.getCommand("foxgate").getExecutor() != null);
		bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR)
			public void onCheck(FoxGateCheck check) {
				checks.put(check.getUsername(), check);
			}
		}, plugin);

		try (ProxyCheckServer proxycheck = new ProxyCheckServer(0, Set.of("5.6.7.8"))) {
			Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));
			admin.addPermission("foxav.command.setconfig");
			admin.addPermission("foxav.command.reload");
			// With ipapi disabled, the verdicts asserted below come from proxycheck, as the
			// undetected list check at the end expects.
			command(admin, "foxgate setconfig service disable ipapi", "Configuration updated successfully");
			command(admin, "foxgate setconfig service seturl proxycheck " + proxycheck.url(), "Configuration updated successfully");
			assertTrue(Files.readString(data.resolve("services/ipapi.yml")).contains("\nenabled: false\n"));
			assertTrue(Files.readString(data.resolve("services/proxycheck.yml")).contains("\nurl: " + proxycheck.url() + "\n"));
			// The file contents are asserted before the reload, so a failed write shows up before
			// any login check.
			command(admin, "foxgate reload", "has been reloaded");

			AsyncPlayerPreLoginEvent denied = bukkit.login("Mallory", "5.6.7.8", UUID.randomUUID());
			assertEquals(Result.KICK_OTHER, denied.getLoginResult());
			assertTrue(denied.getKickMessage().contains("VPN or Proxy"), denied.getKickMessage());
			// The kick comes back synchronously, but the flag and the stored deny status are
			// awaited because they may be recorded after login returns.
			await(() -> checks.get("Mallory").getFlag() == FlagType.SERVICES);
			await(() -> FoxGateAPI.INSTANCE.getDatabase().getStatus("5.6.7.8").equals("deny"));

			assertEquals(Result.ALLOWED, bukkit.login("Alice", "1.2.3.4", UUID.randomUUID()).getLoginResult());
			await(() -> FoxGateAPI.INSTANCE.getDatabase().getLists("1.2.3.4", "undetected").contains("proxycheck"));
		}
	}
}
