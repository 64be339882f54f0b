/*
 * Enables FoxGate on a BungeeCord proxy that uses BungeeCord's real PluginManager. It then tests
 * login checks, firewall blocking through FlameCord, command permissions, and refusing a second
 * login while the same address is still being analysed. Setup writes firewall.yml and iprange.yml,
 * installs the proxy as the global instance, and builds the plugin without running its constructor
 * before calling init and onEnable. The tests share one proxy and one plugin. The analysis test
 * changes the service settings and restores them in a finally block.
 */
package valvolix.foxgate.proxy.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev._2lstudios.flamecord.FlameCord;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.md_5.bungee.StandInProxy;
import net.md_5.bungee.StandInProxy.Client;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.event.EventHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import sun.misc.Unsafe;

/** FoxGate on BungeeCord: the bootstrap enabled against the stand-in proxy and the real PluginManager. */
@Timeout(120)
class BungeePlatformTest {

    @TempDir
    static Path server;

    static StandInProxy proxy;
    static Plugin plugin;

    /** Records whose FoxGateCheck is called (BungeeCord's event bus calls public listener classes only). */
    public static class Checked implements Listener {
        /**
         * Copy-on-write because onCheck runs on the thread that fires the login event while the
         * test thread reads the list.
         */
        final List<String> names = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onCheck(FoxGateCheck check) {
            names.add(check.getUsername());
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart (about 60 seconds), then asserts once more so a
        // condition that never holds fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static PreLoginEvent login(String name, String ip) throws Exception {
        // A name-based UUID from "OfflinePlayer:" plus the name, so repeated logins under one name
        // share an id.
        return proxy.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    static List<String> messages(String player) {
        // Reads the messages recorded for the player who is online under that name.
        return Client.of(proxy.getPlayer(player)).getMessages();
    }

    /** An online player types the command; its answer must arrive. */
    static void command(String player, String line, String answer) throws Exception {
        // Counting the messages first means only an answer that arrives after this dispatch can
        // end the wait; an identical earlier answer does not count.
        int before = messages(player).size();
        assertTrue(proxy.getPluginManager().dispatchCommand(proxy.getPlayer(player), line));
        await(() -> messages(player).stream().skip(before).anyMatch(m -> m.contains(answer)));
    }

    @BeforeAll
    static void enable() throws Exception {
        PluginDescription description;
        try (InputStream in = BungeePlatformTest.class.getResourceAsStream("/bungee.yml")) {
            // SnakeYAML maps bungee.yml straight onto PluginDescription.
            description = new Yaml().loadAs(in, PluginDescription.class);
        }
        Path plugins = server.resolve("plugins");
        Path data = plugins.resolve(description.getName());
        Files.createDirectories(data.resolve("modules"));
        // Software firewalling through FlameCord, with the firewall action added to IPRange kicks;
        // the first test reads the result from FlameCord's firewalled map.
        Files.writeString(data.resolve("modules/firewall.yml"), "type: software\nsoftware:\n  type: FlameCord\n");
        Files.writeString(data.resolve("modules/iprange.yml"), "blocker:\n  actions: [kick, firewall]\n");
        proxy = new StandInProxy(plugins.toFile());
        // The proxy becomes the global ProxyServer instance before the plugin is created and
        // enabled.
        ProxyServer.setInstance(proxy);

        // BungeeCord's Plugin() accepts only an instance defined by its PluginClassloader, which cannot define a class
        // already on the test class path (BungeeHost loads the jar that way); so the plugin is allocated here and
        // initialised as that loader does, with Plugin.init(proxy, description).
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so its fields hold
        // default values until init and onEnable run.
        plugin = (Plugin) ((Unsafe) unsafe.get(null)).allocateInstance(Class.forName(description.getMain()));
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        // init is not accessible from here, hence the reflective call with setAccessible.
        init.invoke(plugin, proxy, description);
        plugin.onEnable();
        // The tests need a command to be registered before they dispatch one.
        await(() -> !proxy.getPluginManager().getCommands().isEmpty());
    }

    @AfterAll
    static void disable() {
        plugin.onDisable();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKeptAndFirewalled() throws Exception {
        Checked checked = new Checked();
        // The listener is registered inside this test, so names records only this test's logins
        // and can be compared exactly.
        proxy.getPluginManager().registerListener(plugin, checked);

        assertFalse(login("Staff", "1.2.3.4").isCancelled());
        proxy.getPlayer("Staff").setPermission("foxav.notifications", true);

        PreLoginEvent blocked = login("Mallory", "130.185.255.7");
        assertTrue(blocked.isCancelled());
        String reason = blocked.getReason().toPlainText();
        assertTrue(reason.contains("Module: IPRange"), reason);
        await(() -> messages("Staff").stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // Equality with a one-entry map means the blocked address is the only one firewalled,
        // stored with the denial text.
        assertEquals(Map.of("130.185.255.7", "[FoxGate] The connection was denied!"), FlameCord.getInstance().getFirewalled());

        PreLoginEvent again = login("Mallory", "130.185.255.7");
        assertTrue(again.isCancelled());
        assertEquals(reason, again.getReason().toPlainText());
        await(() -> messages("Staff").stream().anyMatch(m -> m.contains("Mallory") && m.contains("blocked previously")));
        // Both names were checked, each once, in login order; the second Mallory login adds
        // nothing.
        assertEquals(List.of("Staff", "Mallory"), checked.names);
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        assertFalse(login("Admin", "1.2.3.5").isCancelled());
        assertFalse(login("Guest", "1.2.3.6").isCancelled());
        ProxiedPlayer admin = proxy.getPlayer("Admin");
        // Both the base foxav.command node and the status node are granted.
        admin.setPermission("foxav.command", true);
        admin.setPermission("foxav.command.status", true);
        assertTrue(proxy.getPluginManager().dispatchCommand(admin, "fg status 1.2.3.4"));
        assertTrue(proxy.getPluginManager().dispatchCommand(proxy.getPlayer("Guest"), "foxgate status 1.2.3.4"));
        await(() -> messages("Admin").stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        // The guest receives exactly one message, the permission refusal, and nothing from the
        // status view.
        assertEquals(List.of("You do not have permission to execute this command!"), messages("Guest"));
    }

    @Test
    void aSecondConnectionWhileTheAddressIsInAnalysisIsRefused() throws Exception {
        assertFalse(login("Operator", "1.2.3.7").isCancelled());
        for (String permission : List.of("foxav.command", "foxav.command.setconfig", "foxav.command.reload"))
            proxy.getPlayer("Operator").setPermission(permission, true);
        String updated = "Configuration updated successfully";
        // proxycheck accepts the connection and never answers: the first login stays in analysis until the timeout
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // With ipapi disabled, the login's analysis depends on proxycheck, which is pointed at
            // the silent socket next.
            command("Operator", "fg setconfig service disable ipapi", updated);
            command("Operator", "fg setconfig service seturl proxycheck http://127.0.0.1:" + silent.getLocalPort() + "/v2/{IP}?key={KEY}&vpn=1", updated);
            // The reload applies the changed service settings before any login.
            command("Operator", "fg reload", "has been reloaded");

            // The first login runs on the common pool, so it can stay in analysis while this
            // thread continues.
            CompletableFuture<PreLoginEvent> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return login("First", "5.4.3.2");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The 300 ms pause lets the first login start its analysis before the second login
            // arrives from the same address.
            Thread.sleep(300);
            PreLoginEvent second = login("Second", "5.4.3.2");
            assertTrue(second.isCancelled());
            assertTrue(second.getReason().toPlainText().contains("checking your connection"), second.getReason().toPlainText());
            // join waits through the analysis timeout, after which the first login is not
            // cancelled.
            assertFalse(first.join().isCancelled());
        } finally {
            // These restore the default service settings so later tests run with ipapi and the
            // public proxycheck URL.
            command("Operator", "fg setconfig service enable ipapi", updated);
            command("Operator", "fg setconfig service seturl proxycheck https://proxycheck.io/v2/{IP}?key={KEY}&vpn=1", updated);
            command("Operator", "fg reload", "has been reloaded");
        }
    }
}
