/*
 * Carries one scanned login through the FoxGateCheck event. Checker builds it with the scan's ISP,
 * hostname, country and ASN plus the pending PreLoginEvent. Listeners may cancel it, and
 * onPlayerCheck later writes back the flag and the detected state.
 */
package valvolix.foxgate.proxy.bungee;

import java.util.List;

import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;

public class FoxGateCheck extends Event implements Cancellable {
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;
    private final CheckType type;
    /**
     * The held PreLoginEvent, whose registered intent has to be completed by whichever handler
     * ends the check.
     */
    private final PreLoginEvent event;
    private final String country;
    private final String asn;
    /**
     * Starts as WAITING until onPlayerCheck stores the flag returned by EventRun.
     */
    private FlagType flagtype;
    private boolean cancelled;
    private boolean detected;

    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, PreLoginEvent event) {
        this.flagtype = FlagType.WAITING;
        this.cancelled = false;
        this.detected = false;
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.hostname = hostname;
        this.event = event;
        this.country = country;
        this.asn = asn;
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
        // A null flag reads as NOTHING, so this getter never returns null.
        return this.flagtype == null ? FlagType.NOTHING : this.flagtype;
    }

    /**
     * Looks up this check's IP in FoxPlayer's shared de_hash cache; getIfPresent yields null when
     * the IP has no entry.
     */
    public List<String> getDetected() {
        return (List<String>) FoxPlayer.de_hash.getIfPresent(this.ip);
    }

    /**
     * Same lookup against the ude_hash cache, also null when the IP is absent.
     */
    public List<String> getUndetected() {
        return (List<String>) FoxPlayer.ude_hash.getIfPresent(this.ip);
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

    public void setFlag(FlagType type) {
        this.flagtype = type;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }
}
