/*
 * Singleton that connects the plugin to the BungeeCord proxy. It also supplies the messaging,
 * permission, player-lookup and punishment helpers that shared code calls. load registers the
 * Checker listener and the command, and starts metrics when the config allows; shutdown
 * unregisters them and stops metrics. Most methods take Object and cast to Bungee types, so
 * callers must pass CommandSender, Component text, BaseComponent or PreLoginEvent values to match.
 * doActions runs the configured actions for a login and then completes its pending intent.
 */
package valvolix.foxgate.proxy.bungee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.command.ConsoleCommandSender;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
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
    private static final ProxyServer server = (ProxyServer) api.getProxy();
    private static final Plugin plugin = (Plugin) api.getPlugin();
    /**
     * Senders who switched verbose on; changed by toggleVerbose and read by getVerbose and
     * verboseNotify.
     */
    private List<CommandSender> verboseL = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;
    private Metrics metrics = null;

    public void load() {
        final PluginManager pluginManager = server.getPluginManager();
        pluginManager.registerListener(plugin, new Checker());
        pluginManager.registerCommand(plugin, new CommandManager());
        // Any error reading the config or starting metrics is swallowed, so loading still
        // finishes.
        try {
            if (file.getConfig().getConfiguration().getMetrics()) {
                this.metrics = new Metrics(plugin, 22460);
            } else {
                SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
            }
        } catch (Throwable e) {
        }
    }

    public void shutdown() {
        final PluginManager pluginManager = server.getPluginManager();
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);
        try {
            // metrics stays null when disabled in config or when starting it failed, hence the
            // null check.
            if (this.metrics != null) this.metrics.shutdown();
        } catch (Throwable e) {
        }
    }

    public boolean getVerbose(Object sender) {
        return verboseL.contains(sender);
    }

    public void toggleVerbose(Object sender) {
        CommandSender commandSender = (CommandSender) sender;
        // remove returns false when the sender was not listed, so one call turns verbose on and
        // the next turns it off.
        if (!verboseL.remove(commandSender)) verboseL.add(commandSender);
    }

    public void verboseNotify(String message) {
        if (verboseL.isEmpty()) return;
        Component component = ColorAPI.component(message);
        for (CommandSender sender : verboseL) sendMessage(sender, component);
    }

    public void sendMessage(Object user, Component component) {
        sendMessage(user, component, false);
    }

    public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
        // Null or empty components are skipped unless ignoreEmpty is true.
        if ((component == null || component.equals(Component.empty())) && !ignoreEmpty) return;
        if (!(user instanceof ProxiedPlayer)) ((CommandSender) user).sendMessage(form(component));
        else ((ProxiedPlayer) user).sendMessage(form(component));

    }

    public boolean hasPermission(Object user, String permission) {
        // The console is always allowed; anything that is not a CommandSender is denied.
        if (user instanceof ConsoleCommandSender) return true;
        if (user instanceof ProxiedPlayer) return ((ProxiedPlayer) user).hasPermission(permission);
        if (user instanceof CommandSender) return ((CommandSender) user).hasPermission(permission);
        return false;
    }

    /**
     * Resolves a name to an IP. It tries the cached IP first, ignoring cache errors, then an exact
     * online match. Last comes the first online player whose name starts with find ignoring case,
     * e.g. "ste" matches "Steve". Returns null when nothing matches.
     */
    public String getAddress(String find) {
        try {
            String cachePlayer = api.getCache().getIP(find);
            if (cachePlayer != null) return cachePlayer;
        } catch (Throwable e) {
        }
        ProxiedPlayer exact = server.getPlayer(find);
        if (exact != null) return FoxPlayer.resolver(exact.getSocketAddress());
        return server.getPlayers().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ENGLISH).startsWith(find.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(p -> FoxPlayer.resolver(p.getSocketAddress()))
                .orElse(null);
    }

    public void sendAllOnline(Component component, String perm, boolean sendConsole) {
        Collection<ProxiedPlayer> players = server.getPlayers();
        if (component == null || component.equals(Component.empty())) return;
        // Logging happens before the empty-player check, so the console still gets the
        // colour-stripped message when no one is online.
        if (sendConsole) SharedFunctions.logger.info(() -> ColorAPI.stripColor(component));
        if (players.isEmpty()) return;
        for (ProxiedPlayer receiver : players)
            if (receiver.hasPermission(perm)) sendMessage(receiver, component);
    }

    public Set<String> getOnlinePlayers() {
        // Names are collected into an unmodifiable set, so duplicates collapse and callers cannot
        // change it.
        return server.getPlayers().stream().map(CommandSender::getName).collect(Collectors.toUnmodifiableSet());
    }

    public void doActions(String user, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> actions, Object kickReason, Object eventType, Object check) {
        PreLoginEvent event = (PreLoginEvent) eventType;
        for (String action : actions) {
            String[] actionParts = action.split(" ");
            String cmd = action;
            // Only an action that is exactly "kick", in any case, kicks: it cancels the login with
            // the reason and disconnects the connection.
            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                event.setReason((BaseComponent) kickReason);
                event.setCancelled(true);
                event.getConnection().disconnect((BaseComponent) kickReason);
            } else if (cmd.equalsIgnoreCase("firewall")) {
                // An action that is exactly "firewall" hands the IP to FirewallModule.block.
                FirewallModule.block(ip);
            } else {
                // Placeholders are filled only when the action contains a space, e.g. "ban
                // {PLAYER}" becomes "ban Steve", while a lone word is dispatched unchanged as a
                // console command.
                if (actionParts.length > 1)
                    cmd = cmd.replace("{PLAYER}", user).replace("{IP}", ip).replace("{UUID}", uuid).replace("{ISP}", isp).replace("{HOSTNAME}", hostname).replace("{COUNTRY}", country).replace("{ASN}", asn)
                            .replace("{GEO_COUNTRY}", country)
                            .replace("{GEO_ASN}", asn);
                final String commandReady = cmd;
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")");
                server.getPluginManager().dispatchCommand(server.getConsole(), commandReady);
            }
        }
        // The intent registered in Checker is completed once, after every action has run.
        event.completeIntent((Plugin) api.getPlugin());
    }

    /**
     * Turns the reason text into a kick component. When an expiration is given or
     * SCANNER_BLOCK_CACHE is on, it stores that component with the status in FoxPlayer.blocks
     * under the IP. The component is returned either way.
     */
    public Object saveCache(String ip, Object reason, Long expiration, String status) {
        BaseComponent formed = form((String) reason);
        if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE)
            FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status));
        return formed;
    }

    /**
     * Array form used by sendMessage: serializes the Adventure component to JSON and parses it
     * back as Bungee components.
     */
    public static BaseComponent[] form(Component component) {
        return ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
    }

    /**
     * Single-component form that wraps the parsed parts in one TextComponent, the type the kick
     * reasons are cast to.
     */
    public static BaseComponent form(String text) {
        Component component = ColorAPI.component(text);
        BaseComponent[] components = ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
        return new TextComponent(components);
    }
}
