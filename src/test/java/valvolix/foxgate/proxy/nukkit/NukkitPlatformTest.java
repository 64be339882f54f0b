/*
 * Enables FoxGate on a Nukkit server through the server's PluginManager. It checks login
 * screening, the console say action configured in iprange.yml, and command permissions. Setup
 * writes iprange.yml with kick and say actions, builds the main class named in nukkit.yml, enables
 * it, and waits for the foxgate command's executor. The login test registers its own FoxGateCheck
 * listener and say command on the shared server, so its lists start empty and can be compared
 * exactly.
 */
package valvolix.foxgate.proxy.nukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginDescription;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FoxGate on Nukkit/PowerNukkitX: the bootstrap enabled against the stand-in server as Nukkit does it. */
class NukkitPlatformTest {

    @TempDir
    static Path server;

    /**
     * One server for the whole class. Listeners and commands registered in a test stay on it for
     * the rest of the run.
     */
    static final Server nukkit = new Server();
    static PluginBase plugin;

    /**
     * A player with a fixed name and address that keeps every message sent to it.
     */
    static class Tester extends Player {
        final List<String> messages = new CopyOnWriteArrayList<>();

        Tester(String name, String ip) {
            super(name, new InetSocketAddress(ip, 19132));
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    }

    /**
     * A command sender with a fixed permission set. hasPermission is exact set membership, so
     * nothing outside the set is granted.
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

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart (about 60 seconds), then asserts once more so a
        // condition that never holds fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void enable() throws Exception {
        PluginDescription description;
        try (InputStream in = NukkitPlatformTest.class.getResourceAsStream("/nukkit.yml")) {
            // PluginDescription is built from the YAML text itself, so the resource is read fully
            // as UTF-8.
            description = new PluginDescription(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Path data = server.resolve("plugins/" + description.getName());
        Files.createDirectories(data.resolve("modules"));
        // Each blocked login is kicked and triggers a console say with the player's name.
        Files.writeString(data.resolve("modules/iprange.yml"), "blocker:\n  actions: [kick, 'say {PLAYER}']\n");
        plugin = (PluginBase) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(nukkit, description, data.toFile());
        // The server's PluginManager enables the plugin instead of a direct onEnable call.
        nukkit.getPluginManager().enablePlugin(plugin);
        // The cast to PluginCommand exposes the executor. The plugin is ready once the executor is
        // set.
        await(() -> ((PluginCommand<?>) plugin.getCommand("foxgate")).getExecutor() != null);
    }

    @AfterAll
    static void disable() {
        nukkit.getPluginManager().disablePlugin(plugin);
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKeptWithTheirCommands() throws Exception {
        List<String> checked = new CopyOnWriteArrayList<>();
        // FoxGate itself owns this listener, which records each username whose check fires.
        nukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onCheck(FoxGateCheck check) {
                checked.add(check.getUsername());
            }
        }, plugin);
        List<String> said = new CopyOnWriteArrayList<>();
        // The say command is registered on the server so the plugin's say action reaches it;
        // "console: " marks a dispatch from the console sender.
        nukkit.register(new Command("say") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                said.add((sender == nukkit.getConsoleSender() ? "console: " : "") + String.join(" ", args));
                return true;
            }
        });

        Tester staff = new Tester("Staff", "1.2.3.4");
        assertFalse(nukkit.connect(staff).isCancelled());
        staff.addPermission("foxav.notifications");

        PlayerLoginEvent blocked = nukkit.connect(new Tester("Mallory", "130.185.255.7"));
        assertTrue(blocked.isCancelled());
        assertTrue(blocked.getKickMessage().contains("Module: IPRange"), blocked.getKickMessage());
        await(() -> staff.messages.stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // Exactly one console say, for Mallory. Staff's allowed login ran no action.
        assertEquals(List.of("console: Mallory"), said);

        PlayerLoginEvent again = nukkit.connect(new Tester("Mallory", "130.185.255.7"));
        assertTrue(again.isCancelled());
        assertEquals(blocked.getKickMessage(), again.getKickMessage());
        // Both names were checked, in login order; the repeated Mallory login adds no entry.
        assertEquals(List.of("Staff", "Mallory"), checked);
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        Sender admin = new Sender(Set.of("foxav.command.status"), new CopyOnWriteArrayList<>());
        Sender guest = new Sender(Set.of(), new CopyOnWriteArrayList<>());
        // The results are not checked; the permission shows only in what each sender receives.
        nukkit.dispatchCommand(admin, "fg status 1.2.3.4");
        nukkit.dispatchCommand(guest, "foxgate status 1.2.3.4");
        await(() -> admin.messages().stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        await(() -> guest.messages().stream().anyMatch(m -> m.contains("FoxGate")));
        assertFalse(guest.messages().stream().anyMatch(m -> m.contains("Viewing status of")), guest.messages().toString());
    }
}
