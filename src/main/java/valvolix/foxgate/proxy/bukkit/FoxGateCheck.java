package valvolix.foxgate.proxy.bukkit;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;

/**
 * Custom asynchronous event for security validation dispatched within the Bukkit proxy.
 * <p>
 * Carries player metadata (IP, Username, ISP) and the scan results between the
 * asynchronous checker and the Bukkit event system. It includes tracking for intent
 * completion and cancellation states.
 */
public class FoxGateCheck extends Event implements Cancellable {

    // ====================================================================================
    // ================================= CLASS TOOLS ======================================
    // ====================================================================================

    private static final HandlerList handlers = new HandlerList();

    /**
     * Player data is fixed at construction; only the flag, cancelled and detected state change
     * afterwards.
     */
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;
    private final CheckType type;
    private final AsyncPlayerPreLoginEvent event;
    private final String country;
    private final String asn;
    private final LoginIntent intent;

    /**
     * Stays WAITING until a listener records a result through setFlag().
     */
    private FlagType flagtype = FlagType.WAITING;
    private boolean cancelled = false;
    private boolean detected = false;

    // ====================================================================================
    // ================================= LOAD COMPONENT ===================================
    // ====================================================================================

    /**
     * Constructs a new FoxGateCheck event without an associated LoginIntent.
     *
     * @param username The player's nickname.
     * @param ip       The player's resolved IP address.
     * @param uuid     The player's UUID.
     * @param isp      The player's ISP.
     * @param hostname The player's resolved hostname.
     * @param type     The type of check being performed.
     * @param country  The player's country code.
     * @param asn      The player's ASN.
     * @param event    The original AsyncPlayerPreLoginEvent.
     */
    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, AsyncPlayerPreLoginEvent event) {
        // getIntent() returns null for events built this way, so listeners must check it before
        // completing.
        this(username, ip, uuid, isp, hostname, type, country, asn, event, null);
    }

    /**
     * Constructs a full FoxGateCheck event with an optional LoginIntent.
     *
     * @param username The player's nickname.
     * @param ip       The player's resolved IP address.
     * @param uuid     The player's UUID.
     * @param isp      The player's ISP.
     * @param hostname The player's resolved hostname.
     * @param type     The type of check being performed.
     * @param country  The player's country code.
     * @param asn      The player's ASN.
     * @param event    The original AsyncPlayerPreLoginEvent.
     * @param intent   The LoginIntent for completion tracking (can be null).
     */
    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, AsyncPlayerPreLoginEvent event, LoginIntent intent) {
        // super(true) marks the event asynchronous, and Bukkit refuses to fire asynchronous events
        // from the main server thread.
        super(true);
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.hostname = hostname;
        this.event = event;
        this.country = country;
        this.asn = asn;
        this.intent = intent;
    }

    /**
     * Retrieves the player's username.
     *
     * @return The nickname associated with this check.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Retrieves the player's resolved IP address.
     *
     * @return The IP string.
     */
    public String getIP() {
        return ip;
    }

    /**
     * Retrieves the player's UUID.
     *
     * @return The UUID as a string.
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Retrieves the player's ISP.
     *
     * @return The ISP string.
     */
    public String getISP() {
        return isp;
    }

    /**
     * Retrieves the player's resolved hostname.
     *
     * @return The hostname string.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Retrieves the player's country code.
     *
     * @return The country code string.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Retrieves the player's ASN.
     *
     * @return The ASN string.
     */
    public String getASN() {
        return asn;
    }

    /**
     * Retrieves the type of check.
     *
     * @return The CheckType enum value.
     */
    public CheckType getType() {
        return type;
    }

    /**
     * Retrieves the current flag type of the check result.
     *
     * @return The FlagType enum value, or FlagType.NOTHING if null.
     */
    public FlagType getFlag() {
        // setFlag(null) is allowed; readers then see NOTHING instead of null.
        return flagtype == null ? FlagType.NOTHING : flagtype;
    }

    /**
     * Retrieves the list of detected flags for the current IP.
     *
     * @return A list of detected flag strings.
     */
    public List<String> getDetected() {
        // Looked up by IP; getIfPresent returns null when this IP has no cached entry.
        return FoxPlayer.de_hash.getIfPresent(ip);
    }

    /**
     * Retrieves the list of undetected/clean flags for the current IP.
     *
     * @return A list of undetected flag strings.
     */
    public List<String> getUndetected() {
        // Looked up by IP; this returns null when this IP has no cached entry.
        return FoxPlayer.ude_hash.getIfPresent(ip);
    }

    /**
     * Retrieves the original AsyncPlayerPreLoginEvent.
     *
     * @return The associated AsyncPlayerPreLoginEvent.
     */
    public AsyncPlayerPreLoginEvent getEvent() {
        return event;
    }

    /**
     * When the event is cancelled, the onPlayerCheck handler is skipped and Checker releases the
     * intent itself.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Checks whether a security violation was detected.
     *
     * @return True if the player was detected as malicious or restricted.
     */
    public boolean isDetected() {
        // Defaults to false until the checking listener sets it.
        return detected;
    }

    /**
     * Sets the flag type for this check result.
     *
     * @param type The FlagType to apply.
     */
    public void setFlag(FlagType type) {
        flagtype = type;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Sets whether a security violation was detected.
     *
     * @param detected True if detected.
     */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    /**
     * Retrieves the LoginIntent associated with this check.
     *
     * @return The associated LoginIntent, or null if not applicable.
     */
    public LoginIntent getIntent() {
        return intent;
    }

    @Override
    public HandlerList getHandlers() {
        // Bukkit needs this and the static getHandlerList() to return the same list, or listeners
        // registered for the event are not called.
        return handlers;
    }

    /**
     * Retrieves the static HandlerList for this event.
     *
     * @return The static HandlerList.
     */
    public static HandlerList getHandlerList() {
        // Bukkit finds this static method by reflection when registering listeners, so its name
        // and signature must stay as they are.
        return handlers;
    }
}
