/*
 * Adapts the shared FoxGate logic to a Nukkit server through a single enum instance. load
 * registers the Checker listener, wires the foxgate command to CommandManager and starts metrics
 * when the config allows, and shutdown undoes those steps. Other code calls its helpers to check
 * permissions, send legacy-formatted messages, look up a player's address, broadcast to permission
 * holders and run the configured actions for a flagged login. The server and plugin are read from
 * FoxGateAPI when the enum is first used, so FoxGateAPI must already hold the Nukkit server and
 * plugin by then. The verbose sender list is the mutable state shared across calls.
 */
package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FilesManager;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.SharedFunctions;
import valvolix.foxgate.utils.firewalls.FirewallModule;

public enum Loader {
    INSTANCE;

    private static final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * Cast when the enum is initialized, so if the proxy is not a Nukkit Server the first use of
     * Loader fails.
     */
    private static final Server server = (Server) api.getProxy();
    private static final PluginBase plugin = (PluginBase) api.getPlugin();
    /**
     * Senders who turned on verbose mode; toggleVerbose adds or removes them, and verboseNotify
     * sends each new message to every one of them.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private List<CommandSender> verboseL = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;
    private Metrics metrics = null;

    public void load() {
        final PluginManager pluginManager = server.getPluginManager();

        // Registers the Checker listener under this plugin; shutdown later removes it with
        // HandlerList.unregisterAll.
        pluginManager.registerEvents(new Checker(), plugin);

        final PluginCommand<?> command =
                (PluginCommand<?>) plugin.getCommand("foxgate");

        // The null check skips wiring when no foxgate command is available, so loading goes on
        // without a command.
        if (command != null) {
            command.setExecutor(new CommandManager());
            command.setAliases(new String[]{"foxantivpn", "fg"});
            command.setDescription("View list of commands in FoxGate.");
        }

        // Any Throwable from reading the config or creating Metrics is swallowed so loading still
        // finishes; metrics then stays null and shutdown skips it.
        try {
            if (file.getConfig().getConfiguration().getMetrics()) metrics = new Metrics(plugin, 26461);
            else SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        // Removes every listener registered under this plugin, including Checker.
        HandlerList.unregisterAll(plugin);

        try {
            if (metrics != null) {
                metrics.shutdown();
            }
        } catch (Throwable ignored) {
        }

        final PluginCommand<?> command =
                (PluginCommand<?>) plugin.getCommand("foxgate");

        // Clears the executor, aliases and description so the command no longer routes to
        // CommandManager.
        if (command != null) {
            command.setExecutor(null);
            command.setAliases(null);
            command.setDescription(null);
        }
    }

    public boolean getVerbose(Object sender) {
        return verboseL.contains(sender);
    }

    public void toggleVerbose(Object sender) {
        final CommandSender commandSender = (CommandSender) sender;
        // remove returns false when the sender was absent, so one call adds or removes; calling
        // twice restores the original state. A sender that is not a CommandSender fails at the
        // cast.
        if (!verboseL.remove(commandSender)) verboseL.add(commandSender);
    }

    public void verboseNotify(String message) {
        // Returns before building the component when nobody listens, so the message is not parsed
        // needlessly.
        if (verboseL.isEmpty()) return;

        final Component component = ColorAPI.component(message);

        for (final CommandSender sender : verboseL) {
            sendMessage(sender, component);
        }
    }

    public void sendMessage(Object user, Component component) {
        sendMessage(user, component, false);
    }

    public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
        // Null or empty components are dropped unless ignoreEmpty is true. Both branches send the
        // same legacy section-sign text; a Player simply goes through its own sendMessage.
        if ((component == null || component.equals(Component.empty())) && !ignoreEmpty) return;

        if (!(user instanceof Player)) {
                ((CommandSender) user).sendMessage(
                        LegacyComponentSerializer.legacySection().serialize(component));
        } else {
            ((Player) user).sendMessage(
                    LegacyComponentSerializer.legacySection().serialize(component));
        }
    }

    /**
     * The console always passes; an object that is neither a Player nor a CommandSender is always
     * denied.
     */
    public boolean hasPermission(Object user, String permission) {
        if (user instanceof ConsoleCommandSender) return true;
        else if (user instanceof Player) return ((Player) user).hasPermission(permission);
        else if (user instanceof CommandSender) return ((CommandSender) user).hasPermission(permission);
        else return false;
    }

