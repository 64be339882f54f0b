/*
 * Bridges API differences between Nukkit and PowerNukkitX by looking up methods and fields through
 * reflection on each call, trying one platform's member and falling back to the other's. Each
 * helper swallows every failure and returns a neutral result: no command run, a count of 0, or
 * Xbox auth false.
 */
package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

// Compatibilidade entre PowerNukkitX e Nukkit, acessando via reflexão os
// métodos e campos que diferem entre as duas plataformas
@SuppressWarnings("all")
public final class CompPowerNukkitX {

	public static void runCommand(String cmd) {
		try {
			Server server = Server.getInstance();
			ConsoleCommandSender consoleSender = server.getConsoleSender();
			// PowerNukkitX
			try {
				// executeCommand is tried first; if its lookup or invocation throws,
				// dispatchCommand is tried with the same console sender.
				Server.class.getMethod("executeCommand", CommandSender.class, String.class)
						.invoke(server, consoleSender, cmd);
			}
			// Nukkit
			catch (Throwable ig) {
				try {
					Server.class.getMethod("dispatchCommand", CommandSender.class, String.class).invoke(server,
							consoleSender, cmd);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignore) {
		}
	}

	public static int getOnlineCount() {
		try {
			Server server = Server.getInstance();
			Object reflection = null;
			// Nukkit
			try {
				reflection = Server.class.getMethod("getOnlinePlayersCount").invoke(server);
			}
			// PowerNukkitX
			catch (Throwable ig) {
				try {
					reflection = Server.class.getMethod("getOnlinePlayers").invoke(server);
				} catch (Throwable ignored) {
				}
			}
			// The result may be an int, or a collection or map of players whose size is used (a
			// map with 3 entries gives 3); anything else gives 0.
			if (reflection instanceof Integer value) {
				return value;
			} else {
				return (reflection instanceof Collection<?> col) ? col.size() : (reflection instanceof Map<?, ?> map) ? map.size() : 0;
			}
		} catch (Throwable ig) {
			return 0;
		}
	}

	public static boolean getXboxAuth() {
		try {
			Server server = Server.getInstance();
			Object reflection = null;
			// Nukkit
			try {
				// Obter instancia de ServerSettings
				Object settings = Server.class.getMethod("getSettings").invoke(server);

				// Obter BaseSettings
				Object base = settings.getClass().getMethod("baseSettings").invoke(settings);

				// Obter xbox-auth
				reflection = base.getClass().getMethod("xboxAuth").invoke(base);

				// A non-Boolean result, or any failure along the settings chain, falls through to
				// the field lookup below.
				if (reflection instanceof Boolean value) {
					return value;
				}
			} catch (Throwable ignored) {
			}

			// PowerNukkitX
			try {
				// Obter o campo xboxAuth do Server
				reflection = Server.class.getDeclaredField("xboxAuth");
				((Field) reflection).setAccessible(true);
				// The private field is made accessible before reading, and any failure there
				// yields false.
				return ((Field) reflection).getBoolean(server);
			}
			catch (Throwable ignored) {
				return false;
			}
		} catch (Throwable ig) {
			return false;
		}
	}

}
