/*
 * WaterdogPE side of FoxGate: load subscribes a Checker to player login, FoxGateCheck and
 * disconnect events and registers the /foxgate command. The other methods are the platform
 * operations that shared code calls with Object-typed arguments, cast here to WaterdogPE types.
 * The proxy is read from FoxGateAPI when the enum is first used, so the API must already hold it
 * by then. The senders that turned on verbose output are state shared by toggleVerbose, getVerbose
 * and verboseNotify.
 */
package valvolix.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.ConsoleCommandSender;
import dev.waterdog.waterdogpe.event.EventManager;
import dev.waterdog.waterdogpe.event.EventPriority;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;
import valvolix.foxgate.utils.SharedFunctions;
import valvolix.foxgate.utils.firewalls.FirewallModule;

public enum Loader {
    INSTANCE;

    private static final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private static final ProxyServer server = (ProxyServer) api.getProxy();

    private List<CommandSender> verboseL = new ArrayList<>();

    public void load() {
        Checker checker = new Checker();
        EventManager eventManager = server.getEventManager();
        // Login scans run at HIGH priority, while FoxGateCheck events use the default priority.
        eventManager.subscribe(PlayerLoginEvent.class, checker::Scanner, EventPriority.HIGH);
        eventManager.subscribe(FoxGateCheck.class, checker::onPlayerCheck);
        eventManager.subscribe(PlayerDisconnectedEvent.class, checker::onPlayerQuit, EventPriority.HIGH);
        server.getCommandMap().registerCommand(new CommandManager());
    }

    public void shutdown() {
        server.getCommandMap().unregisterCommand("foxgate");
    }

    public boolean getVerbose(Object sender) {
        return verboseL.contains(sender);
    }

    public void toggleVerbose(Object sender) {
        CommandSender commandSender = (CommandSender) sender;
        // remove returns false when the sender wasn't listed, so one call switches verbose on and
        // the next switches it off.
        if (!verboseL.remove(commandSender)) verboseL.add(commandSender);
    }

    public void verboseNotify(String message) {
        // Skips building the component when nobody is listening.
        if (verboseL.isEmpty()) return;
        Component component = ColorAPI.component(message);
        for (CommandSender sender : verboseL) sendMessage(sender, component);
    }

    public void sendMessage(Object user, Component component) {
        sendMessage(user, component, false);
    }

    public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
        // Null or empty components are dropped unless ignoreEmpty is set.
        if ((component == null || component.equals(Component.empty())) && !ignoreEmpty) return;
        ((CommandSender) user).sendMessage(LegacyComponentSerializer.legacySection().serialize(component));
    }

    public boolean hasPermission(Object user, String permission) {
        // The console holds every permission; any object that isn't a CommandSender, null
        // included, has none.
        if (user instanceof ConsoleCommandSender) return true;
        if (user instanceof CommandSender) return ((CommandSender) user).hasPermission(permission);
        return false;
    }

    /**
     * Resolves a name to an IP in three steps: first the IP cache, with any failure there ignored;
     * then the player that getPlayer returns; then the first online player whose name starts with
     * the text, ignoring case. It returns null when nothing matches, so 'ste' can find Steve.
     */
    public String getAddress(String find) {
        try {
            String cachePlayer = api.getCache().getIP(find);
            if (cachePlayer != null) return cachePlayer;
        } catch (Throwable ignored) {
        }
        ProxiedPlayer exact = server.getPlayer(find);
        if (exact != null) return FoxPlayer.resolver(exact.getAddress());
        return server.getPlayers().values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ENGLISH).startsWith(find.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(p -> FoxPlayer.resolver(p.getAddress()))
                .orElse(null);
    }

    public void sendAllOnline(Component component, String perm, boolean sendConsole) {
        Collection<ProxiedPlayer> players = server.getPlayers().values();
        // An empty message returns before anything is sent, the console line included.
        if (component == null || component.equals(Component.empty())) return;
        if (sendConsole) SharedFunctions.logger.info(() -> ColorAPI.stripColor(component));
        if (players.isEmpty()) return;
        for (ProxiedPlayer receiver : players)
            if (receiver.hasPermission(perm)) sendMessage(receiver, component);
    }

    public Set<String> getOnlinePlayers() {
        // Callers get a set of names they can't modify.
        return server.getPlayers().values().stream().map(ProxiedPlayer::getName).collect(Collectors.toUnmodifiableSet());
    }

    public void doActions(String user, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> actions, Object kickReason, Object eventType, Object check, Object intentObject) {
        PlayerLoginEvent event = (PlayerLoginEvent) eventType;
        LoginIntent intent = (LoginIntent) intentObject;
        for (String action : actions) {
            String[] actionParts = action.split(" ");
            String cmd = action;
            // kick cancels the login with the given reason and then moves on to the next action.
            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                event.setCancelReason((String) kickReason);
                event.setCancelled(true);
                continue;
            }
            if (cmd.equalsIgnoreCase("firewall")) {
                FirewallModule.block(ip);
                continue;
            }
            // Placeholders are replaced only in actions containing a space: 'ban {PLAYER}' for
            // Steve becomes 'ban Steve', while a lone '{PLAYER}' is dispatched unchanged.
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
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")");
            // Every action that isn't kick or firewall runs as a console command.
            server.dispatchCommand(server.getConsoleSender(), commandReady);
        }
        // The login intent is completed once, after all actions have run.
        if (intent != null) intent.completeIntent();
    }

    /**
     * The reason is formed as a '§' legacy string; it is cached in FoxPlayer.blocks only for a
     * timed block or when SCANNER_BLOCK_CACHE is set, but it is returned in every case.
     */
    public Object saveCache(String ip, Object reason, Long expiration, String status) {
        String formed = ColorAPI.toLegacy((String) reason);
        if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE)
            FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status));
        return formed;
    }
}
