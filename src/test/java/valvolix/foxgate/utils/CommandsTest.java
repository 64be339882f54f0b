/*
 * Types every foxgate subcommand as a player on a Bukkit Server and checks the replies, the login
 * results and the files written. The plugin is enabled once for the class, so all tests share its
 * database, whitelist and caches. The test order is not fixed, so each test works with its own
 * addresses and names. Setup grants the admin each subcommand permission and turns off every
 * outside service. command() then dispatches a line and waits for each expected answer among
 * messages that arrived after the dispatch.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Each /foxgate command and its tab completion, typed by a player on Bukkit (bootstrap and stand-in server). */
@Timeout(120)
class CommandsTest {

    @TempDir
    static Path server;

    /**
     * Set in enable to the plugin's data folder, which setconfigSavesTheModuleFiles and
     * reloadPicksUpAnEditedFile read and edit directly.
     */
    static Path data;
    static final Server bukkit = new Server();
    static JavaPlugin plugin;
    /**
     * Shared by every test, so its message list only grows, and checks must look past the messages
     * of earlier commands.
     */
    static final Player admin = new Player("Admin", new InetSocketAddress("1.2.3.5", 25565));

    /**
     * Polls up to 600 times at 100 ms each, about 60 seconds, and asserts once more at the end.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** The player types the line; each answer must arrive (in a message of its own or not). */
    static void command(Player who, String line, String... answers) throws InterruptedException {
        // The message count before dispatch; skip(before) limits each search to replies of this
        // command, so an older identical message can't satisfy it.
        int before = who.getMessages().size();
        // Only checks that the server accepted the command line. The answers are awaited
        // separately because they may come later.
        assertTrue(bukkit.dispatchCommand(who, line));
        for (String answer : answers)
            await(() -> who.getMessages().stream().skip(before).anyMatch(m -> m.contains(answer)));
    }

