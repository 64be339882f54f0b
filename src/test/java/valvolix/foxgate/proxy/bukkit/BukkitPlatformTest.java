package valvolix.foxgate.proxy.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** FoxGate on Bukkit/Paper: the bootstrap enabled against the stand-in server as Bukkit does it. */
@Timeout(120)
class BukkitPlatformTest {

    @TempDir
    static Path server;

    static final Server bukkit = new Server();
    static JavaPlugin plugin;

    /** Another plugin on the server: it has a /say command and listens to FoxGateCheck. */
    static final JavaPlugin other = new JavaPlugin() {
    };
    static final List<String> said = new CopyOnWriteArrayList<>();
    static final List<String> checked = new CopyOnWriteArrayList<>();

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static AsyncPlayerPreLoginEvent login(String name, String ip) throws Exception {
        return bukkit.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @BeforeAll
    static void enable() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = BukkitPlatformTest.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        Path data = server.resolve("plugins/" + description.getName());
        Files.createDirectories(data.resolve("modules"));
        Files.writeString(data.resolve("modules/iprange.yml"), "blocker:\n  actions: [kick, 'say {PLAYER}']\n");
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(bukkit, description, data.toFile());
        plugin.onEnable();
        await(() -> plugin.getCommand("foxgate").getExecutor() != null);

        other.init(bukkit, new PluginDescriptionFile(new ByteArrayInputStream("name: Other\ncommands:\n  say:\n".getBytes())),
                server.resolve("plugins/Other").toFile());
        other.getCommand("say").setExecutor((sender, command, label, args) ->
                said.add((sender == bukkit.getConsoleSender() ? "console: " : "") + String.join(" ", args)));
        bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void onCheck(FoxGateCheck check) {
                checked.add(check.getUsername());
                if (check.getUsername().equals("Friend")) check.setCancelled(true);
            }
        }, other);
    }

    @AfterAll
    static void disable() {
        plugin.onDisable();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKeptWithTheirCommands() throws Exception {
        assertEquals(Result.ALLOWED, login("Staff", "1.2.3.4").getLoginResult());
        Player staff = bukkit.getPlayerExact("Staff");
        staff.addPermission("foxav.notifications");

        AsyncPlayerPreLoginEvent blocked = login("Mallory", "130.185.255.7");
        assertEquals(Result.KICK_OTHER, blocked.getLoginResult());
        assertTrue(blocked.getKickMessage().contains("Module: IPRange"), blocked.getKickMessage());
        await(() -> staff.getMessages().stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        await(() -> said.contains("console: Mallory"));

        AsyncPlayerPreLoginEvent again = login("Mallory", "130.185.255.7");
        assertEquals(Result.KICK_OTHER, again.getLoginResult());
        assertEquals(blocked.getKickMessage(), again.getKickMessage());
        await(() -> staff.getMessages().stream().anyMatch(m -> m.contains("Mallory") && m.contains("blocked previously")));
        assertEquals(List.of("Staff", "Mallory"), checked.stream().filter(List.of("Staff", "Mallory")::contains).toList());
    }

    @Test
    void bedrockPlayerFromABlockedRangeIsLetThrough() throws Exception {
        UUID bedrock = UUID.randomUUID();
        FloodgateApi.getInstance().connect(bedrock);
        assertEquals(Result.ALLOWED, bukkit.login("Steve", "130.185.255.8", bedrock).getLoginResult());
        assertFalse(checked.contains("Steve"));
    }

    @Test
    void anotherPluginCancellingTheCheckLetsThePlayerIn() throws Exception {
        assertEquals(Result.ALLOWED, login("Friend", "130.185.255.9").getLoginResult());
        assertTrue(checked.contains("Friend"));
        assertFalse(said.contains("console: Friend"));
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));
        Player guest = new Player("Guest", new InetSocketAddress("1.2.3.6", 25565));
        admin.addPermission("foxav.command.status");
        assertTrue(bukkit.dispatchCommand(admin, "fg status 1.2.3.4"));
        assertTrue(bukkit.dispatchCommand(guest, "foxgate status 1.2.3.4"));
        await(() -> admin.getMessages().stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        await(() -> guest.getMessages().stream().anyMatch(m -> m.contains("FoxGate")));
        assertFalse(guest.getMessages().stream().anyMatch(m -> m.contains("Viewing status of")), guest.getMessages().toString());
    }
}
