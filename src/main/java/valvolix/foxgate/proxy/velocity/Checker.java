/*
 * Screens Velocity logins in two asynchronous stages joined by the event continuation, which keeps
 * the login paused until resume is called. onLoginEvent scans the connecting IP; a clean result is
 * wrapped in a FoxGateCheck event that carries the paused continuation and is fired, while a
 * blocked result notifies online permission holders and denies the login. onPlayerCheck then runs
 * EventRun on that FoxGateCheck and records the flag and detection on it. onPlayerQuit releases
 * the departing IP from the limiter.
 */
package valvolix.foxgate.proxy.velocity;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.SharedFunctions;

public class Checker extends FoxPlayer {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final ProxyServer server = (ProxyServer) api.getProxy();

    /**
     * PostOrder.LAST lets other listeners decide first; the handler resumes at once in passive
     * mode or when the login is already denied.
     */
    @Subscribe(priority = 0, async = true, order = PostOrder.LAST)
    public EventTask onLoginEvent(final PreLoginEvent e)
            throws Exception {
        return EventTask.withContinuation(continuation -> {
            if (PASSIVE) { continuation.resume(); return; }

            if (!e.getResult().isAllowed()) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=true)");
                }

                continuation.resume();
                return;
            }
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=false)");
            }

            final String username = e.getUsername();
            final String ip = resolver(e.getConnection().getRemoteAddress().getAddress().getHostAddress());
            // An absent UUID becomes an empty string, so uuid is never null in the messages and
            // the check built below.
            final String uuid = e.getUniqueId() == null ? "" : e.getUniqueId().toString();

            // Mark ip as analyzing
            getScan(username, ip, uuid, "PlayerLoginEvent", Parser.VELOCITY).whenComplete((result, throwable) -> {
                if (throwable != null) {
                    SharedFunctions.logger.severe("[CHECKER] We found an error in our handler. Report this to");
                    SharedFunctions.logger.severe("[CHECKER] our discord server. Plugin doesn't works properly now.");

                    SharedFunctions.logger.severe("[CHECKER] Error: " + throwable.getMessage());
                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        throwable.printStackTrace();
                    }
                    // Rethrowing makes the future returned by whenComplete fail, so the
                    // exceptionally handler below still unmarks the IP and resumes the login.
                    throw new RuntimeException(throwable);
                }

                if (result.type() == FlagType.NOTHING) {
                    // CFLog4J
                    if (api.CFLog)
                        CFLog4J.blockeds_backend.invalidate(username);

                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck (n=" + username + ") (i=" + ip
                                + ") (u=" + uuid + ")");
                    }

                    // The continuation is handed to FoxGateCheck instead of being resumed here;
                    // onPlayerCheck decides when to resume it.
                    final FoxGateCheck check = new FoxGateCheck(
                            username, ip, uuid,
                            result.isp(), result.hostname(),
                            CheckType.JOINING, result.country(),
                            result.asn(), e, continuation);

                    server.getEventManager().fire(check);
                    // return skips the unmark and resume at the end of this callback, leaving the
                    // continuation to the fired check's handling.
                    return;
                } else if (result.type() == FlagType.BYPASSING) {
                    // Bypassing players are let through without notification.
                } else {
                    // Placeholders are replaced in lower and upper case; for user Steve, "{player}
                    // was blocked" becomes "Steve was blocked".
                    final Component msg = LANG_NOTIFY_BLOCKED
                            .replaceText(b -> b.matchLiteral("{player}").replacement(username))
                            .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(username))
                            .replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
                            .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                            .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
                            .replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));

                    Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);

                    // The kick value is cast to the non-relocated Adventure Component that
                    // Velocity's denied() accepts, unlike the relocated Component used for the
                    // notice.
                    e.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                            (net.kyori.adventure.text.Component) result.kick()));
                }

                // Unmark
                player_inanalyzing.invalidate(ip);
                // Every path that reaches here resumes the login; without this call the connection
                // would stay paused.
                continuation.resume();
            }).exceptionally(th -> {
                player_inanalyzing.invalidate(ip);
                continuation.resume();
                return null;
            });
        });
    }

    /**
     * A cancelled check unmarks the IP and resumes. Otherwise EventRun decides, the flag and
     * detection are stored on the event, and the login resumes here only when nothing was
     * detected. Any error also unmarks the IP and resumes.
     */
    @Subscribe(priority = 10, async = true)
    public EventTask onPlayerCheck(final FoxGateCheck e) {
        return EventTask.async(() -> {
            if (e.isCancelled()) {
                player_inanalyzing.invalidate(e.getIP());
                e.getIntent().resume();
                return;
            }

            final String username = e.getUsername();
            final String ip = e.getIP();
            final String uuid = e.getUUID();
            final String isp = e.getISP();
            final String country = e.getCountry();
            final String asn = e.getASN();
            final String hostname = e.getHostname();
            final PreLoginEvent oev = e.getEvent();

            try {
                final Flag flag = EventRun(username, ip, uuid, isp, hostname, country, asn, oev, e);

                final boolean detected = flag.detected();

                e.setDetected(detected);
                e.setFlag(flag.type());

                if (!detected) e.getIntent().resume();
            } catch (Throwable ex) {
                player_inanalyzing.invalidate(ip);

                SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
                SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");

                SharedFunctions.logger.severe("[CHECKER] Error: " + ex.getMessage());
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    ex.printStackTrace();
                }

                // Ensures that the connection goes on even if our listener went wrong.
                e.getIntent().resume();
            }
        });
    }

    @Subscribe(priority = 10, async = true, order = PostOrder.LAST)
    public EventTask onPlayerQuit(final DisconnectEvent e) {
        return EventTask.async(() -> {
            // The address passes through resolver, the same normalization used in onLoginEvent.
            final String ip = resolver(e.getPlayer().getRemoteAddress().getAddress().getHostAddress());

            // Free ip from limiter
            ILRemove(ip, e.getPlayer().getUsername());

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(() -> "[DEBUG] (Leave) Limiter feature mark IP and decrease count (i="
                        + ip + ")");
            }
        });
    }
}
