/*
 * Registers the foxgate command (alias fg) and hands the words after the command name to
 * CommandBuild on a background task, instead of using the framework's argument parsing.
 */
package valvolix.foxgate.proxy.hytale;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.ParserContext;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import valvolix.foxgate.utils.CommandBuild;

public class CommandManager extends AbstractCommand {

  private final CommandBuild cb = new CommandBuild();

  public CommandManager() {
    super("foxgate", "Execute commands of FoxGate AntiVPN plugin.");
    this.addAliases("fg");
    // Lets the framework accept any number of trailing words, since acceptCall splits them by
    // hand.
    this.setAllowsExtraArguments(true);
  }

  // Parse the raw input string ourselves, passing everything after the command name as arguments.
  @Override
  public CompletableFuture<Void> acceptCall(CommandSender sender, ParserContext context, ParseResult result) {
    // runAsync with no executor runs on the common fork-join pool; the input is split on
    // whitespace and the first word dropped, e.g. "fg  check Player1" gives ["check", "Player1"]
    // and a bare "fg" gives an empty array.
    return CompletableFuture.runAsync(() -> {
      String input = context.getInputString();
      String[] words = input.trim().split("\\s+");
      if (words.length <= 1) {
        cb.commandBuilder(sender, new String[0]);
        return;
      }
      String[] args = Arrays.copyOfRange(words, 1, words.length);
      cb.commandBuilder(sender, args);
    });
  }

  @Override
  protected CompletableFuture<Void> execute(CommandContext context) {
    return null;
  }

}
