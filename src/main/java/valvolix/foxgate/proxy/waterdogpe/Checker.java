/*
 * Scans logins on WaterdogPE in two phases, holding each login through a LoginIntent until the
 * scan ends. Scanner runs getScan on FoxGateAPI.THREAD for each login that is not cancelled. An
 * unflagged result fires a FoxGateCheck that carries the login event and the intent, and
 * onPlayerCheck then runs EventRun on it. A flagged result that is not bypassing notifies staff
 * and cancels the login. Every path that finishes a login also clears the IP from the inherited
 * player_inanalyzing cache, except a detected second-phase result that does not throw, where this
 * class completes neither; on quit the limiter entry for the IP is released.
 */
package valvolix.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;

import java.util.concurrent.CompletableFuture;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;
import valvolix.foxgate.utils.SharedFunctions;

public class Checker extends FoxPlayer {

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final ProxyServer server = (ProxyServer) api.getProxy();

    /**
     * Primera fase del escaneo.
     *
     * @param event PlayerLoginEvent
     */
    public void Scanner(PlayerLoginEvent event) {
        // In passive mode nothing is scanned and no intent is created, so the login goes on
        // unchecked.
        if (PASSIVE) {
            return;
        }
        if (event.isCancelled()) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=true)");
            }
            return;
        }
        // The intent is created on the event thread, but register() is called last, after the scan
        // task has been queued.
        LoginIntent intent = new LoginIntent(Thread.currentThread());

        FoxGateAPI.THREAD.execute(() -> {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=false)");
            }
            String user = event.getPlayer().getName();
            String ip = resolver(event.getPlayer().getAddress().getAddress().getHostAddress());
            // A missing UUID becomes an empty string so the later placeholder replacement gets a
            // non-null value.
            String uuid = event.getPlayer().getUniqueId() != null ? event.getPlayer().getUniqueId().toString() : "";
            getScan(user, ip, uuid, "PlayerLoginEvent", Parser.LEGACY)
                .whenComplete((result, exception) -> {
                    // The exception is rethrown so that the future becomes exceptional and the
                    // exceptionally handler below clears the IP and completes the intent.
                    if (exception != null) {
                        SharedFunctions.logger.severe("[CHECKER] We found an error in our handler. Report this to");
                        SharedFunctions.logger.severe("[CHECKER] our discord server. Plugin doesn't works properly now.");
                        SharedFunctions.logger.severe("[CHECKER] Error: " + exception.getMessage());
                        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                            exception.printStackTrace();
                        }
                        throw new RuntimeException(exception);
                    }
                    // A clean result hands over to the second phase and returns without completing
                    // the intent or clearing the IP; onPlayerCheck does that later.
                    if (result.type() == FlagType.NOTHING) {
                        if (api.CFLog) {
                            CFLog4J.blockeds_backend.invalidate(user);
                        }
                        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                            SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")");
                        }
                        FoxGateCheck check = new FoxGateCheck(user, ip, uuid, result.isp(), result.hostname(), CheckType.JOINING, result.country(), result.asn(), event, intent);
                        server.getEventManager().callEvent(check);
                        return;
                    }
                    // A bypassing result is neither announced nor cancelled, but it still falls
                    // through to the cleanup below.
                    if (result.type() != FlagType.BYPASSING) {
                        // Both lower-case and upper-case placeholders are replaced, so either
                        // spelling works in the message.
                        Component msg = LANG_NOTIFY_BLOCKED
                                .replaceText(b -> b.matchLiteral("{player}").replacement(user))
                                .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                                .replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
                                .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                                .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
                                .replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
                        Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
                        // The kick value is cast to String because that is the type WaterdogPE
                        // takes as the cancel reason.
                        event.setCancelReason((String) result.kick());
                        event.setCancelled(true);
                    }
                    // Frees the IP from the in-analysis cache and ends the intent for the flagged
                    // and bypassing paths.
                    player_inanalyzing.invalidate(ip);
                    intent.completeIntent();
                }).exceptionally(ex -> {
                    // Also runs when the handler above threw, so a failed scan never leaves the
                    // login held.
                    player_inanalyzing.invalidate(ip);
                    intent.completeIntent();
                    return null;
                });
        });
        intent.register();
    }

    /**
     * Segunda fase de escaneo.
     *
     * @param event FoxGateCheck
     */
    public void onPlayerCheck(FoxGateCheck event) {
        FoxGateAPI.THREAD.execute(() -> {
            // A check cancelled by another listener skips EventRun, and the login is released
            // without being cancelled.
            if (event.isCancelled()) {
                player_inanalyzing.invalidate(event.getIP());
                event.getIntent().completeIntent();
                return;
            }
            String user = event.getUsername();
            String ip = event.getIP();
            String uuid = event.getUUID();
            String isp = event.getISP();
            String country = event.getCountry();
            String asn = event.getASN();
            String hostname = event.getHostname();
            PlayerLoginEvent oev = event.getEvent();
            LoginIntent intent = event.getIntent();

            try {
                // The intent is completed here only when nothing was detected; on detection this
                // method leaves the intent alone.
                Flag flag = EventRun(user, ip, uuid, isp, hostname, country, asn, oev, event, intent);
                boolean detected = flag.detected();
                event.setDetected(detected);
                event.setFlag(flag.type());
                if (!detected && intent != null) {
                    intent.completeIntent();
                }
            } catch (Throwable ig) {
                player_inanalyzing.invalidate(ip);
                SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
                SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
                SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    ig.printStackTrace();
                }
                if (intent != null) {
                    intent.completeIntent();
                }
            }
        });
    }

    /**
     * Marca como vacia la IP del jugador que sale del servidor para liberar en el
     * limitador de conexiones.
     *
     * @param event PlayerDisconnectedEvent
     */
    public void onPlayerQuit(PlayerDisconnectedEvent event) {
        // Runs on the common fork-join pool, off the event thread; ILRemove receives the same
        // resolved IP form that Scanner uses.
        CompletableFuture.runAsync(() -> {
            String ip = resolver(event.getPlayer().getAddress().getAddress().getHostAddress());
            ILRemove(ip, event.getPlayer().getName());
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(() -> "[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ")");
            }
        });
    }
}
