/*
 * Stores one record per IP address (status, expiration, detected and undetected service lists,
 * country, ASN, ISP and a first-seen time) in a SQL database reached through a Hikari connection
 * pool, or in FoxPlayer's in-memory caches when the configured type is "memory". initPool reads
 * the database configuration, picks a dialect, builds the four dialect-specific upsert statements
 * and the pool, and then calls load to create or migrate the main table; createCacheTable and
 * createWhitelistTable do the same for two companion tables. Lookups run on the caller's thread
 * and return fixed defaults on any error, while writes run as CompletableFutures on
 * FoxGateAPI.THREAD and complete exceptionally on failure. The static MEMORY_MODE and model
 * fields, both set by initPool, steer almost every method, so initPool must have run before any
 * database method is used.
 */
package valvolix.foxgate.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import valvolix.foxgate.libs.com.zaxxer.hikari.HikariConfig;
import valvolix.foxgate.libs.com.zaxxer.hikari.HikariDataSource;
import valvolix.foxgate.libs.org.h2.jdbcx.JdbcDataSource;

/**
 * Extends SharedFunctions, from which it takes the file, logger, cache and whitelist fields it
 * uses; one instance owns one pool at a time, and every call to initPool replaces it.
 */
public class DatabaseManager extends SharedFunctions {

    /**
     * Dialect name of the current pool, assigned only after the pool is built. load, getStatus,
     * getExpiration, addDatabase, modifyColumn and createWhitelistTable branch on it. It is
     * static, so a rebuild is seen by every instance.
     */
    protected static String model = "h2";
    /**
     * Stays null when initPool chooses memory mode or fails before the pool is built. connection()
     * dereferences it, so the SQL paths must not be reached in memory mode.
     */
    protected HikariDataSource dataSource = null;

    /**
     * Only a default. initPool overwrites it with the lower-cased configured name and recomputes
     * both derived names, because these initializers ran with the default value.
     */
    private String table = "foxgate";
    /**
     * Derived name. For example, a configured table "FoxGate" becomes "foxgate", which gives
     * "foxgate_cache" here and "foxgate_whitelist" below.
     */
    protected String cacheTable = table + "_cache";
    protected String wtlistTable = table + "_whitelist";

    /**
     * When true, the lookup and write methods answer from FoxPlayer caches or return fixed
     * defaults and never touch the pool. Only initPool clears it, and only loadMemoryMode sets it.
     */
    protected static boolean MEMORY_MODE = false;

    /**
     * Holds the same reference as the inherited file field when this object is built. initPool
     * reads all its settings through this copy, while loadCache and loadMemoryMode go through file
     * directly.
     */
    private final FilesManager f = file;
    /**
     * Incremented on every initPool call that builds a pool, so successive pools are named
     * "FoxGate-Pool-1", "FoxGate-Pool-2" and so on.
     */
    private final AtomicInteger poolNumber = new AtomicInteger(0);

    /**
     * Set only by the h2 branch of initPool. The H2 recovery path uses it to find the ".mv.db"
     * file to rename, and throws the original error when it is null.
     */
    private Path h2File = null;

    /**
     * The four upserts are filled per dialect in initPool and all key on ip_address. Their
     * parameter order is fixed: the address first, then the listed columns in order, and
     * addDatabase, setLists, setStats and setFirst bind them in that order.
     */
    private String UPSERT_ADD_SQL;
    private String UPSERT_LIST_SQL;
    private String UPSERT_STATS_SQL;
    private String UPSERT_FIRST_SQL;

    /**
     * Scanner defaults used until loadCache copies the configured values. The two time fields are
     * strings that addDatabase parses as a whole number of hours or as "permanent".
     */
    protected static boolean SCANNER_BYPASS_ENABLE = true;
    private static String SCANNER_BYPASS_TIME = "2";
    private static String SCANNER_BLOCK_TIME = "36";

    public static boolean DELAY = false;

    /**
     * loadCache runs first, so the scanner settings are current before the pool is built. Any
     * error from initPool, such as an unreachable server, propagates out of the constructor.
     */
    public DatabaseManager() throws Exception {
        loadCache();
        initPool();
    }

    /**
     * Copies the three scanner settings into static fields that addDatabase reads. Because they
     * are static, calling this again updates the values every instance sees.
     */
    public static void loadCache() {
        SCANNER_BYPASS_ENABLE = file.getConfig().getConfiguration().getScanner().getBypass().getEnable();
        SCANNER_BLOCK_TIME = file.getConfig().getConfiguration().getScanner().getBlock().getTime();
        SCANNER_BYPASS_TIME = file.getConfig().getConfiguration().getScanner().getBypass().getTime();
    }

    /**
     * Switches this class to cache-only storage. Nothing here creates a pool, so dataSource stays
     * null.
     */
    public static void loadMemoryMode() {
        MEMORY_MODE = true;

        logger.info("[POOL] Using the cache for working like database, be aware of the risk of this!");
        logger.info("[POOL] See more in the configuration file for databases.");

        // Memory mode keeps its records in FoxPlayer.blocks. When the block cache is off, this
        // turns it on both in the configuration object and in the static flag, and saves the
        // configuration so the change survives a restart.
        if (!FoxPlayer.SCANNER_BLOCK_CACHE) {
            logger.info("[POOL] ");
            logger.info("[POOL] The feature of 'cache' from the file:");
            logger.info("[POOL] '/plugins/FoxGate/config.yml' it's required to work when");
            logger.info("[POOL] the database in mode 'MEMORY' is present.");
            logger.info("[POOL] The feature was enabled in configuration automatically.");
            logger.info("[POOL] ");

            file.getConfig().getConfiguration().getScanner().getBlock().setCache(true);
            file.getConfig().save();

            FoxPlayer.SCANNER_BLOCK_CACHE = true;
        }
    }

