/*
 * A cancellable WaterdogPE event that carries the first-phase scan data (name, IP, UUID, ISP,
 * hostname, country, ASN) together with the held PlayerLoginEvent and its LoginIntent. Listeners
 * may cancel it to skip the second phase, which then records the resulting flag and detection
 * state on the same object. The detected and undetected lists are not stored here but read live
 * from the FoxPlayer caches, keyed by this IP.
 */
package valvolix.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.event.CancellableEvent;
import dev.waterdog.waterdogpe.event.Event;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;

import java.util.List;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.LoginIntent;

public class FoxGateCheck extends Event implements CancellableEvent {

    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;
    private final CheckType type;
    private final PlayerLoginEvent event;
    private final String country;
    private final String asn;
    private final LoginIntent intent;
    /**
     * Stays WAITING until the second phase calls setFlag.
     */
    private FlagType flagtype = FlagType.WAITING;
    private boolean cancelled = false;
    private boolean detected = false;

    /**
     * Without an intent the field is null, so consumers such as onPlayerCheck must check for null
     * before completing it.
     */
    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, PlayerLoginEvent event) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.hostname = hostname;
        this.event = event;
        this.country = country;
        this.asn = asn;
        this.intent = null;
    }

    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, PlayerLoginEvent event, LoginIntent intent) {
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
        // A null flag is reported as NOTHING, so callers never get null.
        return this.flagtype == null ? FlagType.NOTHING : this.flagtype;
    }

    @SuppressWarnings("unchecked")
    public List<String> getDetected() {
        // Returns null when the cache has no entry for this IP; the unchecked cast assumes the
        // cache holds lists of strings.
        return (List<String>) FoxPlayer.de_hash.getIfPresent(this.ip);
    }

    @SuppressWarnings("unchecked")
    public List<String> getUndetected() {
        return (List<String>) FoxPlayer.ude_hash.getIfPresent(this.ip);
    }

    public PlayerLoginEvent getEvent() {
        return this.event;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDetected() {
        return this.detected;
    }

    public void setFlag(FlagType type) {
        this.flagtype = type;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public LoginIntent getIntent() {
        return this.intent;
    }

}
