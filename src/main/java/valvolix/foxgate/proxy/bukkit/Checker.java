/*
 * Gates Bukkit logins on a security scan. Scanner runs last among pre-login handlers and skips
 * logins that are already refused. It creates a LoginIntent for the login thread and hands the
 * scan to FoxGateAPI.THREAD. A clean result is wrapped in an async FoxGateCheck event, and
 * onPlayerCheck then runs EventRun on it. A flagged result kicks the player and notifies staff.
 * Each path shown releases the player_inanalyzing entry for the IP and completes the intent,
 * except when a FoxGateCheck is fired and not cancelled; in that case onPlayerCheck completes the
 * intent only for an undetected result or an error. On quit, the player's IP entry is released
 * through ILRemove.
 */
package valvolix.foxgate.proxy.bukkit;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * Implementation of the player verification system within the Bukkit proxy.
 * <p>
 * Intercepts the login flow to perform security scans, handles asynchronous execution
 * and dispatches the FoxGateCheck event for clean players.
 */
@SuppressWarnings("deprecation")
public class Checker extends FoxPlayer implements Listener {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * Cast once when the listener is built, so FoxGateAPI must already hold a Bukkit Server;
     * anything else throws ClassCastException here.
     */
    private final Server server = (Server) api.getProxy();

    // ====================================================================================
    // ================================= EVENT FUNCTIONS ==================================
    // ====================================================================================

