/*
 * Registers the foxgate command, with aliases foxantivpn and fg and permission foxav.command.
 * Execution goes to CommandBuild and tab completion to CommandTabBuild.
 */
package valvolix.foxgate.proxy.bungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import valvolix.foxgate.utils.CommandBuild;
import valvolix.foxgate.utils.CommandTabBuild;

public class CommandManager extends Command implements TabExecutor {
    private final CommandBuild cb = new CommandBuild();
    private final CommandTabBuild tb = new CommandTabBuild();

    public CommandManager() {
        super("foxgate", "foxav.command", new String[]{"foxantivpn", "fg"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        cb.commandBuilder(sender, args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        final List<String> list = new ArrayList<>();
        // tabBuilder hands each suggestion to the list::add callback, so the returned list keeps
        // them in the order offered.
        tb.tabBuilder(sender, args, list::add);
        return list;
    }
}
