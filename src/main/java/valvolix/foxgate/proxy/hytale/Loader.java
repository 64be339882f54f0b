/*
 * Sets up the plugin on the Hytale server and provides the server-specific helpers that shared
 * code calls through Object parameters: messaging, permissions, address lookup and configured
 * actions. load must run first because it registers Checker's three handlers, the foxgate command
 * and, optionally, metrics; shutdown stops metrics again. Values passed in as Object are cast here
 * to Hytale types such as CommandSender, PlayerSetupConnectEvent and Message, so callers must pass
 * those types. The verbose list is mutable state held on the single enum instance.
 */
package valvolix.foxgate.proxy.hytale;

import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.protocol.io.ChannelConnection;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import io.netty.handler.codec.quic.QuicStreamChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.io.github.insideranh.talemessage.TaleMessage;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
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
  private static final JavaPlugin plugin = (JavaPlugin) api.getPlugin();
  /**
   * Senders who turned on verbose output; the list is unsynchronized and membership uses equals.
   */
  private List<CommandSender> verboseL = new ArrayList<>();
  private FilesManager file = SharedFunctions.file;
  private Metrics metrics = null;

  /**
   * A single Checker instance handles all three events; priorities place the connect screen at
   * EARLY, the follow-up check at NORMAL and the disconnect cleanup at FIRST.
   */
  public void load() {
    Checker checker = new Checker();
    plugin.getEventRegistry().register(EventPriority.EARLY, PlayerSetupConnectEvent.class, checker::onPreSetupConnect);
    plugin.getEventRegistry().register(EventPriority.NORMAL, FoxGateCheck.class, checker::onPlayerCheck);
    plugin.getEventRegistry().register(EventPriority.FIRST, PlayerDisconnectEvent.class, checker::onPlayerQuit);
    plugin.getCommandRegistry().registerCommand(new CommandManager());

    try {
      // Metrics start only when enabled in config; any failure here is swallowed and leaves
      // metrics null, which shutdown checks for.
      if (file.getConfig().getConfiguration().getMetrics()) { this.metrics = new Metrics(plugin, 28871); }
      else { SharedFunctions.logger.info("Metrics disabled in config, ignoring it..."); }
    } catch (Throwable ignored) {}
  }

  public void shutdown() {
    try {
      if (this.metrics != null) { metrics.shutdown(); }
    } catch (Throwable ignored) {}
  }

  public boolean getVerbose(Object sender) {
    return verboseL.contains(sender);
  }

  public void toggleVerbose(Object sender) {
    final CommandSender commandSender = (CommandSender) sender;
    // remove returns false when the sender was absent, so one call adds and the next removes, e.g.
    // off, then on, then off again.
    if (!verboseL.remove(commandSender)) { verboseL.add(commandSender); }
  }

  public void verboseNotify(String message) {
    if (verboseL.isEmpty()) { return; }

    // The component is built once and then sent to every verbose sender.
    final Component component = ColorAPI.component(message);
    for (CommandSender sender : verboseL) { sendMessage(sender, component); }
  }

  public void sendMessage(Object user, Component component) {
    sendMessage(user, component, false);
  }

  public void sendMessage(Object user, Component component, boolean ignoreEmpty) {
    // Null or empty components are skipped unless ignoreEmpty is true.
    if (component == null || component.equals(Component.empty())) {
      if (!ignoreEmpty) { return; }
    }

    // Serialized with ampersand colour codes; the console receives that text raw, while other
    // senders get it parsed by TaleMessage.
    String format = LegacyComponentSerializer.legacyAmpersand().serialize(component);

    if (user instanceof ConsoleSender) {
      Message msg = TaleMessage.raw(format);
      ((ConsoleSender) user).sendMessage(msg);
      return;
    }

    Message msg = TaleMessage.parse(format);
    ((CommandSender) user).sendMessage(msg);
  }

  public boolean hasPermission(Object user, String permission) {
    // Console always passes; a UUID is checked through the permissions module, a sender through
    // its own check, and any other type fails.
    if (user instanceof ConsoleSender) { return true; }

    if (user instanceof UUID) { return PermissionsModule.get().hasPermission((UUID) user, permission); }
    if (user instanceof CommandSender) { return ((CommandSender) user).hasPermission(permission); }

    return false;
  }

  public static String getPlayerIp(ChannelConnection channel) {
    // For a QUIC stream the address is read from the parent channel, which holds the remote peer;
    // a non-inet address gives null.
    SocketAddress address = channel instanceof QuicStreamChannel quic ? quic.parent().remoteSocketAddress() : channel.remoteAddress();
    return address instanceof InetSocketAddress ip ? ip.getAddress().getHostAddress() : null;
  }

  public String getAddress(String name) {
    try {
      // Returns the IP cached for the name, or null when none is cached or the lookup throws.
      final String cachePlayer = api.getCache().getIP(name);
      if (cachePlayer == null) { return null; }
      return cachePlayer;
    } catch (Throwable ignored) {}

    return null;
  }

  public void sendAllOnline(Component component, String perm, boolean sendConsole) {
    final Collection<PlayerRef> players = Universe.get().getPlayers();

    // The player list is fetched before this check; the console copy is logged with colours
    // stripped even when nobody is online.
    if (component == null || component.equals(Component.empty())) { return; }
    if (sendConsole) { SharedFunctions.logger.info(() -> ColorAPI.stripColor(component)); }
    if (players.isEmpty()) { return; }

    for (PlayerRef player : players) {
      // Each player is checked by UUID against the given permission, so only permitted players see
      // the notice.
      if (!PermissionsModule.get().hasPermission(player.getUuid(), perm)) { continue; }
      sendMessage(player, component);
    }
  }

  public Set<String> getOnlinePlayers() {
    // Usernames go into an unmodifiable set, so a repeated name appears once.
    return Universe.get().getPlayers().stream().map(PlayerRef::getUsername).collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Runs each configured action in list order for a flagged join; eventType is cast to
   * PlayerSetupConnectEvent before the loop, and a kick casts kickReason to Message.
   */
  public void doActions(String user, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> actions, Object kickReason, Object eventType, Object check) {
    final PlayerSetupConnectEvent event = (PlayerSetupConnectEvent) eventType;

    for (String action : actions) {
      final String[] actionParts = action.split(" ");
      String cmd = action;

      // "kick" and "firewall" match only as the whole action, in any letter case; kick cancels the
      // join with the given reason and firewall hands the IP to the firewall module.
      if (cmd.equalsIgnoreCase("kick")) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)"); }
        event.setReason((Message) kickReason);
        event.setCancelled(true);
        continue;
      }

      if (cmd.equalsIgnoreCase("firewall")) {
        FirewallModule.block(ip);
        continue;
      }

      // Placeholders are filled only in actions with more than one word, e.g. "ban {PLAYER}"
      // becomes "ban Player1", while a single-word action runs unchanged; the GEO_ variants take
      // the same country and ASN values.
      if (actionParts.length > 1) { cmd = cmd.replace("{PLAYER}", user).replace("{IP}", ip).replace("{UUID}", uuid).replace("{ISP}", isp).replace("{HOSTNAME}", hostname).replace("{COUNTRY}", country).replace("{ASN}", asn).replace("{GEO_COUNTRY}", country).replace("{GEO_ASN}", asn); }

      final String commandReady = cmd;
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + commandReady + ")"); }
      // Any other action runs as a server command from the console sender.
      com.hypixel.hytale.server.core.command.system.CommandManager.get().handleCommand(ConsoleSender.INSTANCE, commandReady);
    }
  }

  /**
   * Builds a cached block the same way Checker does: the reason text is reduced to plain text and
   * parsed into a Message, stored when an expiration is given or the block cache is enabled, and
   * returned in either case.
   */
  public Object saveCache(String ip, Object reason, Long expiration, String status) {
    final Message formed = TaleMessage.parse(PlainTextComponentSerializer.plainText().serialize(ColorAPI.component((String) reason)));
    if (expiration != null || FoxPlayer.SCANNER_BLOCK_CACHE) { FoxPlayer.blocks.put(ip, new CacheBlock(formed, expiration, status)); }
    return formed;
  }

}
