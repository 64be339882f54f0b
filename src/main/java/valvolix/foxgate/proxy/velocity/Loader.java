/*
 * Connects the shared FoxGate logic to the Velocity proxy through one singleton, whose members the
 * shared code calls through Object-typed parameters and casts to Velocity types. load() registers
 * the Checker listener, the foxgate command and, when enabled, metrics, and shutdown() undoes
 * them, so load() must run first. The other methods cover what the shared code needs from the
 * platform: a list of verbose subscribers, messaging and permission checks, address lookup and
 * broadcasts. doActions applies configured actions to a held pre-login event and then resumes it,
 * and saveCache builds kick reasons and cache entries.
 */
package valvolix.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.utils.AdventureWrapper;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FilesManager;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.SharedFunctions;
import valvolix.foxgate.utils.firewalls.FirewallModule;

public enum Loader {
    INSTANCE;

    /**
     * These are resolved once, when the enum class is first used, and the cast means the proxy
     * object must be a Velocity ProxyServer.
     */
    private static final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private static final ProxyServer server = (ProxyServer) api.getProxy();
    private static final Object plugin = api.getPlugin();

    /**
     * Holds the senders who turned verbose on; membership uses equals, and notifications go out in
     * the order senders were added.
     */
    private List<CommandSource> verboseL = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;
    private Metrics metrics = null;
    private CommandMeta commandMeta = null;

    public void load() {
        // The CommandMeta is kept in a field so that shutdown() can unregister the same
        // registration.
        server.getEventManager().register(plugin, new Checker());
        com.velocitypowered.api.command.CommandManager cmdManager = server.getCommandManager();
        this.commandMeta = cmdManager.metaBuilder("foxgate")
                .aliases("foxantivpn", "fg")
                .plugin(plugin)
                .build();
        CommandManager command = new CommandManager();
        cmdManager.register(this.commandMeta, command);
        // Any throwable from reading the config or creating Metrics is swallowed, which leaves
        // metrics null and lets shutdown() skip it.
        try {
            if (file.getConfig().getConfiguration().getMetrics()) {
                this.metrics = new Metrics(plugin, server, SharedFunctions.logger, SharedFunctions.path, 22969);
            } else {
                SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
            }
        } catch(Throwable ignore) {}
    }

    /**
     * Each step has its own try so a failure in one still lets the next run; if load() never ran,
     * commandMeta is null and the unregister error is swallowed.
     */
    public void shutdown() {
        server.getEventManager().unregisterListeners(plugin);
        try {
            if (this.metrics != null) {
                this.metrics.shutdown();
            }
        } catch(Throwable ignore) {}
        try {
            server.getCommandManager().unregister(this.commandMeta);
        } catch(Throwable ignore) {}
    }

    public boolean getVerbose(Object sender) {
        return verboseL.contains(sender);
    }

    /**
     * remove() returns true only when the sender was present, so the first call adds and a second
     * call removes; a sender that is not a CommandSource fails with ClassCastException.
     */
    public void toggleVerbose(Object sender) {
        CommandSource commandSender = (CommandSource) sender;
        if (!verboseL.remove(commandSender)) {
            verboseL.add(commandSender);
        }
    }

    public void verboseNotify(String message) {
        // Returning here skips building the component when nobody listens; otherwise it is built
        // once and shared by every subscriber.
        if (verboseL.isEmpty()) {
            return;
        }
        Component component = ColorAPI.component(message);
        for (CommandSource sender : verboseL) {
            sendMessage(sender, component);
        }
    }

    public void sendMessage(Object user, Component component) {
        sendMessage(user, component, false);
    }

