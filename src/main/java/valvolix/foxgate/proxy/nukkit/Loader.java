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
    private static final Server server = (Server) api.getProxy();
    private static final PluginBase plugin = (PluginBase) api.getPlugin();
    @SuppressWarnings("FieldMayBeFinal")
    private List<CommandSender> verboseL = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;
    private Metrics metrics = null;

    public void load() {
        final PluginManager plugin_m = server.getPluginManager();

        plugin_m.registerEvents(new Checker(), plugin);

        final PluginCommand<?> plugin_cmd =
                (PluginCommand<?>) plugin.getCommand("foxgate");

        if (plugin_cmd != null) {
            plugin_cmd.setExecutor(new CommandManager());
            plugin_cmd.setAliases(new String[]{"foxantivpn", "fg"});
            plugin_cmd.setDescription("View list of commands in FoxGate.");
        }

        try {
            boolean mt = file.getConfig().getConfiguration().getMetrics();

            if (mt) metrics = new Metrics(plugin, 26461);
            else SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(plugin);

        try {
            if (metrics != null) {
                metrics.shutdown();
            }
        } catch (Throwable ignored) {
        }

        final PluginCommand<?> plugin_cmd =
                (PluginCommand<?>) plugin.getCommand("foxgate");

        if (plugin_cmd != null) {
            plugin_cmd.setExecutor(null);
            plugin_cmd.setAliases(null);
            plugin_cmd.setDescription(null);
        }
    }

    public boolean getVerbose(Object e) {
        return verboseL.contains(e);
    }

    public void toggleVerbose(Object e) {
        final CommandSender c = (CommandSender) e;
        if (!verboseL.remove(c)) verboseL.add(c);
    }

    public void verboseNotify(String str) {
        if (verboseL.isEmpty()) return;

        final Component comp = ColorAPI.component(str);

        for (final CommandSender v : verboseL) {
            sendMessage(v, comp);
        }
    }

    public void sendMessage(Object t, Component msg) {
        sendMessage(t, msg, false);
    }

    public void sendMessage(Object t, Component msg, boolean force) {
        if ((msg == null || msg.equals(Component.empty())) && !force) return;

        if (!(t instanceof Player)) {
                ((CommandSender) t).sendMessage(
                        LegacyComponentSerializer.legacySection().serialize(msg));
        } else {
            ((Player) t).sendMessage(
                    LegacyComponentSerializer.legacySection().serialize(msg));
        }
    }

    public boolean hasPermission(Object t, String n) {
        if (t instanceof ConsoleCommandSender) return true;
        else if (t instanceof Player) return ((Player) t).hasPermission(n);
        else if (t instanceof CommandSender) return ((CommandSender) t).hasPermission(n);
        else return false;
    }

    public String getAddress(String t) {
        // Try get online player's address with FoxGateAPI cache
        String p = null;
        try {
            p = api.getCache().getIP(t);
        } catch (Throwable ignored) {
        }

        if (p != null) {
            return p;
        }

        Player finded;

        if ((finded = server.getPlayerExact(t)) != null)
            return FoxPlayer.resolver(finded.getSocketAddress().getAddress().getHostAddress());

        return server.getOnlinePlayers()
                .values().stream()
                .filter(o -> o.getName().toLowerCase(Locale.ENGLISH)
                        .startsWith(t.toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .map(o -> FoxPlayer.resolver(o.getAddress()))
                .orElse(null);
    }

    public void sendAllOnline(Component comp, String perm, boolean console) {
        final Map<UUID, Player> players = server.getOnlinePlayers();

        if (comp == null || comp.equals(Component.empty())) return;

        if (console)
            SharedFunctions.logger.info(() -> ColorAPI.stripColor(comp));

        if (players.isEmpty()) return;

        for (final Player p : players.values()) {
            if (p.hasPermission(perm)) this.sendMessage(p, comp);
        }
    }

    public Set<String> getOnlinePlayers() {
        return server.getOnlinePlayers().values().stream()
                .map(Player::getName)
                .collect(Collectors.toUnmodifiableSet());
    }

    public void doActions(String username, String ip, String uuid,
                          String isp, String hostname, String country, String asn,
                          List<String> actions, Object reason, Object event, Object flag) {
        final PlayerLoginEvent e = (PlayerLoginEvent) event;
        for (final String punishs : actions) {
            final String[] actionParts = punishs.split(" ");
            // Set command for run to punishs
            String cmd = punishs;

            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n="
                            + username + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                }

                e.setKickMessage((String) reason);
                e.setCancelled(true);
                continue;
            } else if (cmd.equalsIgnoreCase("firewall")) {
                FirewallModule.block(ip);
                continue;
            } // Here we placehold {PLAYER}, {IP}, {HOSTNAME}, {UUID} and the rest on commands
            else if (actionParts.length > 1) {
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

            final String commandReady = cmd;
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n="
                        + username + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")");
            }

            CompPowerNukkitX.runCommand(commandReady);
        }
    }

    public Object saveCache(String ip, Object reason, Long expire, String mode) {
        final String formedR = ColorAPI.toLegacy((String) reason);
        if (expire != null || FoxPlayer.SCANNER_BLOCK_CACHE) {
            FoxPlayer.blocks.put(ip, new CacheBlock(formedR, expire, mode));
        }
        return formedR;
    }
}