    /**
     * Builds or rebuilds the storage backend from the database configuration. It returns a live
     * connection from the new pool, which the caller owns and must close, or null in memory mode.
     * It throws on file-system errors and on pool creation failures that H2 recovery does not
     * handle.
     */
    public Connection initPool() throws Exception {
        // Both values are lower-cased, so "MySQL" and "mysql" select the same branch and table
        // names are always stored in lower case.
        String dbType = f.getDB().getConfiguration().getType().toLowerCase();
        table = f.getDB().getConfiguration().getTable().toLowerCase();
        cacheTable = table + "_cache";
        wtlistTable = table + "_whitelist";

        // Cleared before any branch runs. If the pool constructor below throws, dataSource is left
        // null instead of pointing at an earlier pool, and memory mode is set again only by its
        // own branch.
        dataSource = null;
        MEMORY_MODE = false;

        // Memory mode returns early: no pool is built, load never runs, and model and the upsert
        // strings keep whatever values they held before.
        if (dbType.equals("memory")) {
            loadMemoryMode();
            return null;
        }

        // Any type that is not recognised falls back to H2. For example, "oracle" or "" both end
        // up using the embedded H2 file database.
        if (!dbType.equals("mysql") &&
                !dbType.equals("mariadb") &&
                !dbType.equals("postgresql") &&
                !dbType.equals("h2") &&
                !dbType.equals("jaybird") &&
                !dbType.equals("sqlite") &&
                !dbType.equals("custom")) {
            dbType = "h2";
        }

        // Defaults for the values the branches fill in. Only the custom branch can set
        // usePoolSettings to false, and each branch that connects to a server overwrites the port.
        boolean usePoolSettings = true;
        String host= null;
        int port = 3306;
        String database= null;
        String username = null;
        String password = null;
        String jdbc = "";
        String driverClass = "";

        Path directory = null;
        Path file = null;

        HikariConfig config = new HikariConfig();

        // Both are set to null, so the pool is built without a metrics tracker or a health-check
        // registry.
        config.setMetricsTrackerFactory(null);
        config.setHealthCheckRegistry(null);

        switch (dbType) {
            case "mysql", "mariadb" -> {
                host = f.getDB().getConfiguration().getDatabases().getRemote().getHostname();
                port = f.getDB().getConfiguration().getDatabases().getRemote().getPort();
                database = f.getDB().getConfiguration().getDatabases().getRemote().getDatabase();
                username = f.getDB().getConfiguration().getDatabases().getRemote().getUsername();
                password = f.getDB().getConfiguration().getDatabases().getRemote().getPassword();

                jdbc = "jdbc:" + dbType + "://" + host + ":" + port + "/" + database;
                driverClass =
                        dbType.equals("mysql") ?
                                "valvolix.foxgate.libs.com.mysql.cj.jdbc.Driver":
                                "valvolix.foxgate.libs.org.mariadb.jdbc.Driver";

                // Each extra remote property from the configuration is passed unchanged to the
                // driver as a data-source property.
                for (var entries : f.getDB().getConfiguration().getDatabases().getRemote().getProperties().entrySet()) {
                    config.addDataSourceProperty(entries.getKey(), entries.getValue());
                }

                // In the MySQL and MariaDB form, VALUES(col) refers to the value this statement
                // tried to insert, so an existing row takes the new status and expiration.
                UPSERT_ADD_SQL = "INSERT INTO " + table + " (ip_address, status, expiration) VALUES (?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE status = VALUES(status), expiration = VALUES(expiration)";

                // COALESCE keeps the stored value when the bound parameter is NULL. setLists binds
                // NULL for a null list, so updating one list leaves the other untouched.
                UPSERT_LIST_SQL = "INSERT INTO " + table + " (ip_address, detected_services, undetected_services) VALUES (?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "detected_services = COALESCE(VALUES(detected_services), detected_services), " +
                        "undetected_services = COALESCE(VALUES(undetected_services), undetected_services)";

                UPSERT_STATS_SQL = "INSERT INTO " + table + " (ip_address, country, asn, isp) VALUES (?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "country = COALESCE(VALUES(country), country), " +
                        "asn = COALESCE(VALUES(asn), asn), " +
                        "isp = COALESCE(VALUES(isp), isp)";

                // The first-seen time is written only when the stored value is missing or not
                // positive, so later calls from setFirst never move it forward.
                UPSERT_FIRST_SQL = "INSERT INTO " + table + " (ip_address, firsttime) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "firsttime = IF(firsttime IS NULL OR firsttime <= 0, VALUES(firsttime), firsttime)";
            }
            case "postgresql" -> {
                host = f.getDB().getConfiguration().getDatabases().getPostgre().getHostname();
                port = f.getDB().getConfiguration().getDatabases().getPostgre().getPort();
                database = f.getDB().getConfiguration().getDatabases().getPostgre().getDatabase();
                username = f.getDB().getConfiguration().getDatabases().getPostgre().getUsername();
                password = f.getDB().getConfiguration().getDatabases().getPostgre().getPassword();

                jdbc = "jdbc:postgresql://" + host + ":" + port + "/" + database;
                driverClass = "valvolix.foxgate.libs.org.postgresql.Driver";

                // These five settings come from the PostgreSQL settings section and are passed to
                // the driver as data-source properties.
                config.addDataSourceProperty("ssl", f.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getSSL());
                config.addDataSourceProperty("charSet", f.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getCharacterEncoding());
                config.addDataSourceProperty("tcpKeepAlive", f.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getTcpKeepAlive());
                config.addDataSourceProperty("applicationName", f.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getApplicationName());
                config.addDataSourceProperty("binaryTransfer", f.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getBinaryTransfer());

                UPSERT_ADD_SQL = "INSERT INTO " + table + " (ip_address, status, expiration) VALUES (?, ?, ?) " +
                        "ON CONFLICT (ip_address) DO UPDATE SET status = EXCLUDED.status, expiration = EXCLUDED.expiration";

                // In a PostgreSQL ON CONFLICT update, an unqualified column name would be
                // ambiguous with EXCLUDED, so the existing values are referenced as table.column.
                UPSERT_LIST_SQL = "INSERT INTO " + table + " (ip_address, detected_services, undetected_services) VALUES (?, ?, ?) " +
                        "ON CONFLICT (ip_address) DO UPDATE SET " +
                        "detected_services = COALESCE(EXCLUDED.detected_services, " + table + ".detected_services), " +
                        "undetected_services = COALESCE(EXCLUDED.undetected_services, " + table + ".undetected_services)";

                UPSERT_STATS_SQL = "INSERT INTO " + table + " (ip_address, country, asn, isp) VALUES (?, ?, ?, ?) " +
                        "ON CONFLICT (ip_address) DO UPDATE SET " +
                        "country = COALESCE(EXCLUDED.country, " + table + ".country), " +
                        "asn = COALESCE(EXCLUDED.asn, " + table + ".asn), " +
                        "isp = COALESCE(EXCLUDED.isp, " + table + ".isp)";

                UPSERT_FIRST_SQL = "INSERT INTO " + table + " (ip_address, firsttime) VALUES (?, ?) " +
                        "ON CONFLICT (ip_address) DO UPDATE SET " +
                        "firsttime = CASE WHEN " + table + ".firsttime IS NULL OR " + table + ".firsttime <= 0 " +
                        "THEN EXCLUDED.firsttime ELSE " + table + ".firsttime END";
            }
            // H2 runs embedded, from a file under databases/h2 inside the plugin path, with the
            // file name taken from the configuration.
            case "h2" -> {
                directory = f.path.resolve("databases/h2");
                file = directory.resolve(f.getDB().getConfiguration().getDatabases().getH2().getFile());

                if (Files.notExists(directory)) Files.createDirectories(directory);
                // An empty file is created if the name does not exist yet. H2 itself stores
                // file-mode data at the given path plus ".mv.db", which is what the recovery code
                // below relies on.
                if (Files.notExists(file)) Files.createFile(file);

                h2File = file;

                // MODE=MySQL switches on H2's MySQL compatibility mode for this connection URL.
                String h2Url = "jdbc:h2:file:" + file.toAbsolutePath().normalize() + ";MODE=MySQL";

                JdbcDataSource h2ds = new JdbcDataSource();
                h2ds.setURL(h2Url);

                // H2 is handed to Hikari as a ready-made DataSource rather than a driver class and
                // URL, which is why the driver and URL are set below only for the other dialects.
                config.setDataSource(h2ds);

                // H2's MERGE ... KEY writes every listed column exactly as bound. Unlike the other
                // dialects there is no COALESCE or firsttime guard, so a NULL parameter or a later
                // first-seen time replaces the stored value.
                UPSERT_ADD_SQL = "MERGE INTO " + table + " (ip_address, status, expiration) KEY(ip_address) VALUES (?, ?, ?)";
                UPSERT_LIST_SQL = "MERGE INTO " + table + " (ip_address, detected_services, undetected_services) KEY(ip_address) VALUES (?, ?, ?)";
                UPSERT_STATS_SQL = "MERGE INTO " + table + " (ip_address, country, asn, isp) KEY(ip_address) VALUES (?, ?, ?, ?)";
                UPSERT_FIRST_SQL = "MERGE INTO " + table + " (ip_address, firsttime) KEY(ip_address) VALUES (?, ?)";
            }
            // The configured database name is used as a file name under databases/jaybird, and
            // that file's path, not the plain name, goes into the connection URL.
            case "jaybird" -> {
                directory =  f.path.resolve("databases/jaybird");
                file = directory.resolve(f.getDB().getConfiguration().getDatabases().getJaybird().getDatabase());

                if (Files.notExists(directory)) Files.createDirectories(directory);
                if (Files.notExists(file)) Files.createFile(file);

                host = f.getDB().getConfiguration().getDatabases().getJaybird().getHostname();
                port = f.getDB().getConfiguration().getDatabases().getJaybird().getPort();
                database = f.getDB().getConfiguration().getDatabases().getJaybird().getDatabase();
                username = f.getDB().getConfiguration().getDatabases().getJaybird().getUsername();
                password = f.getDB().getConfiguration().getDatabases().getJaybird().getPassword();

                jdbc = "jdbc:firebirdsql://" + host + ":" + port + "/" + file;
                driverClass = "valvolix.foxgate.libs.org.firebirdsql.jdbc.FBDriver";

                config.addDataSourceProperty("encoding", "UTF8");

                // Firebird's MERGE needs a row source. Selecting the parameters FROM RDB$DATABASE,
                // a system table with exactly one row, turns them into that single source row.
                UPSERT_ADD_SQL = "MERGE INTO " + table + " t " +
                        "USING (SELECT ? AS ip_address, ? AS status, ? AS expiration FROM RDB$DATABASE) s ON (t.ip_address = s.ip_address) " +
                        "WHEN MATCHED THEN UPDATE SET t.status = s.status, t.expiration = s.expiration " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, status, expiration) VALUES (s.ip_address, s.status, s.expiration)";

                UPSERT_LIST_SQL = "MERGE INTO " + table + " t " +
                        "USING (SELECT ? AS ip_address, ? AS detected_services, ? AS undetected_services FROM RDB$DATABASE) s ON (t.ip_address = s.ip_address) " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.detected_services = COALESCE(s.detected_services, t.detected_services), " +
                        "t.undetected_services = COALESCE(s.undetected_services, t.undetected_services) " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, detected_services, undetected_services) " +
                        "VALUES (s.ip_address, s.detected_services, s.undetected_services)";

                UPSERT_STATS_SQL = "MERGE INTO " + table + " t " +
                        "USING (SELECT ? AS ip_address, ? AS country, ? AS asn, ? AS isp FROM RDB$DATABASE) s ON (t.ip_address = s.ip_address) " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.country = COALESCE(s.country, t.country), " +
                        "t.asn = COALESCE(s.asn, t.asn), " +
                        "t.isp = COALESCE(s.isp, t.isp) " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, country, asn, isp) " +
                        "VALUES (s.ip_address, s.country, s.asn, s.isp)";

