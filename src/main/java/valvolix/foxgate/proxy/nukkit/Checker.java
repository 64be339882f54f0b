/*
 * Screens each player login on a Nukkit server before the player joins. The login handler first
 * honours a cached block for the address, then turns away a second login from an address that is
 * already being analysed, records stats in the background and lets allowed players through.
 * Otherwise it waits up to five seconds for a block decision, and if none is found it fires a
 * FoxGateCheck, which this same class handles to run detection and write the result back onto it.
 * All handlers share the inherited per-address maps: the in-analysis marker, the block cache and
 * the success list.
 */
package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.Server;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import valvolix.foxgate.api.CheckType;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.utils.CFLog4J;
import valvolix.foxgate.utils.CacheBlock;
import valvolix.foxgate.utils.ColorAPI;
import valvolix.foxgate.utils.FoxGateAPI;
import valvolix.foxgate.utils.FoxPlayer;
import valvolix.foxgate.utils.ISPFilter;
import valvolix.foxgate.utils.SharedFunctions;

public class Checker extends FoxPlayer implements Listener {

	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	/**
	 * The proxy object is cast to Server, so this listener can only be built when the API holds a
	 * Nukkit server instance.
	 */
	private final Server server = (Server) api.getProxy();

	@EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
	public void Scanner(PlayerLoginEvent event) {
		// Passive mode skips every check and lets the login through untouched.
		if (PASSIVE) {
			return;
		}

		// Se ja existe uma mensagem de kick, outro plugin ja bloqueou o jogador
		if (event.isCancelled()) {
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=true)");
			}
			return;
		}

		if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
			SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=false)");
		}

		// Devido ser muito extenso realiar checkagem dentro do evento, usaremos
		// um evento customizado para processa tudo sem disturbar o gameplay do
		// servidor
		String user = event.getPlayer().getName();
		// The resolved address string is the key for the block cache, the in-analysis marker and
		// the database records below.
		String ip = resolver(event.getPlayer().getSocketAddress());
		String uuid = event.getPlayer().getUniqueId().toString();
		try {
			// Use block cache to check again without perform system checks.
			CacheBlock cache = blocks.getIfPresent(ip);
			// A cached block is only honoured when the block cache setting is on; otherwise the
			// full check runs even if an entry exists.
			if (SCANNER_BLOCK_CACHE && cache != null) {
				Long expiration = cache.getExpiration();
				// A null expiration means the block never lapses; with expiration 1000 and a
				// current time of 1500 the entry counts as expired, is invalidated, and the full
				// check runs.
				boolean expired = (expiration == null) ? false : System.currentTimeMillis() >= expiration;
				if (!expired) {
					if (api.CFLog)
						CFLog4J.blockeds_backend.put(user, true);
					// Both lower and upper case placeholders are replaced before staff holding the
					// permission, and the console if enabled, are notified.
					Component msg = LANG_NOTIFY_BLOCKED.replaceText(b -> b.matchLiteral("{player}").replacement(user))
							.replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
							.replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
							.replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
							.replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
							.replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
					Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
					// Taking the address off the success list keeps a blocked player from being
					// counted as passed.
					ILRemove(ip, user);
					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerLoginEvent " + "(n="
								+ user + ") " + "(i=" + ip + ") " + "(u=" + uuid + "): User blocked (by cache).");
					}
					event.setCancelled(true);
					// The cached reason is already a legacy-formatted string, built when the entry
					// was stored further down.
					event.setKickMessage(cache.getReason());
					
					return; // dont check
				} else {
					// Invalidade cache when expired
					blocks.invalidate(ip);
				}
			}

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info(() -> "[DEBUG] Get PlayerLoginEvent " + "(n=" + user + ") " + "(i=" + ip
						+ ") " + "(u=" + uuid + ")");
			}

			// baixa o risco definindo que o jogador esta sendo checkado agora
			if (player_inanalyzing.asMap().putIfAbsent(ip, true) != null) {

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerLoginEvent " + "(n=" + user
							+ ") " + "(i=" + ip + ") " + "(u=" + uuid
							+ "): User being scanning, dropped connection to avoid duplicate checking.");
				}

				// Reached when putIfAbsent finds the in-analysis marker already set for this
				// address, so only one concurrent login per address goes on to be checked.
				event.setCancelled(true);
				// Only {PLAYER}, {ip} and {uuid} are substituted here before the message is
				// serialized with section-sign colour codes.
				event.setKickMessage(LegacyComponentSerializer.legacySection()
						.serialize(LANG_KICK_CHECKING.replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
								.replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
								.replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))));

				return; // drop
			}

			// ISP and hostname are looked up only when the ISP filter is enabled, while country
			// and ASN stay "N/A" on this path.
			String isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
			String hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
			String country = "N/A";
			String asn = "N/A";

			// Registra essa partida no banco
			// de dados
			try {
				if (!(api.getDatabase() == null)) {
					// Stats are written on the plugin's executor so database latency does not hold
					// up the login; the surrounding try only sees errors from scheduling, not from
					// the task itself.
					CompletableFuture.runAsync(() -> {
						// The first-seen record is skipped only when the playtime setting equals
						// "DISABLE", ignoring case.
						if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
							api.getDatabase().setFirst(ip);
						}
						api.getDatabase().setStats(ip, "N/A", "N/A", isp);
					}, FoxGateAPI.THREAD);
				}
			} catch (Exception ig) {
				SharedFunctions.logger.severe("Failed to save data in database when checking.");
				SharedFunctions.logger.severe("Error: " + ig.getMessage());
			}

			// Ja avisa se e um bypass ou nao
			if (isAllowed(user, ip, uuid, isp, hostname, "N/A", "N/A", true)) {

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info(() -> "[DEBUG] Stopped checking in PlayerLoginEvent " + "(n=" + user
							+ ") " + "(i=" + ip + ") " + "(u=" + uuid + "): User bypassing.");
				}

				// On bypass, both the log entry and the in-analysis marker are cleared, so a later
				// login from this address is checked afresh.
				if (api.CFLog)
					CFLog4J.blockeds.invalidate(ip);
				player_inanalyzing.invalidate(ip);

				return; // dont check
			}

			// Check
			BlockerType blocker = null;
			try {
				// If the lookup times out after five seconds or fails in any way, blocker stays
				// null and the login is treated as not blocked.
				blocker = getBlock(ip, user).get(5, TimeUnit.SECONDS);
			} catch (Throwable ignored) {
			}
			// A block applies only when a reason exists and is not "na" in any case.
			if (!(blocker == null || blocker.reason() == null || blocker.reason().equalsIgnoreCase("na"))) {
				String status = blocker.reason();
				String type = blocker.type();
				if (api.CFLog)
					CFLog4J.blockeds_backend.put(user, true);
				Component msg = LANG_NOTIFY_BLOCKED.replaceText(b -> b.matchLiteral("{player}").replacement(user))
						.replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
						.replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
						.replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
						.replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid))
						.replaceText(b -> b.matchLiteral("{UUID}").replacement(uuid));
				Loader.INSTANCE.sendAllOnline(msg, permission, sendConsole);
				ILRemove(ip, user);

				// replace by global placeholders
				String statusText = status.replace("{player}", user).replace("{PLAYER}", user).replace("{IP}", ip)
						.replace("{UUID}", uuid).replace("{ISP}", isp).replace("{HOSTNAME}", hostname)
						.replace("{COUNTRY}", "N/A").replace("{ASN}", "N/A").replace("{GEO_COUNTRY}", "N/A").replace("{GEO_ASN}", "N/A");

				// The geo placeholders are always filled with "N/A" before the text is converted
				// to legacy colour codes for the kick screen.
				String formed = ColorAPI.toLegacy(statusText);

				// The cache entry is stored on another thread with its expiration read from the
				// database, so an immediate re-login may still take the full path. If that read
				// fails, nothing is cached.
				if (SCANNER_BLOCK_CACHE) {
					CompletableFuture.runAsync(() -> {
						try {
							Long expirationTime = api.getDatabase().getExpiration(ip);
							blocks.put(ip, new CacheBlock(formed, expirationTime, type));
						} catch (Throwable ignored) {
						}
					}, FoxGateAPI.THREAD);
				}

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger
							.info(() -> "[DEBUG] Stopped checking in PlayerLoginEvent " + "(n=" + user + ") " + "(i="
									+ ip + ") " + "(u=" + uuid + "): User blocked.");
				}
				
				event.setCancelled(true);
				event.setKickMessage(formed);

				return; // dont check
			}

			// The user's backend log entry is removed because this login was not blocked.
			if (api.CFLog)
				CFLog4J.blockeds_backend.invalidate(user);

			// Não foi kickado e não deu bypass então
			// podemos continuar com a checkagem
			// Chama evento para checkar jogador
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info(() -> "[DEBUG] Calling FoxGateCheck " + "(n=" + user + ") " + "(i=" + ip
						+ ") " + "(u=" + uuid + ")");
			}
			// The original login event travels inside the check so onPlayerCheck and other
			// listeners can still cancel the connection.
			FoxGateCheck check = new FoxGateCheck(user, ip, uuid, isp, hostname, CheckType.JOINING, country, asn,
					event);
			server.getPluginManager().callEvent(check);
		} catch (Throwable ig) {
			// Clearing the marker on error stops the address from being refused as "being checked"
			// on its next attempt.
			player_inanalyzing.invalidate(ip);
			SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
			SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
			SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				ig.printStackTrace();
			}
		}
	}

	@EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
	public void onPlayerCheck(FoxGateCheck event) {
		if (event.isCancelled()) {
			return;
		}
		String user = event.getUsername();
		String ip = event.getIP();
		String uuid = event.getUUID();
		String isp = event.getISP();
		String hostname = event.getHostname();
		String country = event.getCountry();
		String asn = event.getASN();
		PlayerLoginEvent oev = event.getEvent();
		try {
			// EventRun does the detection, and its verdict and flag type are copied onto the check
			// event so later listeners can read them through isDetected and getFlag.
			Flag flag = EventRun(user, ip, uuid, isp, hostname, country, asn, oev, event);
			boolean detected = flag.detected();
			event.setDetected(detected);
			event.setFlag(flag.type());
		} catch (Throwable ig) {
			// As in the login handler, the marker is dropped so a failed analysis does not lock
			// the address out.
			player_inanalyzing.invalidate(ip);
			SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
			SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
			SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				ig.printStackTrace();
			}
		}
	}

	// Evento de SAIDA do jogador (com ou sem kickagem)
	@EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent event) {
		// This runs even for cancelled quits, and the cleanup is done on the plugin's executor
		// rather than the server thread.
		CompletableFuture.runAsync(() -> {
			String addr = event.getPlayer().getAddress();
			if (addr == null) {
				return; // User sem endereço ip
			}
			String ip = resolver(addr);
			if (ip == null) {
				return; // User sem endereço ip
			}

			// remove da lista de sucesso
			ILRemove(ip, event.getPlayer().getName());
		}, FoxGateAPI.THREAD);
	}

}
