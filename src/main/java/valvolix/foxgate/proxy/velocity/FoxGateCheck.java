/*
 * Carries one player's login data and screening state between Checker's two stages on Velocity.
 * The lookup fields are fixed at construction, while flag, cancellation and detection are mutable
 * so listeners of the fired event can read and change them. The second constructor also holds the
 * paused login continuation; the first leaves it null. The detected and undetected lists are not
 * stored here but are read by IP from FoxPlayer caches on each call.
 */
package valvolix.foxgate.proxy.velocity;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.connection.PreLoginEvent;

import java.util.List;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;

public class FoxGateCheck {
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;
    private final CheckType type;
    private final PreLoginEvent event;
    private final String country;
    private final String asn;
    private final Continuation intent;

    /**
     * Starts as WAITING until a handler calls setFlag; getFlag reports a null flag as NOTHING.
     */
    private FlagType flagtype = FlagType.WAITING;
    private boolean cancelled = false;
    private boolean detected = false;

    public FoxGateCheck(final String username, final String ip, final String uuid, final String isp,
                        final String hostname, final CheckType type, final String country,
                        final String asn, final PreLoginEvent event) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.isp = isp;
        this.hostname = hostname;
        this.type = type;
        this.event = event;
        this.country = country;
        this.asn = asn;
        this.intent = null;
    }

    public FoxGateCheck(final String username, final String ip, final String uuid, final String isp,
                        final String hostname, final CheckType type, final String country,
                        final String asn, final PreLoginEvent event, final Continuation intent) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.isp = isp;
        this.hostname = hostname;
        this.type = type;
        this.event = event;
        this.country = country;
        this.asn = asn;
        this.intent = intent;
    }

    public String getUsername() {
        return this.username;
    }

    public String getIP() {
        return this.ip;
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getISP() {
        return this.isp;
    }

    public String getHostname() {
        return this.hostname;
    }

    public String getCountry() {
        return this.country;
    }

    public String getASN() {
        return this.asn;
    }

    public CheckType getType() {
        return this.type;
    }

    public FlagType getFlag() {
        return flagtype == null ? FlagType.NOTHING : flagtype;
    }

    /**
     * Returns null when the cache has no entry for this IP; the cast is unchecked, so the cached
     * values must be lists of strings.
     */
    @SuppressWarnings("unchecked")
    public List<String> getDetected() {
        return (List<String>) FoxPlayer.de_hash.getIfPresent(ip);
    }

    @SuppressWarnings("unchecked")
    public List<String> getUndetected() {
        return (List<String>) FoxPlayer.ude_hash.getIfPresent(ip);
    }

    public PreLoginEvent getEvent() {
        return this.event;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDetected() {
        return this.detected;
    }

    public void setFlag(final FlagType type) {
        this.flagtype = type;
    }

    /**
     * When set before onPlayerCheck runs, that handler skips EventRun, unmarks the IP and resumes
     * the login.
     */
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetected(final boolean detected) {
        this.detected = detected;
    }

    public Continuation getIntent() {
        return this.intent;
    }
}
