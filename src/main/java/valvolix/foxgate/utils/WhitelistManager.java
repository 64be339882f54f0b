/*
 * Keeps a whitelist of IP addresses and player names and answers whether a given value is allowed.
 * Entries are stored either in the whitelist config file or in a database table. Construction
 * blocks until loadAsync, running on the plugin thread, has done four things: read the storage
 * choice, picked an upsert statement for the configured database dialect, created the table and
 * filled the in-memory name and IP maps from the file. addEntry, removeEntry and purge run
 * asynchronously on that same thread and then drop the affected cache keys, while the getters and
 * isWhitelisted run on the caller's thread. isWhitelisted answers from a 30-second cache when it
 * can; otherwise it checks exact entries, then wildcard ones, skipping expired entries.
 */
package valvolix.foxgate.utils;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Cache;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;
import valvolix.foxgate.utils.configuration.WhitelistConfig;

/**
 * WhitelistManager - IP & Username Whitelisting System
 *
 * Provides whitelist functionality with support for exact matches
 * and wildcard patterns (*).
 *
 * - Entries are stored either in the whitelist config file or in a database table
 * - Lookup results are cached with Caffeine (30s TTL, 500 entries max)
 * - Files: in-memory maps for lookups by entry
 * - DB: SQL queries, with LIKE used to fetch wildcard entries
 */
public class WhitelistManager extends SharedFunctions {

    /**
     * Shared API singleton; each database method opens its connection through
     * api.getDatabase().connection() and closes it with try-with-resources.
     */
    private FoxGateAPI api = FoxGateAPI.INSTANCE;

    // In-memory cache of whitelist lookup results
    private final Cache<String, Boolean> whitelistCache = Caffeine.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .maximumSize(500)
            .build();

    // In-memory copies of the file-based entries
    private final Map<String, WhitelistConfig.WhitelistEntry> names = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by the lowercased entry, so getReason and getExpiration find "Steve" and
     * "steve" alike; they hold only exact keys, so those lookups do no wildcard matching, and
     * isWhitelisted scans the config lists instead of these maps.
     */
    private final Map<String, WhitelistConfig.WhitelistEntry> ips   = new ConcurrentHashMap<>();

    // UPSERT for adds, chosen per database model in loadAsync()
    private String UPSERT_ADD_SQL;

    /**
     * Static and volatile, so all instances and threads see the choice made by loadAsync; it
     * starts false and is reset to false when loading fails, which sends every later call down the
     * file branch.
     */
    private static volatile boolean useDatabase = false;
    // Per-table name for the whitelist DB, derived from the plugin's table prefix
    // ("{table.lowercase()}_whitelist"). Volatile so the async loader's write is
    // visible to the caller threads that later read it.
    private static volatile String table;

    /**
     * Blocks the constructing thread until loading finishes, so useDatabase, table and the maps
     * are ready before the constructor returns.
     */
    protected WhitelistManager() {
        // loadAsync catches every Throwable itself, so a storage failure shows up here as a
        // fallback to file mode rather than as an exception.
        loadAsync().join();
    }

