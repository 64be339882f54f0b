package valvolix.foxgate.proxy.bukkit;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.utils.AdventureWrapper;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FilesManager;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;
import valvolix.foxgate.utils.MinecraftVersion;
import valvolix.foxgate.utils.SharedFunctions;
import valvolix.foxgate.utils.firewalls.FirewallModule;

/**
 * The central controller for the Bukkit implementation of the plugin.
 * <p>
 * Manages the lifecycle of Bukkit-specific components, handles verbose logging,
 * interfaces with Adventure API or legacy methods, and maintains command/event listeners.
 */
public enum Loader {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    INSTANCE;

    /**
     * These statics are set when the enum is first used, so the API must already hold the server
     * and plugin by then.
     */
    private static final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private static final Server server = (Server) api.getProxy();
    private static final JavaPlugin plugin = (JavaPlugin) api.getPlugin();

    /**
     * A concurrent set, so toggling can happen while verboseNotify iterates without a
     * ConcurrentModificationException.
     */
    private final Set<CommandSender> verboseL = ConcurrentHashMap.newKeySet();

    /**
     * Captured when the enum constant is created; a later change to SharedFunctions.file is not
     * seen here.
     */
    private FilesManager file = SharedFunctions.file;

    private Metrics metrics = null;
    /**
     * The reflective Adventure lookup runs only on the first player message, and its result is
     * reused afterwards.
     */
    private static boolean ADVENTURE_CHECKED = false;
    private static Method ADVENTURE_METHOD = null;
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();

    // ====================================================================================
    // ================================= LOAD COMPONENTS ==================================
    // ====================================================================================

