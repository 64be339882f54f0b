/*
 * Registers the foxgate command, with the alias fg, on WaterdogPE and passes the sender and
 * arguments of each call to the shared CommandBuild. onExecute always returns true, so the proxy
 * itself never shows the usage message.
 */
package valvolix.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.command.Command;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.CommandSettings;

import valvolix.foxgate.utils.CommandBuild;

public class CommandManager extends Command {

    private final CommandBuild cb = new CommandBuild();

    public CommandManager() {
        super("foxgate",
                CommandSettings.builder()
                        .setDescription("View list of commands in FoxGate.")
                        .setUsageMessage("/<command> [add|check|clearcache|db|debug|reload|remove|status|verbose|whitelist]")
                        .setAliases(new String[]{"fg"})
                        .build());
    }

    @Override
    public boolean onExecute(CommandSender sender, String alias, String[] args) {
        cb.commandBuilder(sender, args);
        return true;
    }
}
