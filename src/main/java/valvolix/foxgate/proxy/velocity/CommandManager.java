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
    public void execute(final Invocation i) {
        final CommandSource t = i.source();
        final String[] args = i.arguments();

        cb.commandBuilder(t, args);
    }

    @Override
    public List<String> suggest(final Invocation i) {
        final CommandSource t = i.source();
        final String[] args = i.arguments();
        final List<String> c = new ArrayList<>();

        tb.tabBuilder(t, args, c::add);

        return c;
    }
}
