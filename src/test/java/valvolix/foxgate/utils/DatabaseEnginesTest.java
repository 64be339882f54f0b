/*
 * Runs FoxGate's verdicts, name cache and whitelist on each database engine. The engine is
 * switched by writing database.yml and then running reload and db reconnect. The class starts with
 * an unreachable MariaDB address, so the plugin begins in memory mode. The tests run in the order
 * set by @Order: memory first, then each server engine, then the custom JDBC engine. Each test
 * that uses a server drops its tables and returns to memory at the end, and all share one plugin,
 * one admin and the told and logged lists.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Verdicts, the name→IP cache and the whitelist in each database engine of database.yml, switched as an admin does
 * it (edit database.yml, /foxgate reload, /foxgate db reconnect) on FoxGate enabled on the Bukkit stand-in.
 * The server engines are the local MariaDB (mariadb and mysql) and PostgreSQL, database {@code test}.
 */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseEnginesTest {

    /**
     * Flow-style YAML maps, placed as the databases value. mariadb and mysql both read the remote
     * block.
     */
    static final String MARIADB = "{remote: {hostname: 127.0.0.1, port: 3306, database: test, username: root, password: ''}}";
    static final String POSTGRESQL = "{postgresql: {hostname: 127.0.0.1, port: 5432, database: test, username: postgres, password: ''}}";
    /** Tables of this run, so that runs against the same servers don't meet. */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @TempDir
    static Path server;
    static Path data;
    static final Server bukkit = new Server();
    static JavaPlugin plugin;
    static final FoxGateAPI api = FoxGateAPI.INSTANCE;

    /**
     * told holds the admin's replies and logged holds messages from the FoxGate java.util.logging
     * logger. Both can be read while other threads write.
     */
    static final List<String> told = new CopyOnWriteArrayList<>();
    static final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * An admin that holds every permission and records each reply.
     */
    static final CommandSender admin = new CommandSender() {
        public void sendMessage(String message) { told.add(message); }
        public boolean hasPermission(String permission) { return true; }
    };

    /**
     * Polls up to 600 times at 100 ms each, then asserts once more.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a command as the admin and waits for the answer holding {@code answer}; returns what the admin was told. */
    static String command(String line, String answer) throws InterruptedException {
        // Clearing first means the wait and the returned text cover only this command. A reply
        // that comes after the wait can still land in the next command's window.
        told.clear();
        bukkit.dispatchCommand(admin, line);
        await(() -> told.stream().anyMatch(m -> m.contains(answer)));
        return String.join("\n", told);
    }

    static Result login(String name, String ip) throws Exception {
        return bukkit.login(name, ip, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))).getLoginResult();
    }

    static void writeDatabaseYml(String type, String table, boolean cacheAndWhitelist, String databases) throws Exception {
        // Writes the whole file, so each call replaces any earlier database.yml. cache_database
        // and whitelist_database take the same value.
        Files.writeString(data.resolve("database.yml"), "database:\n  type: " + type + "\n  table: " + table
                + "\n  cache_database: " + cacheAndWhitelist + "\n  whitelist_database: " + cacheAndWhitelist
                + "\n  databases: " + databases + "\n");
    }

    /** Runs a statement over FoxGate's own connection: the first value it finds, null, or the error. */
    static String query(String sql) {
        try (Connection connection = api.getDatabase().connection(); Statement statement = connection.createStatement()) {
            // execute returns false for statements without a result set, such as DROP, so those
            // give null.
            if (!statement.execute(sql)) return null;
            try (ResultSet result = statement.getResultSet()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (Exception e) {
            // Errors come back as text rather than being thrown, so cleanup in finally blocks goes
            // on when a DROP fails.
            return e.toString();
        }
    }

    @BeforeAll
    static void enable() throws Exception {
        // The handler is added before the plugin starts, so messages logged during startup and
        // migration are collected.
        Logger.getLogger("FoxGate").addHandler(new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        PluginDescriptionFile description;
        try (InputStream in = DatabaseEnginesTest.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        // The folder is created here because database.yml must exist before the plugin first reads
        // it.
        data = Files.createDirectories(server.resolve("plugins/" + description.getName()));
        writeDatabaseYml("mariadb", "fgtest", false, "{remote: {hostname: 127.0.0.1, port: 1}}"); // nothing listens there
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(bukkit, description, data.toFile());
        plugin.onEnable();
        await(() -> plugin.getCommand("foxgate").getExecutor() != null);
    }

    @AfterAll
    static void disable() {
        plugin.onDisable();
    }

    @Test
    @Order(1)
    void memoryKeepsVerdictsInTheBlockCacheAlsoWhenTheDatabaseIsOutOfReach() throws Exception {
        // The unreachable server leaves the plugin in memory mode with no database object.
        assertTrue(DatabaseManager.MEMORY_MODE);
        assertNull(api.getDatabase());
        assertEquals(Result.KICK_OTHER, login("Mallory", "130.185.255.7"));
        // The block is expected in FoxPlayer.blocks, the in-memory cache, since no database holds
        // it.
        await(() -> FoxPlayer.blocks.getIfPresent("130.185.255.7") != null);

        writeDatabaseYml("memory", "fgtest", false, "{}");
        command("fg reload", "has been reloaded");
        // Switching is a reload followed by db reconnect, each awaited before the next step.
        command("fg db reconnect", "was reconnected");
        assertTrue(DatabaseManager.MEMORY_MODE);
        String status = command("fg status 130.185.255.7", "Viewing status");
        // The verdict from before the switch is still found, marked (CACHE), because it lives in
        // the block cache and not in a database.
        assertTrue(status.contains("Blocked by their IPRange.") && status.contains("(CACHE)"), status);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "mysql", "postgresql"})
    @Order(2)
    void serverEngineKeepsVerdictsCacheAndWhitelist(String engine) throws Exception {
        String table = "fgtest_" + engine + "_" + RUN;
        // Only PostgreSQL has its own block, and the other two engines use the MariaDB settings.
        writeDatabaseYml(engine, table, true, engine.equals("postgresql") ? POSTGRESQL : MARIADB);
        command("fg reload", "has been reloaded");
        command("fg db reconnect", "was reconnected");
        assertFalse(DatabaseManager.MEMORY_MODE);
        DatabaseManager database = api.getDatabase();
        try {
            command("fg add 1.2.3.4 deny", "has been added");
            String status = command("fg status 1.2.3.4", "Viewing status");
            // On a server engine the verdict is read from the table, so the status must not be
            // marked (CACHE).
            assertTrue(status.contains("Blocked.") && !status.contains("(CACHE)"), status);
            command("fg remove 1.2.3.4", "has been removed");
            assertEquals("na", database.getStatus("1.2.3.4"));

            database.addDatabase("1.2.3.5", "deny", "0").join(); // expires at once
            // The row stays cached after it expires, so isCached is still true while getStatus
            // reports na.
            assertTrue(database.isCached("1.2.3.5"));
            await(() -> database.getStatus("1.2.3.5").equals("na"));

            assertEquals(Result.ALLOWED, login("Alice", "1.2.3.6"));
            // Logins fill a <table>_cache table keyed by username, written out of step with the
            // login, so it is polled.
            await(() -> "1.2.3.6".equals(query("SELECT ip FROM " + table + "_cache WHERE username = 'Alice'")));
            command("fg whitelist add Bob testing", "was whitelisted");
            assertEquals("testing", query("SELECT reason FROM " + table + "_whitelist WHERE type = 'NAME' AND entry = 'Bob'"));
            // A whitelisted name is found whatever its case.
            assertTrue(SharedFunctions.whitelist.isWhitelisted("bob"));
            assertTrue(SharedFunctions.whitelist.isWhitelisted("Bob"));

            command("fg db purge", "has been purged");
            // purge empties the verdict table but keeps it, so the count is 0.
            assertEquals("0", query("SELECT COUNT(*) FROM " + table));
        } finally { // back to memory, leaving no tables behind
            bukkit.quit("Alice");
            // The three tables of this run are dropped, each failure coming back as text, and the
            // plugin returns to memory for the next engine.
            for (String drop : List.of(table, table + "_cache", table + "_whitelist")) query("DROP TABLE " + drop);
            writeDatabaseYml("memory", table, false, "{}");
            command("fg reload", "has been reloaded");
            command("fg db reconnect", "was reconnected");
        }
    }

    @Test
    @Order(3)
    void customEngineReplacesAnOldTableAndTellsWhenItsRowsCantBeMoved() throws Exception {
        String table = "fgcustom_" + RUN;
        String jdbc = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
        // The shaded PostgreSQL driver creates an old-style table with only two columns before
        // FoxGate connects.
        try (Connection connection = new valvolix.foxgate.libs.org.postgresql.Driver().connect(jdbc, new Properties());
             Statement statement = connection.createStatement()) { // a table of an old version, without most columns
            statement.executeUpdate("CREATE TABLE " + table + " (id INT, ip_address VARCHAR(255))");
        }
        // The custom engine takes a JDBC URL and the driver class to load.
        writeDatabaseYml("custom", table, false, "{custom: {jdbc: '" + jdbc + "', driver: valvolix.foxgate.libs.org.postgresql.Driver}}");
        command("fg reload", "has been reloaded");
        command("fg db reconnect", "was reconnected");
        try {
            assertFalse(DatabaseManager.MEMORY_MODE);
            // The rows of the old table can't be moved, which is logged, and the table is replaced
            // by an empty one.
            assertTrue(logged.stream().anyMatch(m -> m.contains("Migration of '" + table + "' failed")));
            assertEquals("0", query("SELECT COUNT(*) FROM " + table));
        } finally {
            // The old table is kept as <table>_backup_<suffix>. Its full name is looked up in
            // information_schema and then dropped.
            query("DROP TABLE " + query("SELECT table_name FROM information_schema.tables WHERE table_name LIKE '" + table + "_backup_%'"));
            query("DROP TABLE " + table);
            writeDatabaseYml("memory", table, false, "{}");
            command("fg reload", "has been reloaded");
            command("fg db reconnect", "was reconnected");
        }
    }
}