    /**
     * Looks up an address in three steps: the FoxGateAPI IP cache with its errors ignored, then an
     * exact online name, then the first online player whose name starts with find, ignoring case.
     * For example, find "ste" matches a player named "Steve" when the earlier steps gave nothing.
     * Returns null when no step matches.
     */
    public String getAddress(String find) {
        // Try get online player's address with FoxGateAPI cache
        String cachePlayer = null;
        try {
            cachePlayer = api.getCache().getIP(find);
        } catch (Throwable ignored) {
        }

        if (cachePlayer != null) {
            return cachePlayer;
        }

        Player exact;

        if ((exact = server.getPlayerExact(find)) != null)
            return FoxPlayer.resolver(exact.getSocketAddress().getAddress().getHostAddress());

        // The prefix match takes the first hit in the online map's iteration order, so when
        // several names match, which one wins depends on that order.
        return server.getOnlinePlayers()
                .values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ENGLISH)
                        .startsWith(find.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(p -> FoxPlayer.resolver(p.getAddress()))
                .orElse(null);
    }

    /**
     * When sendConsole is true, logs the color-stripped text to the console even if nobody is
     * online, then sends the message to each online player holding perm. A null or empty component
     * sends nothing at all.
     */
    public void sendAllOnline(Component component, String perm, boolean sendConsole) {
        final Map<UUID, Player> players = server.getOnlinePlayers();

        if (component == null || component.equals(Component.empty())) return;

        if (sendConsole)
            SharedFunctions.logger.info(() -> ColorAPI.stripColor(component));

        if (players.isEmpty()) return;

        for (final Player receiver : players.values()) {
            if (receiver.hasPermission(perm)) this.sendMessage(receiver, component);
        }
    }

    /**
     * Returns the names of the players online at the time of the call, in an unmodifiable set.
     */
    public Set<String> getOnlinePlayers() {
        return server.getOnlinePlayers().values().stream()
                .map(Player::getName)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Runs each configured action for one login in list order. "kick" in any case sets the kick
     * message and cancels the login; "firewall" blocks the IP; anything else runs as a console
     * command through CompPowerNukkitX. Placeholders are filled only when the action contains a
     * space, so "ban {PLAYER}" for user Steve becomes "ban Steve", while a one-word action runs
     * unchanged.
     */
    public void doActions(String username, String ip, String uuid,
                          String isp, String hostname, String country, String asn,
                          List<String> actions, Object kickReason, Object eventType, Object check) {
        // The cast happens before the loop, so eventType must be a PlayerLoginEvent even when no
        // action is kick.
        final PlayerLoginEvent event = (PlayerLoginEvent) eventType;
        for (final String action : actions) {
            final String[] actionParts = action.split(" ");
            // Set command for run to action
            String cmd = action;

            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n="
                            + username + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                }

                event.setKickMessage((String) kickReason);
                event.setCancelled(true);
                // continue skips the command run below, so kick and firewall are never sent to the
                // console as commands.
                continue;
            } else if (cmd.equalsIgnoreCase("firewall")) {
                FirewallModule.block(ip);
                continue;
            } // Here we placehold {PLAYER}, {IP}, {HOSTNAME}, {UUID} and the rest on commands
            else if (actionParts.length > 1) {
                // {GEO_COUNTRY} and {GEO_ASN} take the same values as {COUNTRY} and {ASN}.
                cmd = cmd.replace("{PLAYER}", username)
                        .replace("{IP}", ip)
                        .replace("{UUID}", uuid)
                        .replace("{ISP}", isp)
                        .replace("{HOSTNAME}", hostname)
                        .replace("{COUNTRY}", country)
                        .replace("{ASN}", asn)
                        .replace("{GEO_COUNTRY}", country)
                        .replace("{GEO_ASN}", asn);
            }

            // Copied into a final local so the debug lambda can capture it.
            final String commandReady = cmd;
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n="
                        + username + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")");
            }

            CompPowerNukkitX.runCommand(commandReady);
        }
    }

    /**
     * Converts the reason to legacy text and caches a CacheBlock for the IP when an expiration is
     * given or FoxPlayer.SCANNER_BLOCK_CACHE is set; the formatted reason is returned either way.
     */
    public Object saveCache(String ip, Object reason, Long expiration, String status) {
        final String formed = ColorAPI.toLegacy((String) reason);
        if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE) {
            FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status));
        }
        return formed;
    }
}
