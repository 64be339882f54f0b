/*
 * Cancellable event that carries one join's lookup data from Checker to listeners on the server
 * event bus, together with the PlayerSetupConnectEvent that can still be cancelled to refuse the
 * join. Fields set in the constructor never change. The flag and detected values start as WAITING
 * and false, and Checker.onPlayerCheck fills them in after EventRun runs.
 */
package valvolix.foxgate.proxy.hytale;

import com.hypixel.hytale.event.ICancellable;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;

import java.util.List;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;

public class FoxGateCheck implements IEvent<Void>, ICancellable {

  private final String username;
  private final String ip;
  private final String uuid;
  private final String isp;
  private final String hostname;
  private final CheckType type;
  private final PlayerSetupConnectEvent event;
  private final String country;
  private final String asn;
  /**
   * Starts as WAITING so a listener reading the flag before onPlayerCheck has run can tell there
   * is no result yet.
   */
  private FlagType flagtype = FlagType.WAITING;
  private boolean cancelled = false;
  private boolean detected = false;

  public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, PlayerSetupConnectEvent event) {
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

  /**
   * A flag set to null is reported as NOTHING, so callers never receive null from here.
   */
  public FlagType getFlag() {
    return this.flagtype == null ? FlagType.NOTHING : this.flagtype;
  }

  /**
   * Unlike isDetected, this reads the list kept in FoxPlayer.de_hash under this IP at call time
   * rather than a value stored on the event.
   */
  public List<String> getDetected() {
    return FoxPlayer.de_hash.getIfPresent(this.ip);
  }

  public List<String> getUndetected() {
    return FoxPlayer.ude_hash.getIfPresent(this.ip);
  }

  public PlayerSetupConnectEvent getEvent() {
    return this.event;
  }

  /**
   * Cancelling makes Checker.onPlayerCheck return without evaluating; the setter does not touch
   * the wrapped connect event.
   */
  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  public boolean isDetected() {
    return detected;
  }

  public void setFlag(FlagType type) {
    flagtype = type;
  }

  public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
  }

  public void setDetected(boolean detected) {
    this.detected = detected;
  }

}