    /**
     * Monitors the pre-login process to apply security checks.
     * <p>
     * The login thread is held by a LoginIntent until the scan completes.
     *
     * @param event The AsyncPlayerPreLoginEvent containing connection details.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void Scanner(AsyncPlayerPreLoginEvent event) {
        // PASSIVE is inherited from FoxPlayer; when it is set, no scan runs and no intent is
        // created.
        if (PASSIVE) return;

        // At MONITOR priority every other handler has already run, so a login that another plugin
        // refused is left untouched.
        if (!event.getLoginResult().equals(AsyncPlayerPreLoginEvent.Result.ALLOWED)) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=true)");
            return;
        }

        // Captures the thread delivering the event, which is the one the intent holds.
        LoginIntent intent = new LoginIntent(Thread.currentThread());

        // The scan runs on the shared executor, so this thread is free to reach intent.register()
        // below.
        FoxGateAPI.THREAD.execute(() -> {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
                SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=false)");

            String user = event.getName();
            String ip = resolver(event.getAddress());
            // A missing UUID becomes an empty string, so the placeholders and the FoxGateCheck
            // never receive null.
            String uuid = event.getUniqueId() != null ? event.getUniqueId().toString() : "";
            getScan(user, ip, uuid, "AsyncPreLoginEvent", Parser.LEGACY)
                    .whenComplete((result, exception) -> {
                        if (exception != null) {
                            SharedFunctions.logger.severe("[CHECKER] We found an error in our handler. Report this to");
                            SharedFunctions.logger.severe("[CHECKER] our discord server. Plugin doesn't works properly now.");
                            SharedFunctions.logger.severe("[CHECKER] Error: " + exception.getMessage());

                            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) exception.printStackTrace();
                            // Rethrowing makes the stage returned by whenComplete exceptional, so
                            // the exceptionally handler below still releases the IP and the
                            // intent.
                            throw new RuntimeException(exception);
                        }

                        if (result.type() == FlagType.NOTHING) {
                            // A clean user is dropped from the CFLog4J blocked cache when that
                            // feature is on.
                            if (api.CFLog) CFLog4J.blockeds_backend.invalidate(user);
                            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                                SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")");
                            }

                            FoxGateCheck check = new FoxGateCheck(
                                    user, ip, uuid, result.isp(), result.hostname(),
                                    CheckType.JOINING, result.country(), result.asn(), event, intent
                            );
                            // The event was built as asynchronous (super(true)), which is what
                            // lets Bukkit dispatch it from this executor thread; callEvent returns
                            // only after every listener has run.
                            server.getPluginManager().callEvent(check);
                            // A cancelled check never reaches onPlayerCheck (ignoreCancelled =
                            // true), so this path must release the IP and the intent itself.
                            if (check.isCancelled()) {
                                player_inanalyzing.invalidate(ip);
                                intent.completeIntent();
                            }
                            // An uncancelled check leaves the intent open for onPlayerCheck to
                            // complete.
                            return;
                        }

                        // BYPASSING skips the notice and the kick but still reaches the cleanup
                        // below.
                        if (result.type() != FlagType.BYPASSING) {
                            // Both lower- and upper-case forms of each placeholder are replaced,
                            // so either form works in the language text.
                            Component msg = FoxPlayer.LANG_NOTIFY_BLOCKED
                                    .replaceText(b -> b.matchLiteral("{player}").replacement(user))
                                    .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                                    .replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
                                    .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                                    .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
                                    .replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
                            Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);

                            event.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
                            // The cast requires result.kick() to hold a String on this platform.
                            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, (String) result.kick());
                        }
                        player_inanalyzing.invalidate(ip);
                        intent.completeIntent();
                    }).exceptionally(ex -> {
                        // Reached when the scan or the handler above fails, so the login thread is
                        // never left waiting.
                        player_inanalyzing.invalidate(ip);
                        intent.completeIntent();
                        return null;
                    });
        });
        // Registration happens only after the scan task has been queued.
        intent.register();
    }

    /**
     * Listens for the FoxGateCheck event to execute final security logic.
     * <p>
     * Runs the configured checks and completes the LoginIntent when the player
     * is not detected or an error occurs.
     *
     * @param event The custom FoxGateCheck event.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onPlayerCheck(FoxGateCheck event) {
        // The checks run on the shared executor, so the Bukkit dispatch thread in Scanner returns
        // right away.
        FoxGateAPI.THREAD.execute(() -> {
            // Checked again because a later listener may cancel the event before this task starts;
            // Scanner's own check after callEvent handles that case.
            if (event.isCancelled()) return;

            String user = event.getUsername();
            String ip = event.getIP();
            String uuid = event.getUUID();
            String isp = event.getISP();
            String hostname = event.getHostname();
            String country = event.getCountry();
            String asn = event.getASN();
            AsyncPlayerPreLoginEvent oev = event.getEvent();
            LoginIntent intent = event.getIntent();

            try {
                // EventRun, inherited from FoxPlayer, receives the original pre-login event and
                // the intent and returns the Flag.
                Flag flag = EventRun(user, ip, uuid, isp, hostname, country, asn, oev, event, intent);
                boolean detected = flag.detected();
                // The outcome is written back onto the event, where isDetected and getFlag expose
                // it.
                event.setDetected(detected);
                event.setFlag(flag.type());

                // A detected result does not complete the intent here.
                if (!detected && intent != null) intent.completeIntent();
            } catch (Throwable ig) {
                // On any error the IP entry and the intent are both released, so the login cannot
                // stay held.
                player_inanalyzing.invalidate(ip);

                SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
                SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
                SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());

                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) ig.printStackTrace();
                // The intent is null when the event came from the constructor without one.
                if (intent != null) intent.completeIntent();
            }
        });
    }

    /**
     * Releases the player's IP entry when they leave.
     *
     * @param event The PlayerQuitEvent fired on disconnection.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs on the shared executor instead of the server thread that fires the quit event.
        CompletableFuture.runAsync(() -> {
            InetSocketAddress addr = event.getPlayer().getAddress();
            if (addr == null) return;
            String ip = resolver(addr);
            // Skips the player when no address or resolved IP is available, so ILRemove only
            // receives a usable IP together with the player's name.
            if (ip == null) return;
            ILRemove(ip, event.getPlayer().getName());
        }, FoxGateAPI.THREAD);
    }
}
