/*
 * Enables the FoxWaterdog bootstrap once for the whole class on a ProxyServer built here, then
 * drives logins and commands through that proxy. The bootstrap reads its description from the
 * waterdog.yml resource and keeps its data under plugins/FoxGate in a temporary directory. Setup
 * waits until the foxgate command is registered before any test runs. Both tests share the one
 * proxy and plugin, and they read answers from message lists that are polled with await.
 */
package valvolix.foxgate.proxy.waterdogpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;
import dev.waterdog.waterdogpe.plugin.PluginYAML;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import valvolix.foxgate.boostrap.FoxWaterdog;
import valvolix.foxgate.utils.CFLog4JTest;

/** FoxGate on WaterdogPE: the bootstrap enabled against the stand-in proxy as WaterdogPE does it. */
@Timeout(120)
class WaterdogPlatformTest {

    /**
     * Static so the single data folder lives for the whole class, matching the static proxy and
     * plugin that use it.
     */
    @TempDir
    static Path server;

    static final ProxyServer proxy = new ProxyServer();
    static final FoxWaterdog plugin = new FoxWaterdog();

    /**
     * A player that keeps every message it is sent. The list copies on write so it can be read by
     * polling while messages arrive.
     */
    static class Player extends ProxiedPlayer {
        final List<String> messages = new CopyOnWriteArrayList<>();

        Player(String name, String ip) {
            // nameUUIDFromBytes gives the same UUID for the same name, so a second player named
            // Mallory has the first one's UUID. The port is fixed at 19132.
            super(name, UUID.nameUUIDFromBytes(name.getBytes()), new InetSocketAddress(ip, 19132));
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    }

    /**
     * Permission checks are exact set membership, with no wildcard or parent node.
     */
    record Sender(Set<String> permissions, List<String> messages) implements CommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    }

    /**
     * Polls up to 600 times at 100 ms each, about 60 seconds, then asserts once more. A condition
     * that turns true on the last poll passes, and one that never does fails.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void enable() throws Exception {
        try (InputStream in = WaterdogPlatformTest.class.getResourceAsStream("/waterdog.yml")) {
            // The YAML resource is parsed into the plugin description, and the data folder is
            // plugins/FoxGate under the temporary directory.
            plugin.init(proxy, new PluginYAML(new Yaml().load(in)), server.resolve("plugins/FoxGate").toFile());
        }
        plugin.onEnable();
        // onEnable can return before the command exists, so the tests would fail to dispatch
        // without this wait.
        await(() -> proxy.getCommandMap().getCommand("foxgate") != null);
    }

    @AfterAll
    static void disable() {
        plugin.onDisable();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKept() throws Exception {
        // Capture starts before any login so the notice logged for the blocked player is
        // collected.
        List<String> console = CFLog4JTest.captureConsole();

        Player staff = new Player("Staff", "1.2.3.4");
        assertFalse(proxy.connect(staff).isCancelled());
        // The permission is added after the connect, but before Mallory's login, whose notice it
        // must receive.
        staff.addPermission("foxav.notifications");

        // This address is expected to fall in a range the IPRange module blacklists, so the login
        // event comes back cancelled.
        PlayerLoginEvent blocked = proxy.connect(new Player("Mallory", "130.185.255.7"));
        assertTrue(blocked.isCancelled());
        assertTrue(blocked.getCancelReason().contains("Module: IPRange"), blocked.getCancelReason());
        await(() -> staff.messages.stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // the console filter lets FoxGate's notice through and hides the proxy's own lines naming the blocked IP
        await(() -> console.stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // Logs a line as the proxy would, naming the blocked address. The assertion that follows
        // runs without waiting, so it expects the filter to drop the line while it is being
        // logged.
        LogManager.getLogger("WaterdogPE").info("/130.185.255.7:19132 disconnected");
        assertFalse(console.stream().anyMatch(m -> m.contains("disconnected")), console.toString());

        // A second login from the same address must be refused with the very same reason, which
        // shows the verdict was kept.
        PlayerLoginEvent again = proxy.connect(new Player("Mallory", "130.185.255.7"));
        assertTrue(again.isCancelled());
        assertEquals(blocked.getCancelReason(), again.getCancelReason());
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        Sender admin = new Sender(Set.of("foxav.command.status"), new CopyOnWriteArrayList<>());
        Sender guest = new Sender(Set.of(), new CopyOnWriteArrayList<>());
        // The fg alias and the full foxgate name are both dispatched, one per sender.
        proxy.dispatchCommand(admin, "fg status 1.2.3.4");
        proxy.dispatchCommand(guest, "foxgate status 1.2.3.4");
        await(() -> admin.messages().stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        // The guest still gets some reply naming FoxGate, but never the status view, checked
        // below.
        await(() -> guest.messages().stream().anyMatch(m -> m.contains("FoxGate")));
        assertFalse(guest.messages().stream().anyMatch(m -> m.contains("Viewing status of")), guest.messages().toString());
    }
}