    static Result login(String name, String ip) throws Exception {
        // Uses the UUID form of an offline-mode account, built from "OfflinePlayer:" plus the name
        // in UTF-8, and returns only the pre-login result.
        return bukkit.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))).getLoginResult();
    }

    static List<String> tab(Player who, String... args) {
        PluginCommand command = plugin.getCommand("foxgate");
        // Calls the completer directly with the label fg. The args are the words typed so far, and
        // the last one is the prefix being completed.
        return command.getTabCompleter().onTabComplete(who, command, "fg", args);
    }

    @BeforeAll
    static void enable() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = CommandsTest.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        data = server.resolve("plugins/" + description.getName());
        // The main class named in plugin.yml is built by reflection, as a server would load it.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(bukkit, description, data.toFile());
        plugin.onEnable();
        await(() -> plugin.getCommand("foxgate").getExecutor() != null);
        // The admin gets one foxav.command.<sub> node for each subcommand listed. help needs none
        // of them.
        for (String sub : List.of("add", "alts", "check", "clearcache", "db", "reload", "remove", "setconfig", "status", "verbose", "whitelist"))
            admin.addPermission("foxav.command." + sub);
        // No anti-VPN service is asked from here
        command(admin, "fg setconfig service disable all", "Configuration updated successfully");
        // Setup waits for this reload's answer, so tests begin with the edited configuration
        // already handled.
        command(admin, "fg reload", "has been reloaded");
    }

    @AfterAll
    static void disable() {
        plugin.onDisable();
    }

    @Test
    void addStatusAndRemoveKeepVerdictsThatDecideLogins() throws Exception {
        // An add with no option stores a plain block, so the status says only Blocked and Bob's
        // login is kicked.
        command(admin, "fg add 5.6.7.8", "5.6.7.8 has been added");
        command(admin, "fg status 5.6.7.8", "Viewing status of 5.6.7.8", "Status: Blocked.");
        assertEquals(Result.KICK_OTHER, login("Bob", "5.6.7.8"));
        // A second add without --force is refused. With --force it replaces the stored verdict
        // with the ISP one, as the next status shows.
        command(admin, "fg add 5.6.7.8 isp", "5.6.7.8 is already added");
        command(admin, "fg add 5.6.7.8 isp --force", "5.6.7.8 has been added");
        command(admin, "fg status 5.6.7.8", "Blocked by their ISP.");
        command(admin, "fg remove 5.6.7.8", "5.6.7.8 has been removed");
        // Removing an address that holds no verdict answers with the already-added/removed message
        // rather than an error.
        command(admin, "fg remove 5.6.7.8", "5.6.7.8 is already added/removed");
        assertEquals(Result.ALLOWED, login("Bob", "5.6.7.8"));
        // A name is resolved to the address its last login used, here Bob's 5.6.7.8.
        command(admin, "fg status Bob", "Viewing status of 5.6.7.8");
        command(admin, "fg add 5.6.7.x", "5.6.7.x is not a valid IP");
        // With no argument the target shows up as N/A and is rejected as an invalid IP.
        command(admin, "fg status", "N/A is not a valid IP");
    }

    @Test
    void checkSavesTheVerdictOfTheModulesWhenAsked() throws Exception {
        // A plain check caches its result, so a second check of the same address answers that it
        // is already cached.
        command(admin, "fg check 130.185.255.6", "130.185.255.6 was successfully checked");
        command(admin, "fg check 130.185.255.6", "130.185.255.6 is already cached");
        // --modules runs the local modules, and the IPRange module's verdict is saved, as the
        // status shows.
        command(admin, "fg check 130.185.255.7 --modules", "130.185.255.7 was successfully checked");
        command(admin, "fg status 130.185.255.7", "Blocked by their IPRange.");
        command(admin, "fg check nobody", "nobody is not a valid IP");
    }

    @Test
    void altsListsTheNamesSeenOnAnAddress() throws Exception {
        assertEquals(Result.ALLOWED, login("Ann", "4.3.2.1"));
        assertEquals(Result.ALLOWED, login("Ben", "4.3.2.1"));
        // Ben quits so that only Ann is expected to show as Online, while both names are still
        // listed.
        bukkit.quit("Ben");
        command(admin, "fg alts Ann", "4.3.2.1 checking for alts", "Viewing Alts of 4.3.2.1");
        // The list of alts is expected in the last message the admin got.
        String alts = admin.getMessages().get(admin.getMessages().size() - 1);
        assertTrue(alts.contains("Ann - Last connection") && alts.contains("Online") && alts.contains("Ben - Last connection"), alts);
        // The player must get the text with no leftover <click markup.
        assertFalse(alts.contains("<click"), alts);
        command(admin, "fg alts 4.3.2.9", "4.3.2.9 we cannot find");
    }

    @Test
    void whitelistLetsNamesAndAddressesInUntilRemovedOrPurged() throws Exception {
        // The words between the target and the duration are kept as the reason. The target's form
        // sets the type, IP here and Name for Dee.
        command(admin, "fg whitelist add 130.185.255.9 Dynamic IP permanent", "130.185.255.9 was whitelisted with type IP for permanent");
        assertEquals(Result.ALLOWED, login("Cy", "130.185.255.9"));
        command(admin, "fg whitelist info 130.185.255.9", "Reason: Dynamic IP", "Expire: Permanent.");
        // The remaining time is shown, and a moment has passed since the add, so a 1d entry reads
        // 23h 59m.
        command(admin, "fg whitelist add Dee Trusted friend 1d", "Dee was whitelisted with type Name for 23h 59m");
        assertEquals(Result.ALLOWED, login("Dee", "130.185.255.10"));
        command(admin, "fg whitelist add Dee", "Dee is already whitelisted");
        // A zero duration is rejected as an invalid time format.
        command(admin, "fg whitelist add Eli friend 0s", "The time format is invalid");
        command(admin, "fg whitelist remove Dee", "Dee was unwhitelisted");
        command(admin, "fg whitelist info Dee", "Dee isn't saved in the whitelist");
        // purge empties the whole whitelist, IP entries included. Fay's address, in the blocked
        // range, is then refused again.
        command(admin, "fg whitelist purge", "The whitelist has been purged.");
        command(admin, "fg whitelist info 130.185.255.9", "130.185.255.9 isn't saved in the whitelist");
        assertEquals(Result.KICK_OTHER, login("Fay", "130.185.255.9"));
        command(admin, "fg whitelist add", "Use the command");
    }

    @Test
    void setconfigSavesTheModuleFiles() throws Exception {
        String success = "Configuration updated successfully";
        // The duplicate check ignores case: examplenet is refused after ExampleNet, and the first
        // spelling is what the file keeps.
        command(admin, "fg setconfig ispfilter add isp.list ExampleNet", success);
        command(admin, "fg setconfig ispfilter add isp.list examplenet", "This value already exists");
        command(admin, "fg setconfig ispfilter add hostname.list .proxy.example", success);
        // Country codes are written in upper case, as the geolocation.yml check below shows.
        command(admin, "fg setconfig geolocation add country.list de", success);
        command(admin, "fg setconfig geolocation remove asn.list AS1", "This value was not found");
        // The maximum must be positive, so 0 is rejected and nothing is written.
        command(admin, "fg setconfig iplimiter maximum 0", "must be a positive integer");
        command(admin, "fg setconfig iplimiter maximum 3", success);
        command(admin, "fg setconfig iplimiter whitelist.name add Eve", success);
        command(admin, "fg setconfig iplimiter nothing 1", "You need to introduce a valid option");
        command(admin, "fg setconfig services setkey proxycheck abc123", success); // the module name the help text gives
        // Each check reads the YAML on disk, so a save that only changed memory would fail here.
        // List entries appear in block form as "- value".
        assertTrue(Files.readString(data.resolve("services/proxycheck.yml")).contains("key: abc123\n"));
        String isp = Files.readString(data.resolve("modules/ispfilter.yml"));
        assertTrue(isp.contains("- ExampleNet\n") && isp.contains("- .proxy.example\n"), isp);
        assertTrue(Files.readString(data.resolve("modules/geolocation.yml")).contains("- DE\n"));
        String ipl = Files.readString(data.resolve("modules/iplimiter.yml"));
        assertTrue(ipl.contains("maximum: 3\n") && ipl.contains("- Eve\n"), ipl);
    }

    @Test
    void reloadPicksUpAnEditedFile() throws Exception {
        Path messages = data.resolve("messages.yml");
        // Edits the success message on disk. The reply then shows the new text, so reload must
        // read messages.yml again.
        Files.writeString(messages, Files.readString(messages).replace("The configuration file has been reloaded.", "Read again from disk."));
        command(admin, "fg reload", "Read again from disk.");
    }

    @Test
    void verboseTellsAboutLoginsUntilTurnedOff() throws Exception {
        // Gil is whitelisted first so that his login yields the "has been ignored" verbose line.
        command(admin, "fg whitelist add Gil", "Gil was whitelisted");
        command(admin, "fg verbose", "You enabled verbose mode.");
        assertEquals(Result.ALLOWED, login("Gil", "6.6.6.1"));
        await(() -> admin.getMessages().stream().anyMatch(m -> m.contains("[VERBOSE] Gil has been ignored")));
        command(admin, "fg verbose", "You disabled verbose mode.");
        int before = admin.getMessages().size();
        assertEquals(Result.ALLOWED, login("Gil", "6.6.6.2"));
        // After verbose is off, 500 ms is given for any late message. The count must not grow.
        Thread.sleep(500);
        assertEquals(before, admin.getMessages().size(), admin.getMessages().toString());
    }

    @Test
    void dbPurgeAndClearcacheForgetWhatWasStored() throws Exception {
        command(admin, "fg add 7.7.7.7", "7.7.7.7 has been added");
        command(admin, "fg db purge", "The database has been purged.");
        command(admin, "fg status 7.7.7.7", "Not cached in the database.");
        command(admin, "fg db reconnect", "The database was reconnected to.");
        command(admin, "fg db", "Use the command /foxgate db <purge/reconnect>");
        assertEquals(Result.ALLOWED, login("Hal", "7.7.7.8"));
        // Hal's login alone puts his name in the cache, and clearcache then empties it, so alts
        // finds no one.
        command(admin, "fg alts 7.7.7.8", "Hal - Last connection");
        command(admin, "fg clearcache", "The cache file has been purged.");
        command(admin, "fg alts 7.7.7.8", "7.7.7.8 we cannot find");
    }

    @Test
    void helpAndTabCompletionOfferOnlyWhatThePlayerMayRun() throws Exception {
        Player guest = new Player("Guest", new InetSocketAddress("1.2.3.6", 25565));
        // The guest holds only the status permission, so help and completion must offer status
        // alone.
        guest.addPermission("foxav.command.status");
        command(guest, "fg help", "/foxgate status <name/ip>", "BuiltByBit");
        assertFalse(guest.getMessages().stream().anyMatch(m -> m.contains("/foxgate add")), guest.getMessages().toString());
        assertEquals(List.of("status"), tab(guest, ""));
        // Completion filters by prefix: "s" matches setconfig and status.
        assertEquals(List.of("setconfig", "status"), tab(admin, "s"));
        // Without add permission, only the placeholder <option> is offered for the third word.
        assertEquals(List.of("<option>"), tab(guest, "add", "1.2.3.4", ""));
        assertEquals(List.of("ipr", "ipr_tor", "ipr_proxy", "ipr_residential"), tab(admin, "add", "1.2.3.4", "ip"));
        assertEquals(List.of("--force"), tab(admin, "add", "1.2.3.4", "deny", ""));
        assertEquals(List.of("true", "false"), tab(admin, "setconfig", "iplimiter", "enable", ""));
        // Names already on the whitelist are completed, filtered by the typed prefix Player.
        assertEquals(List.of("PlayerOne", "PlayerTwo"), tab(admin, "setconfig", "iplimiter", "whitelist.name", "remove", "Player"));
    }
}