    /**
     * A null or empty component is dropped unless ignoreEmpty is true, which forces the send
     * whatever the component is.
     */
    public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
        if ((component != null && !component.equals(Component.empty())) || ignoreEmpty) {
            ((CommandSource) user).sendMessage(AdventureWrapper.toJson(component));
        }
    }

    public boolean hasPermission(Object user, String permission) {
        // The console always passes; players and other command sources are asked directly, and any
        // other object is denied.
        return user instanceof ConsoleCommandSource
                ? true : user instanceof Player
                ? ((Player) user).hasPermission(permission)
                : (user instanceof CommandSource
                ? ((CommandSource) user).hasPermission(permission)
                : false);
    }

    /**
     * Lookup order is the IP cache by name (errors ignored), then an exact online username, then
     * the first online player whose name starts with find, ignoring case: "ste" matches "Steve".
     * The result is null when none match, and with several prefix matches the stream order decides
     * which one wins.
     */
    public String getAddress(String find) {
        try {
            String cachePlayer = api.getCache().getIP(find);
            if (cachePlayer != null) {
                return cachePlayer;
            }
        } catch(Throwable ignore) {}
        Optional<? extends Player> exact = server.getPlayer(find);
        if (exact.isPresent()) {
            return FoxPlayer.resolver(exact.get().getRemoteAddress());
        }
        return server.getAllPlayers().stream()
                .filter(p -> p.getUsername().toLowerCase(Locale.ENGLISH).startsWith(find.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(p -> FoxPlayer.resolver(p.getRemoteAddress()))
                .orElse(null);
    }

    public void sendAllOnline(Component component, String perm, boolean sendConsole) {
        Collection<Player> players = server.getAllPlayers();
        // A null or empty message reaches no one, not even the console.
        if (component == null || component.equals(Component.empty())) {
            return;
        }
        if (sendConsole) {
            // The console receives the text with colours stripped, built lazily through the
            // supplier only if the log level lets it through.
            SharedFunctions.logger.info(() -> ColorAPI.stripColor(component));
        }
        if (players.isEmpty()) {
            return;
        }
        for (Player receiver : players) {
            if (receiver.hasPermission(perm)) {
                sendMessage(receiver, component);
            }
        }
    }

    public Set<String> getOnlinePlayers() {
        // Returns an unmodifiable set of the usernames online at the time of the call.
        return server.getAllPlayers().stream().map(Player::getUsername).collect(Collectors.toUnmodifiableSet());
    }

    public void doActions(String user, String ip, String uuid, String isp, String hostname, String country, String asn,
                          List<String> actions, Object kickReason, Object eventType, Object check) {
        PreLoginEvent event = (PreLoginEvent) eventType;
        Continuation intent = ((FoxGateCheck) check).getIntent();

        // Each action is handled on its own: "kick" denies the login, "firewall" blocks the IP,
        // and anything else runs as a console command.
        for (String action : actions) {
            String[] actionParts = action.split(" ");
            String cmd = action;
            // Only the whole action equal to "kick", ignoring case, denies the login; kickReason
            // must already be a platform Component, such as the one saveCache returns.
            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                }
                event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                        (net.kyori.adventure.text.Component) kickReason));
                continue;
            }
            if (cmd.equalsIgnoreCase("firewall")) {
                FirewallModule.block(ip);
                continue;
            }
            // Placeholders are filled only when the action contains a space: "ban {PLAYER}"
            // becomes "ban Steve", but a one-word action such as "{PLAYER}" runs unchanged.
            if (actionParts.length > 1) {
                cmd = cmd.replace("{PLAYER}", user)
                        .replace("{IP}", ip)
                        .replace("{UUID}", uuid)
                        .replace("{ISP}", isp)
                        .replace("{HOSTNAME}", hostname)
                        .replace("{COUNTRY}", country)
                        .replace("{ASN}", asn)
                        .replace("{GEO_COUNTRY}", country)
                        .replace("{GEO_ASN}", asn);
            }
            String commandReady = cmd;
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")");
            }
            // The command is dispatched asynchronously as the console, and nothing waits for it to
            // finish.
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), commandReady);
        }

        // The pre-login event is resumed only after every action has run, so a kick result is
        // already set when Velocity continues; a check without an intent skips this.
        if (intent != null) {
            intent.resume();
        }
    }

    public Object saveCache(String ip, Object reason, Long expiration, String status) {
        net.kyori.adventure.text.Component formed = toVelocity((String) reason);
        // The block is cached when it has an expiration or when SCANNER_BLOCK_CACHE is on; either
        // way the converted component is returned for use as the kick reason.
        if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE) {
            FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status));
        }
        return formed;
    }

    /**
     * Converts the library's Component into the platform Component type through
     * AdventureWrapper.toJson.
     */
    private net.kyori.adventure.text.Component toVelocity(String text) {
        Component component = ColorAPI.component(text);
        return AdventureWrapper.toJson(component);
    }
}
