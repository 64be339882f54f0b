/*
 * Forwards each command bound to this executor to one shared CommandBuild, passing only the sender
 * and arguments; returning true keeps the server from printing usage text.
 */
package valvolix.foxgate.proxy.nukkit;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandExecutor;
import cn.nukkit.command.CommandSender;

import valvolix.foxgate.utils.CommandBuild;
import valvolix.foxgate.utils.FoxPlayer;

public class CommandManager extends FoxPlayer implements CommandExecutor {

	private final CommandBuild cb = new CommandBuild();

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		cb.commandBuilder(sender, args);
		return true;
	}
}
