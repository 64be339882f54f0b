/*
 * Screens each connecting player before login completes. Scanner holds the PreLoginEvent open with
 * an intent and runs getScan on FoxGateAPI.THREAD. On an unflagged result it fires a FoxGateCheck,
 * which onPlayerCheck picks up to run EventRun and record the verdict. On any other flag the login
 * is blocked or passed and then released. The intent must be completed on every path, or the login
 * stays pending. Scanner completes it on its cancel, block, bypass and error paths, and
 * onPlayerCheck completes it when the flag is not detected or EventRun throws. onPlayerQuit lowers
 * the per-IP limiter count when a player leaves.
 */
package valvolix.foxgate.proxy.bungee;

import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.SharedFunctions;

public class Checker extends FoxPlayer implements Listener {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final ProxyServer server = (ProxyServer) api.getProxy();

    @EventHandler(priority = EventPriority.HIGH)
    public void Scanner(PreLoginEvent event) {
        // In PASSIVE mode no scan runs and no intent is registered, so the login proceeds
        // normally.
        if (PASSIVE) return;
        // Logins that an earlier listener already cancelled, or that have no connection, are not
        // scanned.
        if (!event.isCancelled() && event.getConnection() != null) {
            // Registering an intent makes the proxy hold the login until completeIntent is called,
            // which lets the scan run off the event thread.
            event.registerIntent((Plugin) api.getPlugin());
            FoxGateAPI.THREAD.execute(() -> {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=false)");
                String user = event.getConnection().getName();
                String ip = resolver(event.getConnection().getSocketAddress());
                // uuid becomes the empty string when the connection has no UUID yet, so the
                // placeholder replacement below never receives null.
                String uuid = event.getConnection().getUniqueId() != null ? event.getConnection().getUniqueId().toString() : "";
                getScan(user, ip, uuid, "PreLoginEvent", Parser.BUNGEECORD).whenComplete((result, exception) -> {
                    if (exception != null) {
                        SharedFunctions.logger.severe("[CHECKER] We found an error in our handler. Report this to");
                        SharedFunctions.logger.severe("[CHECKER] our discord server. Plugin doesn't works properly now.");
                        SharedFunctions.logger.severe("[CHECKER] Error: " + exception.getMessage());
                        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) exception.printStackTrace();
                        // Rethrowing makes the future returned by whenComplete fail, so the
                        // exceptionally handler below still clears the IP and releases the login.
                        throw new RuntimeException(exception);
                    } else {
                        // NOTHING means the scan raised no flag, so the login is passed on to
                        // FoxGateCheck listeners for the next stage.
                        if (result.type() == FlagType.NOTHING) {
                            if (api.CFLog) CFLog4J.blockeds_backend.invalidate(user);
                            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                                SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")");
                            FoxGateCheck check = new FoxGateCheck(user, ip, uuid, result.isp(), result.hostname(), CheckType.JOINING, result.country(), result.asn(), event);
                            server.getPluginManager().callEvent(check);
                            // A listener that cancels the check ends handling here; otherwise the
                            // intent stays open for onPlayerCheck.
                            if (check.isCancelled()) {
                                player_inanalyzing.invalidate(ip);
                                event.completeIntent((Plugin) api.getPlugin());
                            }
                        } else {
                            // BYPASSING lets the login through untouched; every other flag cancels
                            // it with the scan's kick component and notifies holders of the notify
                            // permission.
                            if (result.type() != FlagType.BYPASSING) {
                                // Both lower- and upper-case placeholders are replaced, e.g.
                                // {player} and {PLAYER} both become the user name.
                                Component msg = LANG_NOTIFY_BLOCKED
                                        .replaceText(b -> b.matchLiteral("{player}").replacement(user))
                                        .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                                        .replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
                                        .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                                        .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
                                        .replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
                                Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
                                event.setReason((BaseComponent) result.kick());
                                event.setCancelled(true);
                            }
                            // The block and bypass paths both clear the in-analysis entry for the
                            // IP and release the login here.
                            player_inanalyzing.invalidate(ip);
                            event.completeIntent((Plugin) api.getPlugin());
                        }
                    }
                }).exceptionally((ex) -> {
                    // Reached when getScan fails or the handler above rethrows; returning null
                    // ends the chain without passing the error on.
                    player_inanalyzing.invalidate(ip);
                    event.completeIntent((Plugin) api.getPlugin());
                    return null;
                });
            });
        } else {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=true)");
        }
    }

    /**
     * The verdict is worked out on the worker pool, so the cancel check inside the task sees
     * cancellations made by other listeners of this event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCheck(FoxGateCheck event) {
        FoxGateAPI.THREAD.execute(() -> {
            // A cancelled check returns without completing the intent, because Scanner completes
            // it when it sees the cancel after callEvent.
            if (event.isCancelled()) return;
            String user = event.getUsername();
            String ip = event.getIP();
            String uuid = event.getUUID();
            String isp = event.getISP();
            String hostname = event.getHostname();
            String country = event.getCountry();
            String asn = event.getASN();
            PreLoginEvent oev = event.getEvent();
            try {
                Flag flag = EventRun(user, ip, uuid, isp, hostname, country, asn, oev, event);
                boolean detected = flag.detected();
                event.setDetected(detected);
                event.setFlag(flag.type());
                // Only an undetected result releases the login here; a detected one leaves the
                // intent open at this point.
                if (!detected) oev.completeIntent((Plugin) api.getPlugin());
                return;
            } catch (Throwable ig) {
                // Any failure in EventRun clears the in-analysis IP and releases the login, so it
                // does not stay pending.
                player_inanalyzing.invalidate(ip);
                SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
                SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
                SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) ig.printStackTrace();
                oev.completeIntent((Plugin) api.getPlugin());
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerDisconnectEvent event) {
        // Runs on FoxGateAPI.THREAD so the limiter bookkeeping stays off the disconnect event's
        // thread.
        CompletableFuture.runAsync(() -> {
            SocketAddress addr = event.getPlayer().getSocketAddress();
            // Players without an address, or whose address resolver cannot turn into an IP, are
            // skipped.
            if (addr == null) return;
            String ip = resolver(addr);
            if (ip == null) return;
            ILRemove(ip, event.getPlayer().getName());
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                SharedFunctions.logger.info(() -> "[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ")");
        }, FoxGateAPI.THREAD);
    }

    /**
     * Converts colour-coded text to an Adventure component, round-trips it through Gson JSON into
     * Bungee components, and wraps them in one TextComponent.
     */
    public static BaseComponent form(String text) {
        Component component = ColorAPI.component(text);
        BaseComponent[] components = ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
        return new TextComponent(components);
    }
}
