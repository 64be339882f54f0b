/*
 * Connects the Velocity foxgate command to the shared CommandBuild and CommandTabBuild helpers:
 * execute passes the sender and arguments through, and suggest gathers the completions that the
 * tab builder emits through its callback into a new list for Velocity.
 */
package valvolix.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.List;

import valvolix.foxgate.utils.CommandBuild;
import valvolix.foxgate.utils.CommandTabBuild;
import valvolix.foxgate.utils.FoxPlayer;

public class CommandManager extends FoxPlayer implements SimpleCommand {
    private final CommandBuild cb = new CommandBuild();
    private final CommandTabBuild tb = new CommandTabBuild();

    @Override
    public void execute(final Invocation invocation) {
        final CommandSource source = invocation.source();
        final String[] args = invocation.arguments();

        cb.commandBuilder(source, args);
    }

    @Override
    public List<String> suggest(final Invocation invocation) {
        final CommandSource source = invocation.source();
        final String[] args = invocation.arguments();
        final List<String> list = new ArrayList<>();

        tb.tabBuilder(source, args, list::add);

        return list;
    }
}
