/*
 * Bridges Bukkit's /foxgate command to the shared builders: execution goes to CommandBuild and tab
 * completion to CommandTabBuild, with one instance of each held per executor.
 */
package valvolix.foxgate.proxy.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import valvolix.foxgate.utils.CommandBuild;
import valvolix.foxgate.utils.CommandTabBuild;

/**
 * Executor and tab completer of the /foxgate command within the Bukkit proxy.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final CommandBuild cb = new CommandBuild();
    private final CommandTabBuild tb = new CommandTabBuild();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        cb.commandBuilder(sender, args);
        // Always true, so Bukkit never prints the command's usage message; any reply comes from
        // CommandBuild.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        final List<String> list = new ArrayList<>();
        // The builder hands each suggestion to the callback, which collects them into a fresh list
        // per call.
        tb.tabBuilder(sender, args, list::add);
        return list;
    }
}
