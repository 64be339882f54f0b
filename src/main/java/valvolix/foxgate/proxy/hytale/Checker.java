/*
 * Screens joining players on a Hytale server before their connection completes, using shared state
 * inherited from FoxPlayer such as the IP block cache and the in-progress marker map.
 * onPreSetupConnect resolves the connecting IP. It refuses the join at once from a cached block,
 * refuses a second concurrent join from an IP still being checked, lets bypassed players through,
 * and otherwise asks getBlock for a verdict with a five-second wait. When no block results, it
 * dispatches a FoxGateCheck event carrying the lookup data and the original connect event, and
 * onPlayerCheck handles that event by running EventRun and recording its flag. onPlayerQuit calls
 * ILRemove for the leaving player's IP off the event thread.
 */
package valvolix.foxgate.proxy.hytale;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.libs.io.github.insideranh.talemessage.TaleMessage;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.ISPFilter;
import valvolix.foxgate.utils.SharedFunctions;

public class Checker extends FoxPlayer {

  /**
   * Cached singleton reference used for ISP lookups, the database and the CFLog switch.
   */
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  /**
   * Runs at EARLY priority (see Loader.load); every path that refuses the join sets a reason and
   * cancels the event, which is how the server is told to drop the connection.
   */
  public void onPreSetupConnect(PlayerSetupConnectEvent event) {
    if (PASSIVE) { return; }
    // A connection already cancelled by another listener, or one with no packet handler to read
    // the address from, is left alone.
    if (event.isCancelled() || event.getPacketHandler() == null) {
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info("[DEBUG] Received PlayerSetupConnectEvent (c=true)"); }
      return;
    }

    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info("[DEBUG] Received PlayerSetupConnectEvent (c=false)"); }

    String user = event.getUsername();
    // The address comes from the network channel, not from anything the client sends; getPlayerIp
    // yields null for a non-inet address.
    String ip = resolver(Loader.getPlayerIp(event.getPacketHandler().getChannel()));
    String uuid = event.getUuid().toString();

    try {
      // Check the block cache to get the reason instantly
      CacheBlock cache = blocks.getIfPresent(ip);
      // An entry with null expiration never expires; otherwise it stays valid until the current
      // time reaches the stored millisecond timestamp, e.g. expiration 1000 at time 999 still
      // blocks, at 1000 it is stale.
      if (SCANNER_BLOCK_CACHE && cache != null) {
        Long expiration = cache.getExpiration();
        boolean expired = expiration != null && System.currentTimeMillis() >= expiration;
        if (!expired) {
          // Both lower- and upper-case spellings of each placeholder are replaced, so a template
          // written either way is filled in.
          Component msg = LANG_NOTIFY_BLOCKED.replaceText(b -> b.matchLiteral("{player}").replacement(user)).replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                  .replaceText(b -> b.matchLiteral("{IP}").replacement(ip)).replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                  .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid)).replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
          Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
          ILRemove(ip, user);
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerSetupConnectEvent (n=" + user + ") (i=" + ip + ") (u=" + uuid + "): User blocked (by cache)."); }
          // Entries cached by this class or by Loader.saveCache hold a Message, so the cast holds
          // for them.
          event.setReason((Message) cache.getReason());
          event.setCancelled(true);
          return;
        } else {
          // A stale entry is dropped and the join falls through to a full check.
          blocks.invalidate(ip);
        }
      }

      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Get PlayerSetupConnectEvent (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")"); }

      // This user is being scanning, invalidate this event to not conflict between many scans.
      if (player_inanalyzing.asMap().putIfAbsent(ip, true) != null) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerSetupConnectEvent (n=" + user + ") (i=" + ip + ") (u=" + uuid + "): User being scanning.");
        }

        // Only {PLAYER}, {ip} and {uuid} are replaced here; the result is serialized with
        // section-sign codes and then reduced to plain text by toTale.
        event.setReason(toTale(LegacyComponentSerializer.legacySection().serialize(LANG_KICK_CHECKING
                .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid)))));
        event.setCancelled(true);
        return;
      } else {
        // With the ISP filter off, both values are the literal "N/A", which later fills the {ISP}
        // and {HOSTNAME} placeholders.
        String isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
        String hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
        String country = "N/A";
        String asn = "N/A";

        try {
          if (api.getDatabase() != null) {
            // Stats are written on the plugin's executor so the connect event is not held up by
            // database I/O.
            CompletableFuture.runAsync(() -> {
              // The playtime setting skips setFirst when its value is DISABLE in any letter case.
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, "N/A", "N/A", isp);
            }, FoxGateAPI.THREAD);
          }
        } catch (Exception ig) {
          SharedFunctions.logger.severe("Failed to save data in database when checking.");
          SharedFunctions.logger.severe("Error: " + ig.getMessage());
        }

        // A bypassed player is let through without cancelling; the in-progress marker is removed
        // so the next join from this IP is not treated as still being scanned.
        if (isAllowed(user, ip, uuid, isp, hostname, "N/A", "N/A", true)) {
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerSetupConnectEvent (n=" + user + ") (i=" + ip + ") (u=" + uuid + "): User bypassing."); }
          if (api.CFLog) {
            CFLog4J.blockeds_backend.invalidate(user);
            CFLog4J.blockeds.invalidate(ip);
          }
          player_inanalyzing.invalidate(ip);
          return;
        }

        BlockerType blocker = null;
        try {
          // Waits at most five seconds; a timeout, interruption or failed future is swallowed and
          // leaves blocker null, which is handled like no block and moves on to the event
          // dispatch.
          blocker = getBlock(ip, user).get(5, TimeUnit.SECONDS);
        } catch (Throwable e) {}

        // A reason of "na" in any letter case means the lookup found nothing to block.
        if (blocker != null && blocker.reason() != null && !blocker.reason().equalsIgnoreCase("na")) {
          String status = blocker.reason();
          String type = blocker.type();

          Component msg = LANG_NOTIFY_BLOCKED.replaceText(b -> b.matchLiteral("{player}").replacement(user)).replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                  .replaceText(b -> b.matchLiteral("{IP}").replacement(ip)).replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                  .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid)).replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
          Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
          ILRemove(ip, user);

          // Country and ASN placeholders always become "N/A" on this path, since no geo data is
          // gathered here.
          String statusText = status.replace("{player}", user)
                  .replace("{PLAYER}", user)
                  .replace("{IP}", ip)
                  .replace("{UUID}", uuid)
                  .replace("{ISP}", isp)
                  .replace("{HOSTNAME}", hostname)
                  .replace("{COUNTRY}", "N/A")
                  .replace("{ASN}", "N/A")
                  .replace("{GEO_COUNTRY}", "N/A")
                  .replace("{GEO_ASN}", "N/A");
          Message formed = toTale(statusText);

          // The cache entry is filled in asynchronously with the expiration read from the
          // database, so a join arriving before that task finishes still goes through the full
          // check.
          if (SCANNER_BLOCK_CACHE) {
            CompletableFuture.runAsync(() -> {
              try {
                Long expirationTime = api.getDatabase().getExpiration(ip);
                blocks.put(ip, new CacheBlock(formed, expirationTime, type));
              } catch (Throwable ignored) {}
            }, FoxGateAPI.THREAD);
          }

          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerSetupConnectEvent (n=" + user + ") (i=" + ip + ") (u=" + uuid + "): User blocked."); }
          event.setReason(formed);
          event.setCancelled(true);
          return;
        }

        // We calling our check handler to call some actions API-Handler
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")"); }
        // The original connect event travels inside the check so later handlers (onPlayerCheck,
        // Loader.doActions) can still cancel the join.
        final FoxGateCheck check = new FoxGateCheck(user, ip, uuid, isp, hostname, CheckType.JOINING, "N/A", "N/A", event);
        HytaleServer.get().getEventBus().dispatchFor(FoxGateCheck.class).dispatch(check);
      }
    } catch (Throwable ig) {
      // On any unexpected error the in-progress marker is cleared so this IP is not left refused
      // as being scanned.
      player_inanalyzing.invalidate(ip);
      SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
      SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
      SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { ig.printStackTrace(); }
    }
  }

  /**
   * Runs at NORMAL priority for each dispatched FoxGateCheck that no earlier listener cancelled;
   * EventRun decides the outcome and its result is copied onto the event so later listeners can
   * read isDetected and getFlag.
   */
  public void onPlayerCheck(FoxGateCheck event) {
    if (event.isCancelled()) { return; }

    String user = event.getUsername();
    String ip = event.getIP();
    String uuid = event.getUUID();
    String isp = event.getISP();
    String hostname = event.getHostname();
    String country = event.getCountry();
    String asn = event.getASN();
    PlayerSetupConnectEvent oev = event.getEvent();

    try {
      Flag flag = EventRun(user, ip, uuid, isp, hostname, country, asn, oev, event);
      boolean detected = flag.detected();
      event.setDetected(detected);
      event.setFlag(flag.type());
    } catch (Throwable ig) {
      // Same cleanup as the connect handler, so the IP is not left stuck behind the scanning
      // guard.
      player_inanalyzing.invalidate(ip);
      SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
      SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
      SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { ig.printStackTrace(); }
    }
  }

  public void onPlayerQuit(PlayerDisconnectEvent event) {
    // Runs on the plugin executor so the disconnect event is not delayed; the address is read from
    // the leaving player's channel the same way as on join.
    CompletableFuture.runAsync(() -> {
      String ip = resolver(Loader.getPlayerIp(event.getPlayerRef().getPacketHandler().getChannel()));
      if (ip == null) { return; }
      ILRemove(ip, event.getPlayerRef().getUsername());
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) { SharedFunctions.logger.info(() -> "[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ")"); }
    }, FoxGateAPI.THREAD);
  }

  /**
   * ColorAPI builds a component from the configured text, plain-text serialization drops all
   * colours and styles, and TaleMessage parses only the remaining text content.
   */
  private Message toTale(String text) {
    Component component = ColorAPI.component(text);
    text = PlainTextComponentSerializer.plainText().serialize(component);
    return TaleMessage.parse(text);
  }

}
