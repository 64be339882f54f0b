/*
 * Sets up and starts FoxHytale on a Hytale server, using the Name and Version read from
 * manifest.json. It then checks that connections are screened by IP range and that the foxgate
 * command answers according to permissions. Player and Sender record the raw text of every
 * message, so tests can search what the plugin sent. Both tests share the one plugin started in
 * start, which shutdown stops once after all tests.
 */
package valvolix.foxgate.proxy.hytale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import valvolix.foxgate.boostrap.FoxHytale;

/** FoxGate on Hytale: the bootstrap set up and started against the stand-in server as Hytale does it. */
@Timeout(120)
class HytalePlatformTest {

    @TempDir
    static Path server;

    static FoxHytale plugin;

    /**
     * A connecting player built from a name and an IP. Its messages list collects the raw text of
     * everything sent to it.
     */
    static class Player extends PlayerRef {
        final List<String> messages = new CopyOnWriteArrayList<>();

        Player(String name, String ip) {
            // The UUID is derived from the name's bytes, so one name always gives one id;
            // PermissionsModule grants are keyed by it.
            super(UUID.nameUUIDFromBytes(name.getBytes()), name, new InetSocketAddress(ip, 5520));
        }

        @Override
        public void sendMessage(Message message) {
            messages.add(message.getRawText());
        }
    }

    /**
     * A command sender with a fixed permission set. hasPermission is exact set membership, so only
     * a listed node is granted.
     */
    record Sender(Set<String> permissions, List<String> messages) implements CommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Message message) {
            messages.add(message.getRawText());
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart (about 60 seconds), then asserts once more so a
        // condition that never holds fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void start() throws Exception {
        try (Reader in = new InputStreamReader(HytalePlatformTest.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            JsonObject manifest = JsonParser.parseReader(in).getAsJsonObject();
            PluginManifest pluginManifest = new PluginManifest(manifest.get("Name").getAsString(), manifest.get("Version").getAsString());
            // The plugin's data folder is mods/FoxGate under the temporary server directory.
            plugin = new FoxHytale(new JavaPluginInit(pluginManifest, server.resolve("mods/FoxGate")));
        }
        // setup runs before start. The command is awaited only after start, so tests never
        // dispatch to a missing command.
        plugin.setup();
        plugin.start();
        await(() -> CommandManager.get().getCommand("foxgate") != null);
    }

    @AfterAll
    static void shutdown() {
        plugin.shutdown();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKept() throws Exception {
        Player staff = new Player("Staff", "1.2.3.4");
        assertFalse(Universe.get().connect(staff).isCancelled());
        // The notification permission is granted by UUID after Staff connects.
        PermissionsModule.get().addUserPermission(staff.getUuid(), "foxav.notifications");

        // A connect from a blocked range returns a cancelled event whose reason names the IPRange
        // module.
        PlayerSetupConnectEvent blocked = Universe.get().connect(new Player("Mallory", "130.185.255.7"));
        assertTrue(blocked.isCancelled());
        assertTrue(blocked.getReason().getRawText().contains("Module: IPRange"), blocked.getReason().getRawText());
        await(() -> staff.messages.stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));

        // A new Player object with the same name and address; the kept block must produce an
        // identical reason.
        PlayerSetupConnectEvent again = Universe.get().connect(new Player("Mallory", "130.185.255.7"));
        assertTrue(again.isCancelled());
        assertEquals(blocked.getReason().getRawText(), again.getReason().getRawText());
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        // The admin holds only the status node and the guest holds nothing.
        Sender admin = new Sender(Set.of("foxav.command.status"), new CopyOnWriteArrayList<>());
        Sender guest = new Sender(Set.of(), new CopyOnWriteArrayList<>());
        // fg and foxgate both reach the same command.
        CommandManager.get().handleCommand(admin, "fg status 1.2.3.4");
        CommandManager.get().handleCommand(guest, "foxgate status 1.2.3.4");
        await(() -> admin.messages().stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        await(() -> guest.messages().stream().anyMatch(m -> m.contains("FoxGate")));
        // The guest gets a message mentioning FoxGate but never the status view.
        assertFalse(guest.messages().stream().anyMatch(m -> m.contains("Viewing status of")), guest.messages().toString());
    }
}