    /**
     * Runs the whole load on FoxGateAPI.THREAD; rebuild runs in both modes, so the maps mirror the
     * file even while the database is in use.
     */
    private CompletableFuture<Void> loadAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                useDatabase = file.getDB().getConfiguration().getWhitelist();
                // A configured table of "Gate" gives "gate_whitelist"; this name is concatenated
                // into every SQL string in the class.
                table = file.getDB().getConfiguration().getTable().toLowerCase() + "_whitelist";
                if (useDatabase) {
                    // Each dialect gets an upsert keyed on (type, entry), so re-adding an existing
                    // entry replaces its reason and expiry instead of duplicating it; the fourth
                    // parameter goes into created_at, which here holds the expiry time, not a
                    // creation time.
                    switch (DatabaseManager.model) {
                        // H2's MERGE with KEY(type, entry) updates the row whose key columns
                        // match, else inserts a new one.
                        case "h2":
                            UPSERT_ADD_SQL =
                                    "MERGE INTO " + table + " (type, entry, reason, created_at) " +
                                            "KEY(type, entry) VALUES (?, ?, ?, ?)";
                            break;
                        // MySQL and MariaDB share this syntax; ON DUPLICATE KEY only updates when
                        // a unique key covers (type, entry).
                        case "mysql":
                        case "mariadb":
                            UPSERT_ADD_SQL =
                                    "INSERT INTO " + table + " (type, entry, reason, created_at) VALUES (?, ?, ?, ?) " +
                                            "ON DUPLICATE KEY UPDATE reason = VALUES(reason), created_at = VALUES(created_at)";
                            break;
                        // EXCLUDED names the row that was proposed for insertion, so its reason
                        // and expiry overwrite the existing row.
                        case "postgresql":
                            UPSERT_ADD_SQL =
                                    "INSERT INTO " + table + " (type, entry, reason, created_at) VALUES (?, ?, ?, ?) " +
                                            "ON CONFLICT (type, entry) DO UPDATE SET reason = EXCLUDED.reason, created_at = EXCLUDED.created_at";
                            break;
                        case "sqlite":
                            UPSERT_ADD_SQL =
                                    "INSERT INTO " + table + " (type, entry, reason, created_at) VALUES (?, ?, ?, ?) " +
                                            "ON CONFLICT(type, entry) DO UPDATE SET reason = excluded.reason, created_at = excluded.created_at";
                            break;
                        // Firebird's MERGE needs a one-row source, which SELECT ... FROM
                        // RDB$DATABASE supplies.
                        case "jaybird":
                            UPSERT_ADD_SQL =
                                    "MERGE INTO " + table + " t " +
                                            "USING (SELECT ? AS type, ? AS entry, ? AS reason, ? AS created_at FROM RDB$DATABASE) s " +
                                            "ON (t.type = s.type AND t.entry = s.entry) " +
                                            "WHEN MATCHED THEN UPDATE SET t.reason = s.reason, t.created_at = s.created_at " +
                                            "WHEN NOT MATCHED THEN INSERT (type, entry, reason, created_at) VALUES (s.type, s.entry, s.reason, s.created_at)";
                            break;
                        case "custom":
                            // The casts give each bare parameter a concrete column type inside the
                            // VALUES row s.
                            UPSERT_ADD_SQL =
                                    "MERGE INTO " + table + " AS t " +
                                            "USING (VALUES (CAST(? AS VARCHAR(10)), CAST(? AS VARCHAR(55)), CAST(? AS TEXT), CAST(? AS BIGINT))) " +
                                            "AS s(type, entry, reason, created_at) " +
                                            "ON t.type = s.type AND t.entry = s.entry " +
                                            "WHEN MATCHED THEN UPDATE SET t.reason = s.reason, t.created_at = s.created_at " +
                                            "WHEN NOT MATCHED THEN INSERT (type, entry, reason, created_at) VALUES (s.type, s.entry, s.reason, s.created_at)";
                            break;
                        default:
                            // Caught below like any other load failure, so an unknown model leaves
                            // the manager in file mode.
                            throw new IllegalStateException("Unsupported DB");
                    }
                    // Hands the computed table name to the database helper ahead of
                    // createWhitelistTable.
                    api.getDatabase().wtlistTable = table;
                    try (Connection conn = api.getDatabase().connection()) {
                        api.getDatabase().createWhitelistTable();
                    }
                }
                rebuild();
            } catch (Throwable e) {
                // Any failure, whether an unsupported model, a configuration error or SQL, is
                // logged, and the manager continues on the whitelist file.
                logger.warning(() -> "[FILES] Failed to load database for whitelist: " + e.getMessage());
                useDatabase = false;
                rebuild();
            } finally {
                // Set in finally so the inherited whitelist reference points at this instance even
                // when loading failed.
                whitelist = this;
            }
        }, FoxGateAPI.THREAD);
    }
    /**
     * Rebuilds in-memory whitelist from file.
     */
    private void rebuild() {
        WhitelistConfig config = file.getWL();
        // Clearing first drops keys for entries removed from the file since the last build.
        names.clear();
        ips.clear();

        // A null list is skipped, leaving that map empty.
        if (config.getNames() != null) {
            for (WhitelistConfig.WhitelistEntry e : config.getNames()) {
                // Entries differing only in case share one key, so "Steve" followed by "STEVE"
                // leaves "steve" mapped to the second.
                names.put(e.getIpOrName().toLowerCase(), e);
            }
        }
        if (config.getIps() != null) {
            for (WhitelistConfig.WhitelistEntry e : config.getIps()) {
                ips.put(e.getIpOrName().toLowerCase(), e);
            }
        }
    }

    /**
     * Adds entry to whitelist (auto-detects IP or name).
     * Supports wildcard: 203.0.113.* matches any IP in range.
     * Works with both file-based and database-based storage.
     *
     * @param entry IP address or username (with optional * wildcard)
     * @param reason Reason for whitelisting
     * @param timestamp Expiration timestamp (null = permanent)
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> addEntry(String entry, String reason, Long timestamp) {
        return CompletableFuture.runAsync(() -> {
            // Decides the type column or list: "203.0.113.*" is an IP, "Steve" is a NAME.
            boolean isIP = isIP(entry);
            if (useDatabase) {
                try (Connection connection = api.getDatabase().connection();
                     PreparedStatement statement = connection.prepareStatement(UPSERT_ADD_SQL)) {

                    statement.setString(1, isIP ? "IP" : "NAME");
                    statement.setString(2, entry);
                    statement.setString(3, reason);
                    // SQL NULL in created_at marks a permanent entry, which the IS NULL checks in
                    // isWhitelisted treat as never expiring.
                    if (timestamp != null) {
                        statement.setLong(4, timestamp);
                    } else {
                        statement.setNull(4, Types.BIGINT);
                    }

                    statement.executeUpdate();
                    // Cache keys are lowercased entries, the same form isWhitelisted stores, so
                    // the cached answer for this exact value is recomputed on the next check.
                    whitelistCache.invalidate(entry.toLowerCase());
                } catch (Throwable ex) {
                    logger.warning(() -> "Failed to add to whitelist database: " + ex.getMessage());
                    ex.printStackTrace();
                    // Rethrown so the returned future completes exceptionally and callers see the
                    // failure.
                    throw new CompletionException(ex);
                }
            } else {
                WhitelistConfig config = file.getWL();
                List<WhitelistConfig.WhitelistEntry> list = isIP ? config.getIps() : config.getNames();
                WhitelistConfig.WhitelistEntry newEntry = new WhitelistConfig.WhitelistEntry(entry, reason, timestamp);

                // Removing any case-insensitive match before adding keeps one entry per value; the
                // lock is the same one isWhitelisted takes while scanning this list.
                synchronized (list) { list.removeIf(listed -> listed.getIpOrName().equalsIgnoreCase(entry)); list.add(newEntry); }

                if (isIP) {
                    ips.put(entry.toLowerCase(), newEntry);
                } else {
                    names.put(entry.toLowerCase(), newEntry);
                }

                config.save();
                whitelistCache.invalidate(entry.toLowerCase());
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Removes entry from whitelist.
     * Works with both file-based and database-based storage.
     *
     * @param entry IP address or username to remove
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> removeEntry(String entry) throws Exception {
        return CompletableFuture.runAsync(() -> {
            boolean isIP = isIP(entry);
            if (useDatabase) {
                // LOWER on both sides makes removal case-insensitive like the file branch; a
                // wildcard entry is removed only by passing the same pattern text, not a value it
                // matches.
                String sql = "DELETE FROM " + table + " WHERE type = ? AND LOWER(entry) = LOWER(?)";

                try (Connection connection = api.getDatabase().connection();
                     PreparedStatement statement = connection.prepareStatement(sql)) {

                    statement.setString(1, isIP ? "IP" : "NAME");
                    statement.setString(2, entry);
                    // Deleting an entry that is not present affects zero rows and is not treated
                    // as an error.
                    statement.executeUpdate();
                    whitelistCache.invalidate(entry.toLowerCase());
                } catch (Throwable ex) {
                    logger.warning(() -> "Failed to remove from whitelist database:" + ex.getMessage());
                    ex.printStackTrace();
                    throw new CompletionException(ex);
                }
            } else {
                WhitelistConfig config = file.getWL();
                List<WhitelistConfig.WhitelistEntry> list = isIP ? config.getIps() : config.getNames();
                synchronized (list) { list.removeIf(listed -> listed.getIpOrName().equalsIgnoreCase(entry)); }
                if (isIP) {
                    ips.remove(entry.toLowerCase());
                } else {
                    names.remove(entry.toLowerCase());
                }

                config.save();
                whitelistCache.invalidate(entry.toLowerCase());
            }
        }, FoxGateAPI.THREAD);
    }

    /**
     * Gets the reason for a whitelisted entry.
     * Works with both file-based and database-based storage.
     *
     * @param entry IP address or username
     * @return Reason string or null if not whitelisted/no reason
     */
    public String getReason(String entry) {
        // The type filter means a name is never looked up among IP rows, and an IP never among
        // NAME rows.
        boolean isIP = isIP(entry);

        if (useDatabase) {
            String sql = "SELECT reason FROM " + table + " WHERE type = ? AND LOWER(entry) = LOWER(?)";

            try (Connection connection = api.getDatabase().connection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {

                statement.setString(1, isIP ? "IP" : "NAME");
                statement.setString(2, entry);

                try (ResultSet result = statement.executeQuery()) {
                    // Only the first row is read; rows differing only in case would all match
                    // LOWER, and which one comes first is not specified.
                    if (result.next()) {
                        return result.getString("reason");
                    }
                }
            } catch (Throwable ex) {
                // Errors are logged and reported as null, the same as an entry that is not found.
                logger.warning(() -> "Failed to get reason from whitelist database: " + ex.getMessage());
                ex.printStackTrace();
            }

            return null;
        } else {
            // Exact, case-insensitive map lookup; a value covered only by a wildcard entry returns
            // null.
            String key = entry.toLowerCase();
            WhitelistConfig.WhitelistEntry value = isIP ? ips.get(key) : names.get(key);

            return value != null ? value.getReason() : null;
        }
    }

    /**
     * Gets the expiration timestamp for a whitelisted entry.
     * Works with both file-based and database-based storage.
     *
     * @param entry IP address or username
     * @return Timestamp (milliseconds) or null if permanent/not whitelisted
     */
    public Long getExpiration(String entry) {
        boolean isIP = isIP(entry);

        if (useDatabase) {
            String sql = "SELECT created_at FROM " + table + " WHERE type = ? AND LOWER(entry) = LOWER(?)";

            try (Connection connection = api.getDatabase().connection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {

                statement.setString(1, isIP ? "IP" : "NAME");
                statement.setString(2, entry);

                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        // getLong returns 0 for SQL NULL, so wasNull separates a permanent entry
                        // (null) from a stored 0.
                        long timestamp = result.getLong("created_at");
                        return result.wasNull() ? null : timestamp;
                    }
                }
            } catch (Throwable ex) {
                logger.warning(() -> "Failed to get timestamp from whitelist database: " + ex.getMessage());
                ex.printStackTrace();
            }

            return null;
        } else {
            String key = entry.toLowerCase();
            WhitelistConfig.WhitelistEntry value = isIP ? ips.get(key) : names.get(key);

            return value != null ? value.getTimestamp() : null;
        }
    }

    /**
     * Checks if IP or name is whitelisted (supports wildcards).
     * Uses in-memory cache to prevent DB hammering.
     * Works with both file-based and database-based storage.
     *
     * @param entry IP address or username to check
     * @return true if whitelisted and not expired, false otherwise
     */
    public boolean isWhitelisted(String entry) { try {
        // Both true and false answers stay cached for 30 seconds, so an entry that expires within
        // that window can still be reported as whitelisted until its cached value lapses.
        Boolean cached = whitelistCache.getIfPresent(entry.toLowerCase());
        if (cached != null) {
            return cached;
        }

        boolean isIP = isIP(entry);
        boolean result = false;

        if (!useDatabase) {
            WhitelistConfig config = file.getWL();
            List<WhitelistConfig.WhitelistEntry> list = isIP ? config.getIps() : config.getNames();
            long now = System.currentTimeMillis();
            // A null list returns false without caching the answer.
            if (list == null) return false;
            // Scans the config list rather than the maps so wildcard entries are tested too;
            // holding the list's lock makes concurrent add and remove edits wait, and the first
            // unexpired match wins.
            synchronized (list) { for (WhitelistConfig.WhitelistEntry listed : list) {
                if (matchIP(listed.getIpOrName(), entry)) {
                    Long timestamp = listed.getTimestamp();
                    // An entry counts only while its timestamp is strictly later than now, so
                    // timestamp 1000 checked at now 1000 is already expired.
                    if (timestamp == null || timestamp > now) {
                        result = true;
                        break;
                    }
                }
            } }
        } else {
            String sqlExact =
                    "SELECT 1 FROM " + table + " " +
                            "WHERE type = ? AND LOWER(entry) = LOWER(?) AND (created_at IS NULL OR created_at > ?)";
            // '*' is not a LIKE wildcard, so '%*%' selects entries containing a literal asterisk;
            // matchIP then tests each pattern in Java, since the SQL cannot apply the same rule.
            String sqlWildcards =
                    "SELECT entry FROM " + table + " " +
                            "WHERE type = ? AND entry LIKE '%*%' AND (created_at IS NULL OR created_at > ?)";
            long now = System.currentTimeMillis();
            try (Connection connection = api.getDatabase().connection()) {
                try (PreparedStatement st = connection.prepareStatement(sqlExact)) {
                    st.setString(1, isIP ? "IP" : "NAME");
                    st.setString(2, entry);
                    st.setLong(3, now);
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) {
                            result = true;
                        }
                    }
                }
                if (!result) {
                    try (PreparedStatement st = connection.prepareStatement(sqlWildcards)) {
                        st.setString(1, isIP ? "IP" : "NAME");
                        st.setLong(2, now);
                        try (ResultSet rs = st.executeQuery()) {
                            while (rs.next()) {
                                String pattern = rs.getString("entry");
                                if (matchIP(pattern, entry)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ig) {
                // A database error returns false without caching, so the next call queries again.
                logger.warning("Failed to check whitelist: " + ig.getMessage());
                ig.printStackTrace();
                return false;
            }
        }

        // Positive and negative results are both stored under the lowercased entry.
        whitelistCache.put(entry.toLowerCase(), result);
        return result;
    } catch (Throwable ig) { logger.warning("Failed to check whitelist: " + ig.getMessage()); return false; } }

    /**
     * Empties the active storage on FoxGateAPI.THREAD; any failure completes the future
     * exceptionally, and the finally block clears the whole cache either way.
     */
    protected CompletableFuture<Void> purge() {
        return CompletableFuture.runAsync(() -> { try {
            if (useDatabase) {
                try (Connection connection = api.getDatabase().connection();
                     Statement statement = connection.createStatement()) {
                    // Deletes every row of both types.
                    statement.executeUpdate("DELETE FROM " + table);
                }
            } else {
                // Deletes the backing file, then replaces both lists with empty ones and rebuilds,
                // which leaves the maps empty as well.
                Files.deleteIfExists(file.getWL().getBindFile());
                file.getWL().setNames(new ArrayList<>());
                file.getWL().setIps(new ArrayList<>());
                rebuild();
            }
        } catch (Throwable e) { throw new CompletionException(e);
        } finally { whitelistCache.invalidateAll(); } }, FoxGateAPI.THREAD);
    }

    /**
     * Gets whitelisted entries as List<String>.
     * Works with both file-based and database-based storage.
     *
     * @param mode "ips" or "names"
     * @return List of whitelisted entries
     */
    public List<String> getWhitelist(String mode) {
        // Neither branch checks expiry, so expired entries and wildcard patterns are listed as
        // stored.
        String type = mode.toLowerCase();
        // Any mode other than "ips" or "names" falls back to "ips": "Names" lists names, while
        // "all" lists IPs.
        if (!type.equals("ips") && !type.equals("names")) type = "ips";
        if (useDatabase) {
            boolean ips = type.equals("ips");
            String sql = "SELECT entry FROM " + table + " WHERE type = ?";
            List<String> results = new ArrayList<>();
            try (Connection connection = api.getDatabase().connection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, ips ? "IP" : "NAME");
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        String value = result.getString("entry");
                        // Null or blank values from the table are skipped.
                        if (value != null && !value.isBlank()) results.add(value);
                    }
                }
            } catch (Throwable ex) {
                // On error the rows read so far are returned, which may be an empty list.
                logger.warning("Failed to get whitelist from database: " + ex.getMessage());
                ex.printStackTrace();
            }
            return results;
        } else {
            WhitelistConfig config = file.getWL();
            List<WhitelistConfig.WhitelistEntry> list = type.equals("ips") ? config.getIps() : config.getNames();
            return list.stream().map(WhitelistConfig.WhitelistEntry::getIpOrName).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    private boolean matchIP(String pattern, String value) {
        if (pattern.equalsIgnoreCase(value)) return true;
        if (pattern.contains("*")) {
            String regex = pattern.replace(".", "\\.").replace("*", ".*");
            return value.matches("(?i)" + regex);
        }
        return false;
    }

    /**
     * An entry counts as an IP if InetAddresses accepts it, or if it is two to four dot-separated
     * groups of digits and '*', such as "10.*" or "192.168.*.*"; "Steve" fails both and becomes a
     * NAME.
     */
    private boolean isIP(String text) {
        if (InetAddresses.isInetAddress(text)) { return true; }
        if (text.matches("^[\\d*]+(?:\\.[\\d*]+){1,3}$")) { return true; }
        return false;
    }

}
