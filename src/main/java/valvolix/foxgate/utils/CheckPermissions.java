/*
 * Answers a permission check by name on whichever platform PlatformType reports: the proxy object
 * is cast to that platform's server type, the online player is looked up, and that platform's
 * Loader.hasPermission decides.
 */
package valvolix.foxgate.utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/**
 * Permission checks by player name: answered from the online player of the current platform,
 * false when no such player is online.
 */
public class CheckPermissions {

	public boolean hasPermission(String playerName, String permission) {
		Object server = FoxGateAPI.INSTANCE.getProxy();
		try {
			return switch (PlatformType.getPlatform()) {
				case BUKKIT -> valvolix.foxgate.proxy.bukkit.Loader.INSTANCE.hasPermission(
						((org.bukkit.Server) server).getPlayerExact(playerName), permission);
				case BUNGEECORD -> valvolix.foxgate.proxy.bungee.Loader.INSTANCE.hasPermission(
						((net.md_5.bungee.api.ProxyServer) server).getPlayer(playerName), permission);
				case NUKKIT -> valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.hasPermission(
						((cn.nukkit.Server) server).getPlayerExact(playerName), permission);
				// An absent Velocity player is passed on as null.
				case VELOCITY -> valvolix.foxgate.proxy.velocity.Loader.INSTANCE.hasPermission(
						((com.velocitypowered.api.proxy.ProxyServer) server).getPlayer(playerName).orElse(null), permission);
				case WATERDOGPE -> valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.hasPermission(
						((dev.waterdog.waterdogpe.ProxyServer) server).getPlayer(playerName), permission);
				// Hytale passes the matching player's UUID, found ignoring case, rather than a
				// player object, and null when nobody matches.
				case HYTALE -> valvolix.foxgate.proxy.hytale.Loader.INSTANCE.hasPermission(
						Universe.get().getPlayers().stream().filter(p -> p.getUsername().equalsIgnoreCase(playerName))
								.findFirst().map(PlayerRef::getUuid).orElse(null), permission);
				default -> false;
			};
		} catch (Throwable ignored) {
			return false;
		}
	}
}