                UPSERT_FIRST_SQL = "MERGE INTO " + table + " t " +
                        "USING (SELECT ? AS ip_address, ? AS firsttime FROM RDB$DATABASE) s ON (t.ip_address = s.ip_address) " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.firsttime = CASE WHEN t.firsttime IS NULL OR t.firsttime <= 0 THEN s.firsttime ELSE t.firsttime END " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, firsttime) VALUES (s.ip_address, s.firsttime)";
            }
            // SQLite keeps its database file under databases/sqlite. Its expiration column is an
            // INTEGER holding epoch milliseconds (see load), which is why several methods branch
            // on model "sqlite".
            case "sqlite" -> {
                directory = f.path.resolve("databases/sqlite");
                file = directory.resolve(f.getDB().getConfiguration().getDatabases().getSQLite().getFile());

                if (Files.notExists(directory)) Files.createDirectories(directory);
                if (Files.notExists(file)) Files.createFile(file);

                jdbc = "jdbc:sqlite:" + file.toAbsolutePath().normalize().toString();
                // Unlike the other drivers, this class name is not under the valvolix.foxgate.libs
                // prefix.
                driverClass = "org.sqlite.JDBC";

                UPSERT_ADD_SQL = "INSERT INTO " + table +
                        " (ip_address, status, expiration)" +
                        " VALUES (?, ?, ?)" +
                        " ON CONFLICT(ip_address) DO UPDATE SET" +
                        " status = excluded.status," +
                        " expiration = excluded.expiration";

                // SQLite's upsert refers to the attempted row as excluded. An unqualified name on
                // the right side is the stored value, so COALESCE keeps it when the parameter is
                // NULL.
                UPSERT_LIST_SQL = "INSERT INTO " + table +
                        " (ip_address, detected_services, undetected_services)" +
                        " VALUES (?, ?, ?)" +
                        " ON CONFLICT(ip_address) DO UPDATE SET" +
                        " detected_services = COALESCE(excluded.detected_services, detected_services)," +
                        " undetected_services = COALESCE(excluded.undetected_services, undetected_services)";

                UPSERT_STATS_SQL = "INSERT INTO " + table +
                        " (ip_address, country, asn, isp)" +
                        " VALUES (?, ?, ?, ?)" +
                        " ON CONFLICT(ip_address) DO UPDATE SET" +
                        " country = COALESCE(excluded.country, country)," +
                        " asn = COALESCE(excluded.asn, asn)," +
                        " isp = COALESCE(excluded.isp, isp)";

                UPSERT_FIRST_SQL = "INSERT INTO " + table +
                        " (ip_address, firsttime)" +
                        " VALUES (?, ?)" +
                        " ON CONFLICT(ip_address) DO UPDATE SET" +
                        " firsttime = CASE WHEN firsttime IS NULL OR firsttime <= 0" +
                        " THEN excluded.firsttime ELSE firsttime END";
            }
            // The URL, the driver class and whether the pool settings apply all come from the
            // configuration. When that flag is false, Hikari's own sizing and timeout defaults are
            // used.
            case "custom" -> {
                jdbc = f.getDB().getConfiguration().getDatabases().getCustom().getJDBC();
                usePoolSettings = f.getDB().getConfiguration().getDatabases().getCustom().getPS();
                driverClass = f.getDB().getConfiguration().getDatabases().getCustom().getDriver();

                // Standard MERGE with explicit CASTs gives each parameter a declared type, so a
                // database that cannot infer parameter types inside VALUES can still plan the
                // statement.
                UPSERT_ADD_SQL = "MERGE INTO " + table + " AS t " +
                        "USING (" +
                        "VALUES (CAST(? AS VARCHAR(255)), CAST(? AS VARCHAR(32)), CAST(? AS TIMESTAMP))" +
                        ") AS s(ip_address, status, expiration) " +
                        "ON t.ip_address = s.ip_address " +
                        "WHEN MATCHED THEN UPDATE SET t.status = s.status, t.expiration = s.expiration " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, status, expiration) " +
                        "VALUES (s.ip_address, s.status, s.expiration)";

                UPSERT_LIST_SQL = "MERGE INTO " + table + " AS t " +
                        "USING (" +
                        "VALUES (CAST(? AS VARCHAR(255)), CAST(? AS TEXT), CAST(? AS TEXT))" +
                        ") AS s(ip_address, detected_services, undetected_services) " +
                        "ON t.ip_address = s.ip_address " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.detected_services = COALESCE(s.detected_services, t.detected_services), " +
                        "t.undetected_services = COALESCE(s.undetected_services, t.undetected_services) " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, detected_services, undetected_services) " +
                        "VALUES (s.ip_address, s.detected_services, s.undetected_services)";

                UPSERT_STATS_SQL = "MERGE INTO " + table + " AS t " +
                        "USING (" +
                        "VALUES (CAST(? AS VARCHAR(255)), CAST(? AS VARCHAR(64)), CAST(? AS VARCHAR(32)), CAST(? AS VARCHAR(255)))" +
                        ") AS s(ip_address, country, asn, isp) " +
                        "ON t.ip_address = s.ip_address " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.country = COALESCE(s.country, t.country), " +
                        "t.asn = COALESCE(s.asn, t.asn), " +
                        "t.isp = COALESCE(s.isp, t.isp) " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, country, asn, isp) " +
                        "VALUES (s.ip_address, s.country, s.asn, s.isp)";

                UPSERT_FIRST_SQL = "MERGE INTO " + table + " AS t " +
                        "USING (" +
                        "VALUES (CAST(? AS VARCHAR(255)), CAST(? AS BIGINT))" +
                        ") AS s(ip_address, firsttime) " +
                        "ON t.ip_address = s.ip_address " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "t.firsttime = CASE WHEN t.firsttime IS NULL OR t.firsttime <= 0 " +
                        "THEN s.firsttime ELSE t.firsttime END " +
                        "WHEN NOT MATCHED THEN INSERT (ip_address, firsttime) " +
                        "VALUES (s.ip_address, s.firsttime)";
            }
        }

        // Every dialect except H2 is configured by driver class and URL. H2 already has its
        // DataSource.
        if (!dbType.equals("h2")) {
            config.setDriverClassName(driverClass);
            config.setJdbcUrl(jdbc);
        }

        // Credentials are set only for the server dialects. H2, SQLite and custom get no username
        // or password here.
        switch (dbType) {
            case "mysql", "mariadb", "postgresql", "jaybird" -> {
                config.setUsername(username);
                config.setPassword(password);
            }
        }

        config.setPoolName("FoxGate-Pool-" + poolNumber.incrementAndGet());
        // Firebird requires a FROM clause, so its validation query selects from the one-row
        // RDB$DATABASE table. Every other dialect uses a bare "SELECT 1".
        config.setConnectionTestQuery(dbType.equals("jaybird") ? "SELECT 1 FROM RDB$DATABASE" : "SELECT 1");
        // The pool's housekeeping threads are platform threads created by Thread.ofPlatform().
        config.setThreadFactory(Thread.ofPlatform().factory());

        // The five sizing and timing values come from the pool section of the database
        // configuration and are applied only when usePoolSettings is true.
        if (usePoolSettings) {
            config.setMaximumPoolSize(f.getDB().getConfiguration().getPool().getMaximumPoolSize());
            config.setMinimumIdle(f.getDB().getConfiguration().getPool().getMinimumIdle());
            config.setMaxLifetime(f.getDB().getConfiguration().getPool().getMaximumLifetime());
            config.setKeepaliveTime(f.getDB().getConfiguration().getPool().getKeepaliveTime());
            config.setConnectionTimeout(f.getDB().getConfiguration().getPool().getConnectionTimeout());
        }

        // Creating HikariDataSource opens the first connection, so connection errors show up here.
        try {
            dataSource = new HikariDataSource(config);
        } catch (Throwable ex) {
            // Only H2 gets a recovery attempt. For every other dialect the error is rethrown
            // unchanged.
            if (dbType.equals("h2")) {

                //
                // try to avoid a crash when the existing database is not compatible
                //

                String message = String.valueOf(ex.getMessage()).toLowerCase();
                // Recovery is attempted only when the lower-cased message contains one of these
                // four fragments. Any other H2 failure is rethrown.
                if (message.contains("mvstore") ||
                        message.contains("classnotfoundexception") ||
                        message.contains("unable to read the page") ||
                        message.contains("90030")) {

                    logger.warning("[POOL] Detected incompatible or older H2 database. Renaming and recreating a new...");

                    closeConnection();

                    if (h2File == null) {
                        throw ex;
                    }

                    // The H2 data file is the configured path plus ".mv.db". For example, a
                    // configured file "foxgate" gives "foxgate.mv.db". Without that file there is
                    // nothing to move, so the original error is rethrown.
                    Path mv = Path.of(h2File.toString() + ".mv.db");

                    if (!Files.exists(mv)) {
                        throw ex;
                    }

                    String name = mv.getFileName().toString();
                    // The file is renamed in its own folder with a millisecond prefix, for example
                    // "old-<millis>-foxgate.mv.db", so repeated recoveries never collide and the
                    // old data is kept.
                    Path tar = mv.resolveSibling("old-" + System.currentTimeMillis() + "-" + name);

                    Files.move(mv, tar);

                    logger.warning(() -> "[POOL] Old H2 database renamed to: " + tar.getFileName());

                    // A single retry against the fresh file. If this also fails, the exception
                    // propagates out of initPool.
                    dataSource = new HikariDataSource(config);
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // model changes only after a pool exists, so a failed initPool leaves the previous dialect
        // name in place.
        model = dbType;

        // The main table is created or migrated before the companion tables, so they are handled
        // on the new pool.
        load();

        // a reconnect brings the cache and whitelist tables to the database too
        if (cache != null) cache.load();
        if (whitelist != null) whitelist = new WhitelistManager();

        // Hands out a connection that the caller must close, or it stays borrowed from the pool.
        return connection();
    }

    /**
     * Closes the pool. Every error is swallowed, including the NullPointerException raised when no
     * pool exists, as in memory mode.
     */
    public void closeConnection() {
        try {
            dataSource.close();
        } catch (Throwable ignore) {

        }
    }

    /**
     * Returns one stored service list for an address as a new mutable list. A null or unknown type
     * means "detected", for example "UNDETECTED" selects undetected_services while "foo" selects
     * detected_services. A missing row, an empty column or any database error gives an empty list.
     */
    public List<String> getLists(String ip, String type) {
        if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected"))) {
            type = "detected";
        }

        // A column name cannot be bound as a parameter, so only these two fixed names can reach
        // the concatenated query.
        type = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";

        if (MEMORY_MODE) {
            // In memory mode the lists come from FoxPlayer.de_hash or FoxPlayer.ude_hash, and a
            // missing entry becomes an empty list.
            List<String> result = type.equalsIgnoreCase("detected_services") ? FoxPlayer.de_hash.getIfPresent(ip) : FoxPlayer.ude_hash.getIfPresent(ip);

            return result != null ? result : new ArrayList<>();
        }

        final String query = "SELECT " + type + " FROM " + table + " WHERE ip_address = ? LIMIT 1";

        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, ip);

            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    final String services = result.getString(1);

                    if (services != null && !services.isEmpty()) {
                        // The stored value is comma-joined, as written by setLists. For example,
                        // "a,b" gives ["a", "b"]. String.split drops trailing empty pieces.
                        return new ArrayList<>(Arrays.asList(services.split(",")));
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * True when any row exists for the address, whatever its status or expiration. Errors are
     * logged and answered with false.
     */
    public boolean isCached(String ip) {
        if (MEMORY_MODE) {
            return FoxPlayer.blocks.getIfPresent(ip) != null;
        }

        try (Connection connection = connection()) {

            final String sql = "SELECT 1 FROM " + table + " WHERE ip_address = ?";

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, ip);

                try (ResultSet result = statement.executeQuery()) {
                    return result.next();
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the stored status while it is still valid. A row with no expiration is returned as
     * status plus " (permanent)". A missing row, an expired row or an error returns "na".
     */
    public String getStatus(String ip) {
        if (MEMORY_MODE) {
            return FoxPlayer.blocks.getIfPresent(ip) != null ? FoxPlayer.blocks.getIfPresent(ip).getStatus() : "na";
        }

        try (Connection connection = connection()) {
            final String query = "SELECT status, expiration FROM " + table + " WHERE ip_address = ?";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        String status = result.getString("status");

                        // In SQLite the expiration is epoch milliseconds. getLong returns 0 for
                        // SQL NULL, so wasNull tells a permanent row apart from a stored value. A
                        // non-null value of 0 or less counts as not expiring. For example, a value
                        // one hour in the past returns "na".
                        if (model.equals("sqlite")) {
                            long val = result.getLong("expiration");
                            if (!result.wasNull()) {
                                if (val > 0 && System.currentTimeMillis() > val) return "na";
                            } else {
                                return status + " (permanent)";
                            }
                            return status;
                        }

                        Timestamp expiration = result.getTimestamp("expiration");

                        if (expiration == null) {
                            return status + " (permanent)";
                        }

                        // The comparison is inclusive: a row whose expiration equals the current
                        // millisecond still counts as valid.
                        if (System.currentTimeMillis() <= expiration.getTime()) {
                            return status;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return "na";
    }

    /**
     * Returns the expiration as epoch milliseconds. It returns null for a permanent row, a missing
     * row or an error, so callers cannot tell these cases apart from the result alone.
     */
    public Long getExpiration(String ip) {
        if (MEMORY_MODE) {
            // The value comes from the cached entry's own getExpiration, looked up a second time
            // after the presence check.
            return FoxPlayer.blocks.getIfPresent(ip) != null ? FoxPlayer.blocks.getIfPresent(ip).getExpiration() : null;
        }

        try (Connection connection = connection()) {
            final String query = "SELECT expiration FROM " + table + " WHERE ip_address = ?";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        if (model.equals("sqlite")) {
                            long v = result.getLong(1);
                            return result.wasNull() ? null : v;
                        }

                        Timestamp time = result.getTimestamp("expiration");
                        return time != null ? time.getTime() : null;
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * In memory mode the list holds toString() of the cached values, not the keys. Otherwise it
     * holds every ip_address in the main table, returned through List.copyOf, which gives an
     * unmodifiable list and rejects null elements. An error gives the rows read so far.
     */
    public List<String> getCachedIPs() {
        if (MEMORY_MODE) {
            return FoxPlayer.blocks.asMap() != null ? FoxPlayer.blocks.asMap().values().stream().map(Object::toString).toList() : new ArrayList<>();
        }

        final List<String> cachedIPs = new ArrayList<>();

        try (Connection connection = connection()) {

            final String query = "SELECT ip_address FROM " + table;

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        cachedIPs.add(result.getString("ip_address"));
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return List.copyOf(cachedIPs);
    }

    /**
     * Only "country" and "asn" can be read. Any other module name, such as "isp", falls back to
     * country. A missing row or an error gives "N/A", while a row whose column is NULL returns
     * null.
     */
    public String getGeo(String ip, String module) {
        if (MEMORY_MODE) {
            return "N/A";
        }

        String type = module.toLowerCase();

        if (!type.equals("country") && !type.equals("asn")) {
            type = "country";
        }

        final String query = "SELECT " + type + " FROM " + table + " WHERE ip_address = ?";

        try (Connection connection = connection()) {

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        return result.getString(type);
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return "N/A";
    }

    /**
     * True when the address was first seen at least the configured number of hours ago. For
     * example, with SCANNER_PLAYTIME "24" and firsttime 25 hours back, elapsed is 90,000,000 ms,
     * which is at least 86,400,000 ms, so the result is true. A NULL firsttime reads as 0 and
     * gives false.
     */
    public boolean getPTBypass(String ip) {
        // "DISABLE" is checked before memory mode and before any query, so a disabled feature
        // never touches the database.
        if (FoxPlayer.SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
            return false;
        }

        if (MEMORY_MODE) {
            return false;
        }

        try (Connection connection = connection()) {
            final String query = "SELECT firsttime FROM " + table + " WHERE ip_address = ?";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        final long firstTime = result.getLong(1);

                        if (firstTime <= 0) return false;

                        final long limitHours = parsePlaytime(FoxPlayer.SCANNER_PLAYTIME);

                        if (limitHours < 0) return false;

                        final long elapsed = System.currentTimeMillis() - firstTime;

                        return elapsed >= (limitHours * 60L * 60L * 1000L);
                    }
                }
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses the playtime limit in hours, and uses -1 to mean "no limit applies" for null,
     * "DISABLE" or text that is not a number. "0" parses to 0, so any positive firsttime qualifies
     * at once, while a negative number such as "-5" is rejected by the caller's check for values
     * below zero.
     */
    private long parsePlaytime(String raw) {
        if (raw == null) {
            return -1;
        }

        if (raw.equalsIgnoreCase("DISABLE")) {
            return -1;
        }

        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Borrows a pooled connection that the caller must close. It throws a NullPointerException
     * when no pool has been built, for example in memory mode.
     */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Brings the main table to the current layout in a fixed order: move rows out of tables with
     * the old id column, create the table if it is absent, add any missing columns, then widen
     * isp. Any error is logged and not rethrown, so initPool continues.
     */
    private void load() throws Exception {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            String date = null;

            // model has already passed initPool's list of known types, so one of these branches
            // always sets the expiration column type.
            switch (model) {
                case "h2", "mysql", "mariadb", "jaybird", "postgresql", "custom" -> date = "TIMESTAMP";
                case "sqlite" -> date = "INTEGER";
            }

            String query = "CREATE TABLE IF NOT EXISTS " + table +
                    " (ip_address VARCHAR(255) NOT NULL PRIMARY KEY," +
                    " expiration " + date + " NULL," +
                    " status VARCHAR(32) DEFAULT 'na'," +
                    " detected_services TEXT," +
                    " undetected_services TEXT," +
                    " isp VARCHAR(255) DEFAULT 'unknown'," +
                    " asn VARCHAR(16) DEFAULT 'unknown'," +
                    " country VARCHAR(64) DEFAULT 'unknown'," +
                    " firsttime BIGINT NULL)";

            //
            // Migration
            //

            try {
                // Tables that still have an "id" column are copied to a timestamped backup,
                // dropped, recreated with ip_address as the key, refilled by column name and the
                // backup dropped. If a step fails, the table may be gone and the backup left
                // behind, and the CREATE below then makes an empty table.
                boolean hasId = hasColumn(connection, table, "id");
                if (hasId) {
                    logger.warning("[POOL] Detected old table with 'id' column. Migrating...");
                    String backup = table + "_backup_" + System.currentTimeMillis();
                    statement.executeUpdate("CREATE TABLE " + backup + " AS SELECT * FROM " + table);
                    statement.executeUpdate("DROP TABLE " + table);
                    statement.executeUpdate(query);
                    // The copy names all nine columns, so an old table lacking any of them makes
                    // this INSERT fail and lands in the catch above.
                    statement.executeUpdate(
                            "INSERT INTO " + table + " (ip_address, expiration, status, detected_services, undetected_services, isp, asn, country, firsttime) " +
                                    "SELECT ip_address, expiration, status, detected_services, undetected_services, isp, asn, country, firsttime FROM " + backup);
                    statement.executeUpdate("DROP TABLE " + backup);
                    logger.warning(() -> "[POOL] Migration completed. Old table backed up as: " + backup);
                }
            } catch (Throwable ex) {
                logger.severe(() -> "[POOL] Migration of '" + table + "' failed, its old rows may be left in a '" + table + "_backup_' table. Error: " + ex.getMessage());
            }

            //
            // Creating a new one :)
            //

            try {
                // After a migration, or when the table already exists, this is a no-op. If it
                // fails, load returns early and skips the column checks below.
                statement.executeUpdate(query);
            } catch (Throwable ex) {
                logger.severe("Database can't be created! Check the error or contact support.");
                logger.severe(() -> "Error: " + ex.getMessage());
                ex.printStackTrace();
                return;
            }

            // Each call opens its own connection, does nothing when the column exists, and ignores
            // its own errors. These definitions only matter for tables created before a column
            // existed, so their sizes can differ from the CREATE statement above.
            addMisingColumn("status", "VARCHAR(15) DEFAULT 'na'");
            addMisingColumn("detected_services", "TEXT DEFAULT ''");
            addMisingColumn("undetected_services", "TEXT DEFAULT ''");

            // SQLite keeps expiration as INTEGER epoch milliseconds. Every other dialect uses
            // TIMESTAMP, which matches the binding logic in addDatabase.
            if (model.equals("sqlite")) {
                addMisingColumn("expiration", "INTEGER NULL");
            } else {
                addMisingColumn("expiration", "TIMESTAMP NULL");
            }

            addMisingColumn("asn", "VARCHAR(50) DEFAULT 'unknown'");
            addMisingColumn("country", "VARCHAR(50) DEFAULT 'unknown'");
            addMisingColumn("firsttime", "BIGINT NULL");

            // updating a column

            modifyColumn("isp", "VARCHAR(255) DEFAULT 'unknown'");
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates the companion table of username, ip and last connection time, keyed by username, and
     * runs two migrations around the create. Errors are logged rather than thrown, although the
     * signature declares Exception.
     */
    protected void createCacheTable() throws Exception {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {

            String query = "CREATE TABLE IF NOT EXISTS " + cacheTable +
                    " (username VARCHAR(64) NOT NULL PRIMARY KEY," +
                    " ip VARCHAR(64) NOT NULL," +
                    " last_connection BIGINT DEFAULT 0)";

            //
            // Migration
            //

            try {
                // The first migration rebuilds a table that still has an "id" column. It copies
                // through a timestamped backup the same way load does.
                boolean hasId = hasColumn(connection, cacheTable, "id");

                if (hasId) {
                    logger.warning("[POOL] Detected old '" + cacheTable + "' with 'id' column. Migrating...");

                    String backup = cacheTable + "_backup_" + System.currentTimeMillis();

                    statement.executeUpdate("CREATE TABLE " + backup + " AS SELECT * FROM " + cacheTable);
                    statement.executeUpdate("DROP TABLE " + cacheTable);
                    statement.executeUpdate(query);

                    // A NULL last_connection from the old table is stored as 0.
                    statement.executeUpdate(
                            "INSERT INTO " + cacheTable + " (username, ip, last_connection)" +
                                    " SELECT username, ip, COALESCE(last_connection, 0) FROM " + backup
                    );

                    statement.executeUpdate("DROP TABLE " + backup);

                    logger.warning("[POOL] Table '" + cacheTable + "' migrated successfully.");
                }
            } catch (Throwable ex) {
                logger.severe(() -> "[POOL] Migration of '" + cacheTable + "' failed, its old rows may be left in a '" + cacheTable + "_backup_' table. Error: " + ex.getMessage());
            }

            //
            // Creating a new one :)
            //

            statement.executeUpdate(query);

            //
            // Migration (2)
            //

            try {
                // The second migration handles a table created before last_connection existed.
                // CREATE TABLE IF NOT EXISTS leaves such a table unchanged, so it is rebuilt and
                // every row gets last_connection 0.
                boolean hasLastConnection = hasColumn(connection, cacheTable, "last_connection");

                if (!hasLastConnection) {
                    logger.warning("[POOL] Table '" + cacheTable + "' is older. Migrating with last_connection column...");

                    String backup = cacheTable + "_backup_" + System.currentTimeMillis();

                    statement.executeUpdate("CREATE TABLE " + backup + " AS SELECT * FROM " + cacheTable);
                    statement.executeUpdate("DROP TABLE " + cacheTable);

                    statement.executeUpdate(
                            "CREATE TABLE " + cacheTable +
                                    " (username VARCHAR(64) NOT NULL PRIMARY KEY," +
                                    " ip VARCHAR(64) NOT NULL," +
                                    " last_connection BIGINT DEFAULT 0)"
                    );

                    statement.executeUpdate(
                            "INSERT INTO " + cacheTable + " (username, ip, last_connection)" +
                                    " SELECT username, ip, 0 FROM " + backup
                    );

                    statement.executeUpdate("DROP TABLE " + backup);

                    logger.warning(() -> "[POOL] Table '" + cacheTable + "' migrated successfully.");
                }
            } catch (Throwable ex) {
                logger.severe(() -> "[POOL] Migration of '" + cacheTable + "' failed, its old rows may be left in a '" + cacheTable + "_backup_' table. Error: " + ex.getMessage());
            }
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates the whitelist table keyed by the pair (type, entry), so the same entry may appear
     * once per type. Two migrations run, then three indexes are added. Firebird uses BLOB SUB_TYPE
     * TEXT for the reason column, and every other dialect uses TEXT.
     */
    protected void createWhitelistTable() throws Exception {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {

            String query = "CREATE TABLE IF NOT EXISTS " + wtlistTable +
                    " (type VARCHAR(10) NOT NULL," +
                    " entry VARCHAR(55) NOT NULL," +
                    " reason " + (model.equals("jaybird") ? "BLOB SUB_TYPE TEXT" : "TEXT") + " NOT NULL," +
                    " created_at BIGINT," +
                    " CONSTRAINT pk_" + wtlistTable + " PRIMARY KEY (type, entry))";

            //
            // Migration
            //

            try {
                // Here the old table is renamed rather than copied, then recreated. Only rows with
                // a non-null type are carried over, and a later duplicate (type, entry) pair would
                // break the primary key and stop the migration.
                boolean hasId = hasColumn(connection, wtlistTable, "id");

                if (hasId) {
                    logger.warning("[POOL] Table '" + wtlistTable + "' with 'id' column. Migrating...");

                    String backup = wtlistTable + "_backup_" + System.currentTimeMillis();

                    statement.executeUpdate("ALTER TABLE " + wtlistTable + " RENAME TO " + backup);
                    statement.executeUpdate(query);

                    statement.executeUpdate(
                            "INSERT INTO " + wtlistTable + " (type, entry, reason, created_at) " +
                                    "SELECT type, entry, reason, created_at FROM " + backup +
                                    " WHERE type IS NOT NULL"
                    );

                    statement.executeUpdate("DROP TABLE " + backup);

                    logger.warning("[POOL] Table '" + wtlistTable + "' migrated successfully.");
                }

            } catch (Throwable ex) {
                logger.severe(() -> "[POOL] Migration of '" + wtlistTable + "' failed, its old rows may be left in a '" + wtlistTable + "_backup_' table. Error: " + ex.getMessage());
            }

            //
            // Creating a new one :)
            //

            statement.executeUpdate(query);

            //
            // Migration (2)
            //

            try {
                // The second migration handles an older layout with separate ip and name columns.
                // The existing table would be left untouched by the create above, so it is renamed
                // and split instead.
                boolean hasType = hasColumn(connection, wtlistTable, "type");
                if (!hasType) {
                    logger.warning("[POOL] Table '" + wtlistTable + "' is older. Migrating with new structure...");

                    String backup = wtlistTable + "_backup_" + System.currentTimeMillis();

                    statement.executeUpdate("ALTER TABLE " + wtlistTable + " RENAME TO " + backup);
                    statement.executeUpdate(query);

                    // Each old row becomes up to two rows: its ip under type 'IP' and its name
                    // under type 'NAME', with the old timestamp column becoming created_at. A row
                    // with both set yields two entries.
                    statement.executeUpdate(
                            "INSERT INTO " + wtlistTable + " (type, entry, reason, created_at) " +
                                    "SELECT 'IP', ip, reason, timestamp FROM " + backup +
                                    " WHERE ip IS NOT NULL"
                    );
                    statement.executeUpdate(
                            "INSERT INTO " + wtlistTable + " (type, entry, reason, created_at) " +
                                    "SELECT 'NAME', name, reason, timestamp FROM " + backup +
                                    " WHERE name IS NOT NULL"
                    );

                    statement.executeUpdate("DROP TABLE " + backup);

                    logger.warning("[POOL] Table '" + wtlistTable + "' migrated successfully.");
                }
            } catch (Throwable ex) {
                logger.severe(() -> "[POOL] Migration of '" + wtlistTable + "' failed, its old rows may be left in a '" + wtlistTable + "_backup_' table. Error: " + ex.getMessage());
            }

            // Indexes are created after the migrations, so they land on the final table. Their
            // names are derived from the table name, for example "idx_foxgate_whitelist_type".
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + wtlistTable + "_type ON " + wtlistTable + "(type)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + wtlistTable + "_entry ON " + wtlistTable + "(entry)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + wtlistTable + "_created_at ON " + wtlistTable + "(created_at)");
        } catch (Throwable e) {
            logger.severe("Database returned a problem! Check the error or contact support.");
            logger.severe(() -> "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shortcut for a "deny" record using the block time. SCANNER_BLOCK_TIME is read when this is
     * called, not when the task runs.
     */
    public CompletableFuture<Void> addDatabase(String ip) {
        return addDatabase(ip, "deny", SCANNER_BLOCK_TIME);
    }

    public CompletableFuture<Void> addDatabase(String ip, String status) {
        return  addDatabase(ip, status, SCANNER_BLOCK_TIME);
    }

    /**
     * Writes or replaces the status and expiration of an address on FoxGateAPI.THREAD. In memory
     * mode the task returns without writing. A null status throws inside the task, so the future
     * completes exceptionally.
     */
    public CompletableFuture<Void> addDatabase(String ip, String status, String expiration) {
        return CompletableFuture.runAsync(() -> {
            if (MEMORY_MODE) {
                return;
            }

            String type = status.toLowerCase();

            // Only these ten status values are stored. Any other value, in any case, is stored as
            // "deny", and the accepted ones are stored lower-cased.
            if (!type.equals("allow") &&
                    !type.equals("deny") &&
                    !type.equals("isp") &&
                    !type.equals("ipr") &&
                    !type.equals("ipr_tor") &&
                    !type.equals("ipr_proxy") &&
                    !type.equals("ipr_residential") &&
                    !type.equals("bogon") &&
                    !type.equals("asn") &&
                    !type.equals("country")) {

                type = "deny";
            }

            final boolean bypassEnabled = SCANNER_BYPASS_ENABLE;
            // Chooses the time setting. An "allow" record with the bypass enabled always uses
            // SCANNER_BYPASS_TIME and ignores the expiration argument. Every other case uses the
            // argument, so this initial value is always overwritten.
            String expConfig = SCANNER_BLOCK_TIME;

            if (bypassEnabled && type.equals("allow")) {
                expConfig = SCANNER_BYPASS_TIME;
            } else {
                expConfig = expiration;
            }

            boolean permanent = false;
            Timestamp expirationTime = null;

            // "permanent", in any case, stores a NULL expiration, which getStatus later reports
            // with " (permanent)".
            if (expConfig.equalsIgnoreCase("permanent")) {
                permanent = true;
            } else {
                try {
                    // The time is a whole number of hours added to the current time. For example,
                    // "36" gives now + 129,600,000 ms. Text that is not a number falls back to
                    // SCANNER_BLOCK_TIME, and if that is not a number either, the
                    // NumberFormatException ends the task with an exceptional future.
                    int hours = Integer.parseInt(expConfig);
                    expirationTime = new Timestamp(System.currentTimeMillis() + (hours * 3600000L));
                } catch (Exception e) {
                    int hours = Integer.parseInt(SCANNER_BLOCK_TIME);
                    expirationTime = new Timestamp(System.currentTimeMillis() + (hours * 3600000L));
                }
            }

            // With the bypass disabled, an "allow" record is stored with a NULL expiration no
            // matter what was computed above.
            if (!bypassEnabled && type.equals("allow")) {
                permanent = false;
                expirationTime = null;
            }

            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(UPSERT_ADD_SQL)) {

                statement.setString(1, ip);
                statement.setString(2, type);

                // SQLite gets epoch milliseconds as a long and every other dialect gets a
                // Timestamp. A NULL is typed to match the column type that load created.
                if (!permanent && expirationTime != null) {
                    if (model.equals("sqlite")) {
                        statement.setLong(3, expirationTime.getTime());
                    } else {
                        statement.setTimestamp(3, expirationTime);
                    }
                } else {
                    if (model.equals("sqlite")) {
                        statement.setNull(3, java.sql.Types.INTEGER);
                    } else {
                        statement.setNull(3, java.sql.Types.TIMESTAMP);
                    }
                }

                statement.executeUpdate();
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                // The error is logged and wrapped, so the returned future completes exceptionally
                // with it as the cause. Unlike the lookups, no stack trace is printed here.
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Stores both service lists as comma-joined text. In memory mode it returns an already
     * completed future and schedules nothing. When both lists are null or empty, the task ends
     * without writing.
     */
    public CompletableFuture<Void> setLists(String ip, List<String> detected, List<String> undetected) {
        if (MEMORY_MODE) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            if ((detected == null || detected.isEmpty()) &&
                    (undetected == null || undetected.isEmpty())) {
                return;
            }

            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(UPSERT_LIST_SQL)) {

                // A null list binds SQL NULL, which the COALESCE dialects treat as "keep the
                // stored value". An empty list that is not null joins to "" and replaces it. For
                // example, detected ["a","b"] with a null undetected list writes "a,b" and keeps
                // the old undetected text.
                String d = detected != null ? String.join(",", detected) : null;
                String u = undetected != null ? String.join(",", undetected) : null;

                statement.setString(1, ip);
                statement.setString(2, d);
                statement.setString(3, u);

                statement.executeUpdate();
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Upserts country, ASN and ISP for an address. In the COALESCE dialects a null argument keeps
     * the stored column, while H2 writes it as given.
     */
    public CompletableFuture<Void> setStats(String ip, String country, String asn, String isp) {
        if (MEMORY_MODE) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(UPSERT_STATS_SQL)) {

                statement.setString(1, ip);
                statement.setString(2, country);
                statement.setString(3, asn);
                statement.setString(4, isp);

                statement.executeUpdate();
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Records the first time an address was seen. The time is taken when the task runs on the
     * executor, not when this method is called, and the upsert keeps any earlier positive value
     * except on H2.
     */
    public CompletableFuture<Void> setFirst(String ip) {
        if (MEMORY_MODE) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            final long now = System.currentTimeMillis();

            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(UPSERT_FIRST_SQL)) {

                statement.setString(1, ip);
                statement.setLong(2, now);

                statement.executeUpdate();
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Deletes the record of one address. In memory mode the cache entry is invalidated
     * synchronously, before the already completed future is returned.
     */
    public CompletableFuture<Void> removeDatabase(String ip) {
        if (MEMORY_MODE) {
            FoxPlayer.blocks.invalidate(ip);
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                final String query = "DELETE FROM " + table + " WHERE ip_address = ?";

                try (PreparedStatement statement = connection.prepareStatement(query)) {
                    statement.setString(1, ip);
                    statement.executeUpdate();
                }
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Deletes every row of the main table. In memory mode it empties FoxPlayer.blocks at once and
     * returns an already completed future.
     */
    public CompletableFuture<Void> purge() {
        if (MEMORY_MODE) {
            FoxPlayer.blocks.cleanUp();
            FoxPlayer.blocks.invalidateAll();
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM " + table);

                    // The block cache is cleared only after the DELETE succeeds, and this happens
                    // on the executor thread.
                    FoxPlayer.blocks.cleanUp();
                    FoxPlayer.blocks.invalidateAll();
                }
            } catch (Throwable e) {
                logger.severe("Database returned a problem! Check the error or contact support.");
                logger.severe(() -> "Error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * The table and column arguments are JDBC name patterns, in which "_" matches any one
     * character, and catalog and schema are left unrestricted. The lookup is tried with the names
     * as given, then upper-cased.
     */
    private boolean hasColumn(Connection connection, String table, String column) throws Exception {
        final DatabaseMetaData meta = connection.getMetaData();

        try (ResultSet result = meta.getColumns(null, null, table, column)) {
            if (result.next()) {
                return true;
            }
        }

        // some drivers store identifiers in upper case
        try (ResultSet result = meta.getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
            return result.next();
        }
    }

    /**
     * Adds a column to the main table if the metadata lookup does not find it.
     */
    public void addMisingColumn(String column, String value) {
        addMisingColumn(column, value, table);
    }

    /**
     * Unlike hasColumn, this looks the name up only in the case given. The ALTER TABLE ... ADD
     * COLUMN form is used for every dialect, and any failure is silently ignored.
     */
    public void addMisingColumn(String column, String value, String table) {
        try (Connection connection = connection()) {
            final DatabaseMetaData meta = connection.getMetaData();

            try (ResultSet result = meta.getColumns(null, null, table, column)) {
                if (!result.next()) {
                    final String query = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + value;

                    try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate(query);
                        logger.info(() -> "[POOL] Added missing column '" + column + "' to table '" + table + "'");
                    }
                }
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Changes the definition of a column in the main table.
     */
    public void modifyColumn(String column, String value) {
        modifyColumn(column, value, table);
    }

    /**
     * SQLite has no MODIFY COLUMN, so it is skipped. On other dialects the statement runs only
     * when the column exists, and any error, including one from a dialect that rejects the
     * MySQL-style syntax, is silently ignored.
     */
    public void modifyColumn(String column, String value, String table) {
        if (model.equals("sqlite")) {
            return;
        }

        try (Connection connection = connection()) {
            boolean exists = hasColumn(connection, table, column);

            if (!exists) {
                return;
            }

            final String query = "ALTER TABLE " + table + " MODIFY COLUMN " + column + " " + value;
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(query);
            }
        } catch (Throwable ignored) {

        }
    }

}
