/*
 * Builds FoxGate's Velocity main class with Guice, registers it on the proxy's event manager and
 * fires the initialize event. It then tests login screening, VeloFlame firewalling and command
 * permissions. Setup writes firewall.yml and iprange.yml into plugins/foxgate before the plugin is
 * built, so the plugin finds them when it starts. plain flattens Adventure components to text, so
 * kick reasons and messages compare as strings. ProxyShutdownEvent is fired once after all tests.
 */
package valvolix.foxgate.proxy.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.arkflame.veloflame.VeloFlame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FoxGate on Velocity: the bootstrap built and started against the stand-in proxy as Velocity does it. */
class VelocityPlatformTest {

    @TempDir
    static Path server;

    static final ProxyServer proxy = new ProxyServer();
    /**
     * Typed as Object because the class is loaded by the name in velocity-plugin.json.
     */
    static Object plugin;

    static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        // The basic flattener appends each component's text in order and drops styling.
        ComponentFlattener.basic().flatten(component, text::append);
        return text.toString();
    }

    /**
     * A player whose messages are stored as flattened plain text.
     */
    static class Tester extends Player {
        final List<String> messages = new CopyOnWriteArrayList<>();

        Tester(String name, String ip) {
            super(name, new InetSocketAddress(ip, 25565));
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(plain(message));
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
        Path data = server.resolve("plugins/foxgate");
        Files.createDirectories(data.resolve("modules"));
        // Software firewalling through VeloFlame, with the firewall action added to IPRange kicks.
        Files.writeString(data.resolve("modules/firewall.yml"), "type: software\nsoftware:\n  type: VeloFlame\n");
        Files.writeString(data.resolve("modules/iprange.yml"), "blocker:\n  actions: [kick, firewall]\n");

        JsonObject descriptor;
        try (Reader in = new InputStreamReader(VelocityPlatformTest.class.getResourceAsStream("/velocity-plugin.json"))) {
            descriptor = JsonParser.parseReader(in).getAsJsonObject();
        }
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Path.class).toInstance(data);
            // The description is a lambda that supplies the version read from
            // velocity-plugin.json.
            binder.bind(PluginDescription.class).toInstance(() -> Optional.of(descriptor.get("version").getAsString()));
        }).getInstance(Class.forName(descriptor.get("main").getAsString()));
        // The plugin is registered as both owner and listener, so its subscribed methods receive
        // the events fired next.
        proxy.getEventManager().register(plugin, plugin);
        // join waits for the initialize event to be handled. The command check below still polls
        // until foxgate is registered.
        proxy.getEventManager().fire(new ProxyInitializeEvent()).join();
        await(() -> proxy.getCommandManager().hasCommand("foxgate"));
    }

    @AfterAll
    static void disable() {
        proxy.getEventManager().fire(new ProxyShutdownEvent()).join();
    }

    @Test
    void loginsAreCheckedAndRangeBlocksAreKeptAndFirewalled() throws Exception {
        List<String> checked = new CopyOnWriteArrayList<>();
        // FoxGate owns this anonymous listener, whose subscribed method records each checked
        // username.
        proxy.getEventManager().register(plugin, new Object() {
            @Subscribe
            public void onCheck(FoxGateCheck check) {
                checked.add(check.getUsername());
            }
        });

        Tester staff = new Tester("Staff", "1.2.3.4");
        assertTrue(proxy.connect(staff).getResult().isAllowed());
        staff.addPermission("foxav.notifications");

        PreLoginEvent blocked = proxy.connect(new Tester("Mallory", "130.185.255.7"));
        assertFalse(blocked.getResult().isAllowed());
        String reason = plain(blocked.getResult().getReasonComponent().orElseThrow());
        assertTrue(reason.contains("Module: IPRange"), reason);
        await(() -> staff.messages.stream().anyMatch(m -> m.contains("Mallory") && m.contains("blacklisted IPRange")));
        // The firewall module must hold exactly one address, the blocked one, compared as host
        // strings.
        assertEquals(List.of("130.185.255.7"), VeloFlame.getInstance().getModuleManager().getFirewallModule().getBlocked()
                .stream().map(address -> address.getAddress().getHostAddress()).toList());

        PreLoginEvent again = proxy.connect(new Tester("Mallory", "130.185.255.7"));
        // The repeated login must produce the same kick reason as the first block.
        assertEquals(reason, plain(again.getResult().getReasonComponent().orElseThrow()));
        // Only this test's logins are recorded: both names, in order, each once.
        assertEquals(List.of("Staff", "Mallory"), checked);
    }

    @Test
    void foxgateCommandAnswersOnlyWithPermission() throws Exception {
        Tester admin = new Tester("Admin", "1.2.3.5");
        Tester guest = new Tester("Guest", "1.2.3.6");
        admin.addPermission("foxav.command.status");
        // executeAsync results are not awaited; the checks poll the players' messages instead.
        proxy.getCommandManager().executeAsync(admin, "fg status 1.2.3.4");
        proxy.getCommandManager().executeAsync(guest, "foxgate status 1.2.3.4");
        await(() -> admin.messages.stream().anyMatch(m -> m.contains("Viewing status of") && m.contains("1.2.3.4")));
        await(() -> guest.messages.stream().anyMatch(m -> m.contains("FoxGate")));
        // The guest sees a message mentioning FoxGate but never the status view.
        assertFalse(guest.messages.stream().anyMatch(m -> m.contains("Viewing status of")), guest.messages.toString());
    }
}