    /**
     * Initializes Bukkit-specific components including listeners, commands, and metrics.
     */
    public void load() {
        PluginManager pluginManager = server.getPluginManager();
        pluginManager.registerEvents(new Checker(), plugin);

        PluginCommand command = plugin.getCommand("foxgate");
        CommandManager cmdManager = new CommandManager();
        if (command != null) {
            command.setExecutor(cmdManager);
            command.setTabCompleter(cmdManager);
            command.setAliases(List.of("foxantivpn", "fg"));
            command.setDescription("View list of commands in FoxGate.");
        }

        // Any metrics failure is swallowed so it never stops loading.
        try {
            if (file.getConfig().getConfiguration().getMetrics()) {
                this.metrics = new Metrics(plugin, 22142);
            } else SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shuts down all Bukkit tasks and unregisters components.
     */
    public void shutdown() {
        // Tasks and listeners are removed before metrics shut down, and the command is cleared
        // last.
        FoliaAPI.cancelAllTasks(plugin);
        HandlerList.unregisterAll(plugin);
        try {
            if (metrics != null) metrics.shutdown();
        } catch (Throwable ignored) {
        }

        PluginCommand command = plugin.getCommand("foxgate");
        if (command != null) {
            command.setExecutor(null);
            command.setTabCompleter(null);
            command.setAliases(null);
            command.setDescription(null);
        }
    }

    /**
     * Checks if verbose logging is enabled for a specific command sender.
     *
     * @param sender The command sender.
     * @return true if verbose logging is enabled.
     */
    public boolean getVerbose(Object sender) {
        return verboseL.contains(sender);
    }

    /**
     * Toggles verbose logging for a specific command sender.
     *
     * @param sender The command sender.
     */
    public void toggleVerbose(Object sender) {
        CommandSender commandSender = (CommandSender) sender;
        // remove() returns false when the sender is absent, so one call toggles the sender: an
        // absent sender is added and a present one removed.
        if (!verboseL.remove(commandSender)) verboseL.add(commandSender);
    }

    /**
     * Sends a verbose message to all registered listeners.
     *
     * @param message The message to broadcast.
     */
    public void verboseNotify(String message) {
        // Returns early so no component is built when nobody listens.
        if (verboseL.isEmpty()) return;
        Component component = ColorAPI.component(message);
        for (var sender : verboseL) sendMessage(sender, component);
    }

    /**
     * Sends a message to a user.
     *
     * @param user      The receiver (Player or CommandSender).
     * @param component The message component.
     */
    public void sendMessage(Object user, Component component) {
        sendMessage(user, component, false);
    }

    /**
     * Sends a message to a user, with an option to ignore empty components.
     *
     * @param user        The receiver (Player or CommandSender).
     * @param component   The message component.
     * @param ignoreEmpty If true, empty components will still be sent.
     */
    public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
        // This reads as (non-null and non-empty) OR ignoreEmpty, so with ignoreEmpty set even a
        // null component passes.
        if (component != null && !component.equals(Component.empty()) || ignoreEmpty) {
            if (user instanceof Player player) {
                if (!ADVENTURE_CHECKED) {
                    try {
                        // Looks for the server's own Adventure API; the plugin's Component sits in
                        // a relocated package, so it is converted with AdventureWrapper before the
                        // reflective call.
                        Class<?> adventureAPI = Class.forName("net.kyori.adventure.text.Component");
                        ADVENTURE_METHOD = Player.class.getMethod("sendMessage", adventureAPI);
                    } catch (Throwable ignored) {
                        ADVENTURE_METHOD = null;
                    }
                    ADVENTURE_CHECKED = true;
                }

                // A failed reflective send falls through to the Spigot path below.
                if (ADVENTURE_METHOD != null) {
                    try {
                        ADVENTURE_METHOD.invoke(player, AdventureWrapper.toJson(component));
                        return;
                    } catch (Throwable ignored) {
                    }
                }

                try {
                    // From 1.16 the full serializer is used, and older versions get the legacy
                    // BungeeCord form.
                    player.spigot().sendMessage(MinecraftVersion.atLeast(MinecraftVersion.V.v1_16)
                            ? BungeeComponentSerializer.get().serialize(component)
                            : BungeeComponentSerializer.legacy().serialize(component));
                } catch (Throwable ig) {
                    String legacy = LEGACY_SERIALIZER.serialize(component);
                    // An empty legacy string is sent as a single space.
                    player.sendMessage(legacy.isEmpty() ? " " : legacy);
                }
                return;
            }

            // Any receiver that is not a Player must be a CommandSender, or this cast throws.
            String legacy = LEGACY_SERIALIZER.serialize(component);
            ((CommandSender) user).sendMessage(legacy.isEmpty() ? " " : legacy);
        }
    }

    /**
     * Sends a message to all online players with a specific permission.
     *
     * @param component   The message component.
     * @param permission  The required permission string.
     * @param sendConsole Whether to log the message to the server console.
     */
    public void sendAllOnline(Component component, String permission, boolean sendConsole) {
        Collection<? extends Player> players = server.getOnlinePlayers();
        // Empty messages return before the console log, so nothing blank is logged.
        if (component == null || component.equals(Component.empty())) return;
        // The console gets colour-stripped text even when no player is online.
        if (sendConsole) SharedFunctions.logger.info(() -> ColorAPI.stripColor(component));

        if (players.isEmpty()) return;
        for (Player receiver : players)
            if (receiver.hasPermission(permission)) sendMessage(receiver, component);
    }

    /**
     * Checks if a user has a permission.
     *
     * @param user       The user to check (CommandSender).
     * @param permission The permission string.
     * @return true if the user has the permission.
     */
    public boolean hasPermission(Object user, String permission) {
        // The console always passes, whatever the permission.
        if (user instanceof ConsoleCommandSender) return true;
        if (user instanceof Player) return ((Player) user).hasPermission(permission);
        if (user instanceof CommandSender) return ((CommandSender) user).hasPermission(permission);
        return false;
    }

    /**
     * Retrieves the IP address of an online player, checking the cache first.
     *
     * @param find The player name.
     * @return The IP address or null if not found.
     */
    public String getAddress(String find) {
        try {
            // The cache is tried first, and any error there falls back to the live lookup.
            String cachePlayer = api.getCache().getIP(find);
            if (cachePlayer != null) return cachePlayer;
        } catch (Throwable ignored) {
        }
        Player exact = server.getPlayerExact(find);
        // An exact name match wins; otherwise the first online player whose name starts with the
        // query is used, compared in the English locale so locale case rules cannot change the
        // match.
        if (exact != null) return FoxPlayer.resolver(exact.getAddress().getAddress().getHostAddress());
        return server.getOnlinePlayers().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ENGLISH).startsWith(find.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(p -> FoxPlayer.resolver(p.getAddress()))
                .orElse(null);
    }

    /**
     * Retrieves the names of all online players.
     *
     * @return A set of player names.
     */
    public Set<String> getOnlinePlayers() {
        return server.getOnlinePlayers().stream()
                .map(HumanEntity::getName)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Executes a list of actions (like commands or kicks) based on the security result.
     */
    public void doActions(String user, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> actions, Object kickReason, Object eventType, Object check, Object intentObject) {
        // eventType must be an AsyncPlayerPreLoginEvent, and intentObject may be null.
        AsyncPlayerPreLoginEvent event = (AsyncPlayerPreLoginEvent) eventType;
        LoginIntent intent = (LoginIntent) intentObject;
        for (String action : actions) {
            // The parts are used only to count words: placeholders are replaced only in actions
            // with a space, so "kick" is matched as is while "ban {PLAYER}" is filled in.
            String[] actionParts = action.split(" ");
            String cmd = action;
            // Only the exact words "kick" and "firewall", in any case, are handled here; every
            // other action runs as a console command.
            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip +
                            ") (u=" + uuid + ") (action=kick)");

                event.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
                // kickReason must be a String here.
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, (String) kickReason);
                continue;
            }

            if (cmd.equalsIgnoreCase("firewall")) {
                FirewallModule.block(ip);
                continue;
            }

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

            // An effectively final copy is needed for the lambda below.
            String commandReady = cmd;
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip +
                        ") (u=" + uuid + ") (cmd=" + commandReady + ")");

            // Commands are queued as scheduled tasks rather than run on the calling thread.
            FoliaAPI.runTask((JavaPlugin) api.getPlugin(), task ->
                    server.dispatchCommand(server.getConsoleSender(), commandReady));
        }
        // The intent is released once after every action is queued, so queued commands may not
        // have run yet.
        if (intent != null) intent.completeIntent();
    }

    /**
     * Saves a security block into the cache.
     */
    public Object saveCache(String ip, Object reason, Long expiration, String status) {
        // reason must be a String, and it is converted to legacy colour codes before storing.
        String formed = ColorAPI.toLegacy((String) reason);
        // A block is cached only when it has an expiration or SCANNER_BLOCK_CACHE is on; the
        // formatted reason is returned either way.
        if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE)
            FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status));
        return formed;
    }
}
