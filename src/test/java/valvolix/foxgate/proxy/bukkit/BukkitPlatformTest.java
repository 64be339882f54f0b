/*
 * Enables the FoxGate plugin on an in-process Bukkit server and drives logins, commands and events
 * through it to check what the plugin does. The @BeforeAll step writes iprange.yml and a cached
 * proxy list into the plugin's data folder, builds the main class named in plugin.yml and enables
 * it. It then registers a second plugin whose /say command and FoxGateCheck listener record into
 * said and checked. All tests share this one server, plugin and pair of lists, so they search the
 * lists instead of comparing them whole. A local socket serves as the proxy list source and closes
 * or holds each request.
 */
package valvolix.foxgate.proxy.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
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

import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.LoginIntent;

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
    /**
     * Every test writes to these lists, and so do event and command threads, so they are
     * copy-on-write; said entries start with "console: " when the console ran /say.
     */
    static final List<String> said = new CopyOnWriteArrayList<>();
    static final List<String> checked = new CopyOnWriteArrayList<>();

    /** The proxy list source of iprange.yml: it drops each request, or holds it unanswered while {@code holding}. */
    static final ServerSocket proxySource;
    /**
     * Volatile because the accept thread reads it while a test thread sets and clears it.
     */
    static volatile boolean holding;
    /**
     * Sockets kept open while holding is set, so a download waits on them until the test closes
     * them.
     */
    static final List<Socket> held = new CopyOnWriteArrayList<>();
    static {
        try {
            // Port 0 lets the operating system pick a free port, which enable reads back with
            // getLocalPort when it writes iprange.yml.
            proxySource = new ServerSocket(0);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a bind failure is wrapped
            // and fails class loading.
            throw new IllegalStateException(e);
        }
        // The loop ends only when accept throws, which happens once disable closes proxySource.
        Thread.ofVirtual().start(() -> {
            while (true) try {
                Socket request = proxySource.accept();
                if (holding) held.add(request);
                else request.close();
            } catch (Exception e) {
                return;
            }
        });
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart, which is about 60 seconds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        // The final check runs even after a timeout, so a condition that never holds fails the
        // test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    static AsyncPlayerPreLoginEvent login(String name, String ip) throws Exception {
        // The UUID is derived from "OfflinePlayer:" plus the name, so each login under the same
        // name gets the same id.
        return bukkit.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @BeforeAll
    static void enable() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = BukkitPlatformTest.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        // The data folder is plugins/ followed by the name from plugin.yml.
        Path data = server.resolve("plugins/" + description.getName());
        Files.createDirectories(data.resolve("modules"));
        // The blocker has two actions: a kick and a console say with the player's name. The proxy
        // list's source is the local socket.
        Files.writeString(data.resolve("modules/iprange.yml"), "blocker:\n  actions: [kick, 'say {PLAYER}']\n  known:\n    proxies: {time: '1', "
                + "sources: ['http://127.0.0.1:" + proxySource.getLocalPort() + "/proxies']}\n");
        // the proxy list downloaded before, now due for an update
        Files.createDirectories(data.resolve("cache"));
        // The cached list has a single range. The addresses in the proxy test fall inside it, so
        // they are kicked from the cache even when a download fails.
        Files.writeString(data.resolve("cache/known-proxies.json5"), "{\"meta\": {\"last_update\": \"01/01/2026 00:00:00\"}, \"ranges\": [\"7.7.7.0/24\"]}");
        // The main class is created by reflection through its no-argument constructor, then given
        // the server, description and data folder before onEnable.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(bukkit, description, data.toFile());
        plugin.onEnable();
        // No test may dispatch a command before the plugin has set the foxgate executor.
        await(() -> plugin.getCommand("foxgate").getExecutor() != null);

        // The second plugin declares only the say command, so getCommand("say") returns a command
        // that it owns.
        other.init(bukkit, new PluginDescriptionFile(new ByteArrayInputStream("name: Other\ncommands:\n  say:\n".getBytes())),
                server.resolve("plugins/Other").toFile());
        other.getCommand("say").setExecutor((sender, command, label, args) ->
                said.add((sender == bukkit.getConsoleSender() ? "console: " : "") + String.join(" ", args)));
        bukkit.getPluginManager().registerEvents(new Listener() {
            // LOW priority runs before default-priority listeners. Cancelling the check for Friend
            // is what lets that player in, in anotherPluginCancellingTheCheckLetsThePlayerIn.
            @EventHandler(priority = EventPriority.LOW)
            public void onCheck(FoxGateCheck check) {
                checked.add(check.getUsername());
                if (check.getUsername().equals("Friend")) check.setCancelled(true);
            }
        }, other);
    }

    @AfterAll
    static void disable() throws Exception {
        plugin.onDisable();
        // Closing the socket ends the accept thread.
        proxySource.close();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKeptWithTheirCommands() throws Exception {
        // Staff logs in first, so a player who will hold foxav.notifications is online to receive
        // the alerts.
        assertEquals(Result.ALLOWED, login("Staff", "1.2.3.4").getLoginResult());
        Player staff = bukkit.getPlayerExact("Staff");
        staff.addPermission("foxav.notifications");

        AsyncPlayerPreLoginEvent blocked = login("Mallory", "130.185.255.7");
        assertEquals(Result.KICK_OTHER, blocked.getLoginResult());
        assertTrue(blocked.getKickMessage().contains("Module: IPRange"), blocked.getKickMessage());
        await(() -> staff.getMessages().stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // The say action runs from the console with {PLAYER} replaced, which yields "console:
        // Mallory".
        await(() -> said.contains("console: Mallory"));

        // The same address again gets an identical kick message, and staff get a "blocked
        // previously" notice instead of a new blacklist alert.
        AsyncPlayerPreLoginEvent again = login("Mallory", "130.185.255.7");
        assertEquals(Result.KICK_OTHER, again.getLoginResult());
        assertEquals(blocked.getKickMessage(), again.getKickMessage());
        await(() -> staff.getMessages().stream().anyMatch(m -> m.contains("Mallory") && m.contains("blocked previously")));
        // Other tests add names such as Friend or Proxied, so only Staff and Mallory are kept, and
        // their order is checked.
        assertEquals(List.of("Staff", "Mallory"), checked.stream().filter(List.of("Staff", "Mallory")::contains).toList());
    }

    @Test
    void proxyListIsKeptWhenItsSourceFailsAndWhileItIsDownloadedAgain() throws Exception {
        // The address lies in the cached range, and the kick names the Proxy source.
        AsyncPlayerPreLoginEvent cached = login("Proxied", "7.7.7.7");
        assertTrue(cached.getKickMessage().contains("Module: IPRange (Proxy)"), cached.getKickMessage());

        holding = true; // the scheduled check downloads the due list again
        // This starts the update. When a held socket appears, the download is in progress.
        CompletableFuture<Void> check = FoxGateAPI.INSTANCE.getIPR().check(false, false);
        await(() -> !held.isEmpty());
        // This login happens mid-download and must still be kicked from the list kept from before.
        AsyncPlayerPreLoginEvent during = login("Proxied2", "7.7.7.8");
        holding = false;
        // Closing the held requests fails the download, so join returns and the old list must
        // survive.
        for (Socket request : held) request.close();
        check.join();
        assertTrue(during.getKickMessage().contains("Module: IPRange (Proxy)"), during.getKickMessage());
    }

    @Test
    void loginWaitEndsOnlyWhenTheCheckCompletesIt() throws Exception {
        // A one-element array lets the lambda read an intent that can only be built after the
        // thread exists, since LoginIntent takes the thread.
        LoginIntent[] intent = new LoginIntent[1];
        Thread login = new Thread(() -> intent[0].register());
        intent[0] = new LoginIntent(login);
        login.start();
        Thread.sleep(200);
        LockSupport.unpark(login); // a stray wakeup, then an interrupt
        login.interrupt();
        login.join(500);
        // register must keep waiting after both the unpark and the interrupt.
        assertTrue(login.isAlive());
        // Only completeIntent ends the wait, and the thread then finishes within the join timeout.
        intent[0].completeIntent();
        login.join(5000);
        assertFalse(login.isAlive());
    }

    @Test
    void bedrockPlayerFromABlockedRangeIsLetThrough() throws Exception {
        UUID bedrock = UUID.randomUUID();
        // Floodgate records this random UUID as a connected Bedrock player, so its login from a
        // blocked range is allowed and FoxGateCheck never sees Steve.
        FloodgateApi.getInstance().connect(bedrock);
        assertEquals(Result.ALLOWED, bukkit.login("Steve", "130.185.255.8", bedrock).getLoginResult());
        assertFalse(checked.contains("Steve"));
    }

    @Test
    void anotherPluginCancellingTheCheckLetsThePlayerIn() throws Exception {
        // The other plugin's listener cancels Friend's check, so the login is allowed and the say
        // action never runs for Friend.
        assertEquals(Result.ALLOWED, login("Friend", "130.185.255.9").getLoginResult());
        assertTrue(checked.contains("Friend"));
        assertFalse(said.contains("console: Friend"));
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        // These players are built directly without logging in. Admin holds only the status
        // permission and Guest holds none.
        Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));
        Player guest = new Player("Guest", new InetSocketAddress("1.2.3.6", 25565));
        admin.addPermission("foxav.command.status");
        // fg and foxgate both dispatch. Because both calls return true, the permission shows only
        // in what each player receives.
        assertTrue(bukkit.dispatchCommand(admin, "fg status 1.2.3.4"));
        assertTrue(bukkit.dispatchCommand(guest, "foxgate status 1.2.3.4"));
        await(() -> admin.getMessages().stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        await(() -> guest.getMessages().stream().anyMatch(m -> m.contains("FoxGate")));
        // The guest receives a message mentioning FoxGate but never the status view.
        assertFalse(guest.getMessages().stream().anyMatch(m -> m.contains("Viewing status of")), guest.getMessages().toString());
    }
}
