package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.event.Cancellable;
import cn.nukkit.event.Event;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerLoginEvent;

import java.util.List;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.utils.FoxPlayer;

/**
 * Fired by Checker once a login passes the cache, duplicate, bypass and block checks. It carries
 * the player data and the original login event, and collects the detection result.
 */
public class FoxGateCheck extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private final String username, ip, uuid, isp, hostname, country, asn;
	private final CheckType type;
	private final PlayerLoginEvent event;
	/**
	 * Stays WAITING until a detection handler sets the flag.
	 */
	private FlagType flagtype = FlagType.WAITING;
	private boolean cancelled = false, detected = false;

	public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type,
			String country, String asn, PlayerLoginEvent event) {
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

	/**
	 * Obter o nome do jogador.
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * Obter o endereço ip do jogador.
	 */
	public String getIP() {
		return this.ip;
	}

	/**
	 * Obter o UUID do jogador.
	 */
	public String getUUID() {
		return this.uuid;
	}

	/**
	 *
	 * Obter o provedor(ISP) do jogador.
	 * 
	 * @return Retorna N/A caso o ISP Filter esteja desativado.
	 *
	 */
	public String getISP() {
		return this.isp;
	}

	/**
	 *
	 * Obter o hostname do jogador.
	 * 
	 * @return Retorna N/A caso o ISP Filter esteja desativado.
	 *
	 */
	public String getHostname() {
		return this.hostname;
	}

	/**
	 *
	 * Obter o código do país de origem do jogador.
	 * 
	 * @return Retorna N/A caso não esteja disponível.
	 *
	 */
	public String getCountry() {
		return this.country;
	}

	/**
	 *
	 * Obter o ASN do jogador.
	 * 
	 * @return Retorna N/A caso não esteja disponível.
	 *
	 */
	public String getASN() {
		return this.asn;
	}

	/**
	 * Obter o tipo da verificação atual.
	 */
	public CheckType getType() {
		return this.type;
	}

	/**
	 * Obter a flag gerada pelo detector.
	 * 
	 * O retorno será WAITING até que seja realmente detectado a próxima flag ou
	 * NOTHING.
	 */
	public FlagType getFlag() {
		// A null flag is reported as NOTHING, so callers never get null here.
		return this.flagtype == null ? FlagType.NOTHING : this.flagtype;
	}

	public List<String> getDetected() {
		// Looked up by ip in the FoxPlayer cache at call time. It returns null when no entry is
		// present.
		return FoxPlayer.de_hash.getIfPresent(ip);
	}

	public List<String> getUndetected() {
		return FoxPlayer.ude_hash.getIfPresent(ip);
	}

	/**
	 * Obter o evento do Nukkit.
	 * 
	 * Usando o evento você poderá cancelar a conexão.
	 */
	public PlayerLoginEvent getEvent() {
		return this.event;
	}

	/**
	 * Retorna um valor booleano ligado ao 'cancel-check'
	 * 
	 * @return True se vai cancelar ou False se não vai cancelar
	 */
	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Retorna um valor booleano ligado a flag 'detected'
	 * 
	 */
	public boolean isDetected() {
		return this.detected;
	}

	/**
	 * Seta uma nova flag.
	 */
	public void setFlag(FlagType type) {
		this.flagtype = type;
	}

	/**
	 * Seta um valor booleano ligado ao 'cancel-check'
	 * 
	 */
	public void setCancelled(boolean cancelled) {
		// Cancelling before onPlayerCheck runs makes it skip detection entirely.
		this.cancelled = cancelled;
	}

	/**
	 * Seta um valor booleano ligado a flag 'detected'
	 * 
	 */
	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	/**
	 * Nukkit finds the handler list through this static method. Both accessors return the same
	 * shared list.
	 */
	public static HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

}
