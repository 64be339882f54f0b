/*
 * Defines the settings tree that the okaeri config library maps to and from a configuration file
 * under the single top-level key "database". The outer class holds one DatabaseSection, which
 * carries the backend type, the table name, two storage toggles, a DatabaseSettings block with one
 * sub-block per backend, and a HikariCP PoolSettings block. Field initializers supply the
 * defaults, and annotations supply the comments written into the file and the constraints the
 * okaeri validator checks. Every getter that has a null check returns the same value as its
 * field's initializer. Callers reach values through getConfiguration(), then getDatabases() or
 * getPool(), then a backend's getters.
 */
package valvolix.foxgate.utils.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.CustomKey;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.TargetType;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Max;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Min;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Positive;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

/**
 * The header lines are written as text at the top of the generated file; changing them alters no
 * parsed value.
 */
@Header({
        "     ___      _        _",
        "    /   \\__ _| |_ __ _| |__   __ _ ___  ___",
        "   / /\\ / _` | __/ _` | '_ \\ / _` / __|/ _ \\",
        "  / /_// (_| | || (_| | |_) | (_| \\__ \\  __/",
        " /___,' \\__,_|\\__\\__,_|_.__/ \\__,_|___/\\___|",
        " ",
        "Configure a database for use.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://chat-a.example/",
        "- https://chat-b.example/",
})
public class DatabaseConfig extends OkaeriConfig {
    // @CustomKey fixes the file key as "database", so renaming this Java field does not move the
    // section in the file. The initializer means a freshly constructed instance already has a
    // populated section.
    @CustomKey("database")
    private DatabaseSection database = new DatabaseSection();


    // Returns the section object itself, not a copy, so changes made through it change this
    // config's state.
    public DatabaseSection getConfiguration() {
        return database;
    }

    // As an OkaeriConfig subclass, this section is serialized as a nested block under the
    // "database" key. Its own fields and the two nested blocks below make up everything a caller
    // needs to pick and open a backend.
    public static class DatabaseSection extends OkaeriConfig {

        /**
         * The pattern carries the (?i) flag, so case is ignored: the default "H2", "h2" and
         * "MariaDB" all fit the list. "oracle" matches none of the eight names and fails
         * validation.
         */
        @Comment({
                "",
                "⚙ Determine the type of DataBase will be used.",
                "- Available options in type.",
                "  All options use HikariCP for better performance.",
                " ",
                " |=> MySQL",
                " |=> MariaDB",
                " |=> PostgreSQL",
                " |=> SQLite (COULD CAUSE ISSUES IN OLDER VERSIONS!)",
                " |=> H2",
                " |=> JayBird",
                " |=> MEMORY (SEE WARNING)",
                " |=> Custom",
                " ",
                " -----------------------------------------------------------------------------",
                "     Type\t  |   Stability\t| Performance | Support | Popularity | Concurrence |",
                " -----------------------------------------------------------------------------",
                "   MariaDB\t  |      4⭐\t    |     4⭐\t  |    5⭐\t|     5⭐\t |     5⭐",
                "    MySQL\t  |      4⭐\t    |     4⭐\t  |    5⭐\t|     5⭐\t |     4⭐",
                "  PostgreSQL |      5⭐\t    |     5⭐\t  |    4⭐\t|     3⭐\t |     5⭐",
                " \t SQLite   |      1⭐        |     3⭐     |    3⭐  |     2⭐    |     4⭐",
                "      H2\t  |      2⭐\t    |     4⭐\t  |    3⭐\t|     2⭐\t |     1⭐",
                "    Jaybird  |      2⭐\t    |     2⭐\t  |    1⭐\t|     1⭐\t |     1⭐",
                " ",
                "📚 Note: In case you change this configuration and your server is",
                "already started, use the command \"/foxgate db reconnect\" to restart",
                "your database without restarting plugin or server. Always remember do",
                "\"/foxgate reload\" before using this command to apply.",
                "⚠️ Warning! Using the option 'MEMORY' will make the plugin just works with",
                "cache only. This can cause some excepted issues like \"/fg status\" just show",
                "for 3-5 minutes only the scanned services and others, will requires always",
                "keep the feature 'cache' in the 'config.yml' (disabling this and using 'MEMORY',",
                "will make the plugin enable it automatically to prevent issues)."
        })
        @Pattern("(?i)mysql|mariadb|postgresql|sqlite|h2|jaybird|memory|custom")
        private String type = "H2";

        /**
         * Both constraints apply together: 3 to 32 characters, drawn only from letters, digits and
         * underscore. The legacy name "vpn_cache" passes at 9 characters, while "fg" fails the
         * size check.
         */
        @Comment({
                "",
                "🔩 Set the table's name inside the DataBase.",
                "- Modify in case you want mantain older stats while using another",
                "  new. This can also help in case a conflict occurrs.",
                " ",
                "📚 Note: If you want restore older stats used in Older versions",
                "of FoxGate (1.0.5-pre4 or older), use the next:",
                "  - 'vpn_cache'",
        })
        @Size(min = 3, max = 32)
        @Pattern("[a-zA-Z0-9_]+")
        private String table = "foxgate";

        /**
         * Kept as a boxed Boolean, so a null value can be loaded; getCache() turns null into
         * false.
         */
        @Comment({
                "",
                "🔩 Save the cache inside the database instead of a file?",
                "- Use this only if you want to use multi-proxy or you're sure",
                "  this will don't cause problems with your database.",
                " ",
                "📚 Note: Custom databases are partially supported in this feature.",
        })
        private Boolean cache_database = false;

        /**
         * Same null handling as cache_database; getWhitelist() maps null to false.
         */
        @Comment({
                "",
                "🔩 Enable whitelist based in DataBase?",
                "- Set this feature to enabled in case you want to save",
                "  whitelist IP's/names in a database instead of a file.",
                "  Extremely recommended for Multi-Proxy.",
                " ",
                "📚 Note: Custom databases are partially supported in this feature.",
        })
        private Boolean whitelist_database = false;


        /**
         * Each of these four getters returns its field unless the field is null. In that case it
         * returns the same literal as the initializer, so callers never receive null from them.
         */
        public String getType() { return type != null ? type : "H2"; }
        public String getTable() { return table != null ? table : "foxgate"; }
        public Boolean getCache() { return cache_database != null ? cache_database : false; }
        public Boolean getWhitelist() { return whitelist_database != null ? whitelist_database : false; }

        /**
         * Returns the per-backend settings object itself. The field is declared further down,
         * which Java permits for instance fields read inside methods.
         */
        public DatabaseSettings getDatabases() {
            return databases;
        }

        /**
         * Returns the pool block itself, so callers share the same object that the library loads
         * into.
         */
        public PoolSettings getPool() {
            return poolsettings;
        }

        /**
         * Every backend sub-block is created eagerly, so each one exists on this object whichever
         * type is selected.
         */
        @Comment({
                "",
                "Configure your settings for each database type."
        })
        private DatabaseSettings databases = new DatabaseSettings();
        /**
         * Only a container: the accessors at its end hand out each backend block directly, and
         * nothing here reads the selected type.
         */
        public static class DatabaseSettings extends OkaeriConfig {
            @Comment({
                    "",
                    "Custom section. Use this only if YOU'RE REALLY",
                    "SURE THAT YOU CAN SETUP BY YOURSELF A DATABASE."
            })
            private CustomConfig custom = new CustomConfig();
            /**
             * Holds settings for a backend outside the named types: a raw JDBC URL, a driver class
             * name, and a flag for applying the shared PoolSettings.
             */
            public static class CustomConfig extends OkaeriConfig {
                /**
                 * Defaults to the empty string, and getJDBC() also returns "" for null, so callers
                 * test for emptiness rather than null.
                 */
                @Comment("Determine here the JDBC URL.")
                private String jdbc = "";

                /**
                 * getPS() maps null to true, which matches this default.
                 */
                @Comment("Use PoolSettings by HikariCP?")
                private Boolean poolsettings = true;

                /**
                 * Empty by default like jdbc; getDriver() also returns "" for null.
                 */
                @Comment("Put the Driver class of the database.")
                private String driver = "";

                public String getJDBC() { return jdbc != null ? jdbc : ""; }
                public Boolean getPS() { return poolsettings != null ? poolsettings : true; }
                public String getDriver() { return driver != null ? driver : ""; }
            }

            /**
             * A single-file backend; the block names only the database file.
             */
            @Comment({
                    "",
                    "SQLite. This was re-added recently, we doesn't provide a",
                    "good support of this for their big limitations. Use H2 instead."
            })
            private SQLConfig sqlite = new SQLConfig();
            public static class SQLConfig extends OkaeriConfig {
                /**
                 * The path must be 3 to 64 characters of letters, digits, slash, underscore, dot
                 * or hyphen, ending in ".db". "sqlite.db" and "data/fox.db" pass; "sqlite" fails
                 * because it lacks the extension.
                 */
                @NotBlank
                @Size(min = 3, max = 64)
                @Pattern("[a-zA-Z0-9/_\\.-]+\\.db")
                private String file = "sqlite.db";

                /**
                 * Falls back to "sqlite.db" when null, the same value as the initializer.
                 */
                public String getFile() { return file != null ? file : "sqlite.db"; }
            }

            /**
             * A local backend; as with SQLite, only a file name is configured.
             */
            @Comment({
                    "",
                    "H2. Better type in case you want local database."
            })
            private H2Config h2 = new H2Config();
            public static class H2Config extends OkaeriConfig {
                /**
                 * Unlike the SQLite path, no extension is required and two characters are enough.
                 * "h2db" (4 characters) passes, while a one-letter name fails the size check.
                 */
                @NotBlank
                @Size(min = 2, max = 64)
                @Pattern("[a-zA-Z0-9/_\\.-]+")
                private String file = "h2db";

                /**
                 * A null value maps to "h2db".
                 */
                public String getFile() { return file != null ? file : "h2db"; }
            }

            /**
             * One block serves both MariaDB and MySQL, which share the default port 3306.
             */
            @Comment({
                    "",
                    "MariaDB/MySQL databases type. Edit here."
            })
            private RemoteConfig remote = new RemoteConfig();
            public static class RemoteConfig extends OkaeriConfig {
                /**
                 * The hostname may not be blank and is limited to 1–255 characters.
                 */
                @Comment("Set credentials of your database.")
                @NotBlank                               @Size(min = 1, max = 255) private String hostname = "localhost";
                /**
                 * The port must lie in 1–65535, the valid TCP port range; getPort() substitutes
                 * 3306 for null.
                 */
                @Min(1) @Max(65535) private Integer port = 3306;
                /**
                 * The database name must be non-blank but has no length cap, unlike hostname and
                 * username.
                 */
                @NotBlank                               private String database = "foxav_db";
                /**
                 * The username must be non-blank and at most 32 characters.
                 */
                @NotBlank               @Size(min = 1, max = 32) private String username = "root";
                                                        /**
                                                         * The password has no constraint, so an empty value
                                                         * passes validation; getPassword() replaces only
                                                         * null.
                                                         */
                                                        private String password = "password123";

                @Comment({
                        "",
                        "Custom properties for advanced users.",
                        "Add any additional properties to fine-tune the connection.",
                        " ",
                        "📚 Note: These propieties are based for the usage",
                        "of MariaDB, which it's better than MySQL. Consider",
                        "using MariaDB for better results."
                })
                @TargetType(Map.class)
                private Map<String, String> properties = new LinkedHashMap<>();

                /**
                 * The constructor seeds seven default properties. LinkedHashMap keeps them in
                 * insertion order, so iteration yields them in the order of these puts.
                 */
                public RemoteConfig() {
                    // Values are stored as strings, including the booleans, because the map is
                    // typed String to String.
                    properties.put("sslMode", "disabled");
                    properties.put("requireSSL", "false");
                    properties.put("verifyServerCertificate", "false");
                    properties.put("autoReconnect", "true");
                    properties.put("useUnicode", "true");
                    properties.put("characterEncoding", "utf8");
                    // This is the last seeded entry; adding or removing a put here changes the
                    // defaults that every new instance carries.
                    properties.put("serverTimezone", "UTC");
                }

                /**
                 * These getters follow the same null-to-default scheme as the other blocks, with
                 * 3306 and "root" as this block's fallbacks.
                 */
                public String getHostname() { return hostname != null ? hostname : "localhost"; }
                public Integer getPort() { return port != null ? port : 3306; }
                public String getDatabase() { return database != null ? database : "foxav_db"; }
                public String getUsername() { return username != null ? username : "root"; }
                public String getPassword() { return password != null ? password : "password123"; }
                /**
                 * Returns the map itself, so a caller that adds entries changes this object's
                 * properties for every later reader.
                 */
                public Map<String, String> getProperties() { return properties; }
            }

            /**
             * A separate block for PostgreSQL, with its own default port and user and a typed
             * settings block instead of a free-form map.
             */
            @Comment({
                    "",
                    "PostgreSQL database type. Edit here."
            })
            private PostgresConfig postgresql = new PostgresConfig();
            public static class PostgresConfig extends OkaeriConfig {
                @Comment("Set credentials of your database.")
                @NotBlank                               @Size(min = 1, max = 255) private String hostname = "localhost";
                /**
                 * Uses the same 1–65535 range as the remote block, defaulting to 5432.
                 */
                @Min(1) @Max(65535) private Integer port = 5432;
                @NotBlank                               private String database = "foxav_db";
                /**
                 * The default user here is "postgres" rather than "root"; the same non-blank and
                 * 32-character limits apply.
                 */
                @NotBlank               @Size(min = 1, max = 32) private String username = "postgres";
                                                        private String password = "password123";

                /**
                 * Typed driver options replace RemoteConfig's string map, so each option has a
                 * fixed type and its own default.
                 */
                @Comment({
                        "",
                        "Database connection settings for PostgreSQL.",
                        "- Adjust these properties to optimize the connection with your PostgreSQL."
                })
                private PostgresSettings settings = new PostgresSettings();
                /**
                 * Holds five fixed connection options, each read through its own getter.
                 */
                public static class PostgresSettings extends OkaeriConfig {
                    /**
                     * Off by default; getSSL() maps null to false.
                     */
                    @Comment({
                            "",
                            "Enables or disables SSL for secure connections.",
                            "- It is highly recommended to set this to true if your server supports SSL."
                    })
                    private Boolean ssl = false;

                    @Comment({
                            "Defines the character encoding for the database connection.",
                            "- Use \"UTF-8\" to handle multilingual data and ensure compatibility."
                    })
                    @NotBlank
                    private String characterEncoding = "UTF-8";

                    /**
                     * getTcpKeepAlive() maps null to true, matching the initializer.
                     */
                    @Comment("DKeeps idle connections alive.")
                    private Boolean tcpKeepAlive = true;

                    /**
                     * The name must be non-blank; a null value makes the getter return the
                     * initializer's literal.
                     */
                    @Comment("Application name for debugging or monitoring purposes.")
                    @NotBlank
                    private String applicationName = "FoxGate";

                    @Comment("Enables optimized binary transfer for certain data types.")
                    private Boolean binaryTransfer = true;

                    public Boolean getSSL() { return ssl != null ? ssl : false; }
                    public String getCharacterEncoding() { return characterEncoding != null ? characterEncoding : "UTF-8"; }
                    public Boolean getTcpKeepAlive() { return tcpKeepAlive != null ? tcpKeepAlive : true; }
                    public String getApplicationName() { return applicationName != null ? applicationName : "FoxGate"; }
                    public Boolean getBinaryTransfer() { return binaryTransfer; }

                }

                /**
                 * These getters mirror RemoteConfig's, with 5432 and "postgres" as the fallbacks.
                 */
                public String getHostname() { return hostname != null ? hostname : "localhost"; }
                public Integer getPort() { return port != null ? port : 5432; }
                public String getDatabase() { return database != null ? database : "foxav_db"; }
                public String getUsername() { return username != null ? username : "postgres"; }
                public String getPassword() { return password != null ? password : "password123"; }
                /**
                 * Returns the nested settings object itself, not a copy.
                 */
                public PostgresSettings getSettings() { return settings; }
            }

            /**
             * A backend reached through the Jaybird driver, whose defaults are port 3050 and a
             * database file name rather than a schema name.
             */
            @Comment({
                    "",
                    "Jaybird settings. Experimental database type."
            })
            private JaybirdConfig jaybird = new JaybirdConfig();
            public static class JaybirdConfig extends OkaeriConfig {
                /**
                 * Hostname, database and username must be non-blank here. Unlike the other
                 * networked blocks, hostname and username have no length limits.
                 */
                @Comment("Set credentials of your database.")
                @NotBlank                               private String hostname = "localhost";
                /**
                 * Uses the same 1–65535 port range; getPort() returns 3050 for null.
                 */
                @Min(1) @Max(65535) private Integer port = 3050;
                @NotBlank                               private String database = "FoxGate.fdb";
                @NotBlank                               private String username = "foxgate";
                                                        /**
                                                         * The password defaults to the empty string, and
                                                         * getPassword() returns "" for null, so callers
                                                         * always get a non-null value.
                                                         */
                                                        private String password = "";

                public String getHostname() { return hostname != null ? hostname : "localhost"; }
                public Integer getPort() { return port != null ? port : 3050; }
                public String getDatabase() { return database != null ? database : "FoxGate.fdb"; }
                public String getUsername() { return username != null ? username : "foxgate"; }
                public String getPassword() { return password != null ? password : ""; }
            }
            /**
             * These accessors return each sub-block object itself. Some method names differ from
             * the field names, such as getPostgre for postgresql and getSQLite for sqlite.
             */
            public RemoteConfig getRemote() { return remote; }
            public PostgresConfig getPostgre() { return postgresql; }
            public H2Config getH2() { return h2; }
            public JaybirdConfig getJaybird() { return jaybird; }
            public SQLConfig getSQLite() { return sqlite; }
            public CustomConfig getCustom() { return custom; }
        }

        /**
         * Pool sizing and timing values for HikariCP; the timing values are in milliseconds.
         */
        @Comment({
                "",
                "Setup your pool configuration for HikariCP."
        })
        private PoolSettings poolsettings = new PoolSettings();
        public static class PoolSettings extends OkaeriConfig {
            @Comment({
                    "",
                    "The maximum number of connections in the connection pool.",
                    "- Determines the upper limit of active database connections that can be managed simultaneously.",
                    "- Setting this too high can overload your database server, while setting it too low can cause delays.",
                    "Example:",
                    "  If your server has high traffic and the database can handle it, set this to 10 or higher.",
                    "⭐ Recommended: 10",
                    "📚 https://github.com/brettwooldridge/HikariCP/wiki/About-Pool-Sizing"
            })
            @Positive @Min(2) private Integer maximumPoolSize = 10;

            /**
             * Only positivity is checked here. The default of 2 sits below the default maximum of
             * 10.
             */
            @Comment({
                    "",
                    "Minimum number of idle connections to maintain in the pool.",
                    "- The pool will try to maintain this number of idle (inactive) connections ready for use.",
                    "- Setting this equal to 'maximum-pool-size' creates a fixed-size connection pool,",
                    "  ensuring consistent resource allocation.",
                    "Example:",
                    "  For a server with occasional traffic spikes, set this to half of 'maximum-pool-size'.",
                    "⭐ Recommended: 2",
                    "📚 https://github.com/brettwooldridge/HikariCP/wiki/About-Pool-Sizing"
            })
            @Positive private Integer minimumIdle = 2;

            /**
             * 600000 ms is 10 × 60 × 1000, which is ten minutes; only positive values are
             * accepted.
             */
            @Comment({
                    "",
                    "Sets the maximum time an idle connection can remain in the pool before being automatically closed.",
                    "- Connections that remain idle for longer than the configured value will be removed from the pool",
                    "  and replaced with new connections as needed.",
                    "- This is useful to free up resources and keep connections \"fresh\" avoiding possible problems with",
                    "  stale connections.",
                    "Example:",
                    "  For a server with occasional traffic spikes, set this to half of 'maximum-pool-size'.",
                    "⭐ Recommended: 600000 (10 minutes)"
            })
            @Positive private Long idleTimeout = 600000L;

            /**
             * 1500000 ms is 25 × 60 × 1000, which is 25 minutes. That leaves a five-minute margin
             * under a 30-minute database timeout.
             */
            @Comment({
                    "",
                    "Maximum lifetime of a connection in the pool, in milliseconds.",
                    "- Connections older than this value will be closed and replaced.",
                    "- This prevents stale connections from lingering indefinitely and reduces database timeout issues.",
                    "- Should be at least 30 seconds less than the timeout imposed by the database itself.",
                    "Example:",
                    "  If your database timeout is 30 minutes, set this value to 25 minutes (1500000 ms).",
                    "⭐ Recommended: 1500000 (25 minutes)"
            })
            @Positive private Long maximumLifetime = 1500000L;

            /**
             * The annotation checks only positivity. The defaults keep the stated ordering: 30000
             * < 600000 < 1500000.
             */
            @Comment({
                    "",
                    "Frequency of pings to keep the connection alive, in milliseconds.",
                    "- This prevents connections from being closed due to inactivity (common in many databases or firewalls).",
                    "- Must be less than 'maximum-lifetime' and greater than 30 seconds (30000 ms).",
                    "Example:",
                    "  For long-running servers, a value of 10 minutes (600000 ms) is generally ideal.",
                    "⭐ Recommended: 600000 (10 minutes)"
            })
            @Positive private Long keepaliveTime = 600000L;

            /**
             * 5000 ms is five seconds; only positive values are accepted.
             */
            @Comment({
                    "",
                    "The maximum time in milliseconds to wait for a connection from the pool.",
                    "- If no connection is available within this time, an exception will be thrown.",
                    "- Setting a low value ensures responsiveness but may cause issues under heavy load.",
                    "Example:",
                    "  For most databaases, a value between 3-5 seconds (3000-5000 ms) is ideal.",
                    "⭐ Recommended: 5000 (5 seconds)"
            })
            @Positive private Long connectionTimeout = 5000L;

            /**
             * Each pool getter returns its field or, when the field is null, the same default as
             * the initializer, so no null number reaches the caller.
             */
            public Integer getMaximumPoolSize() { return maximumPoolSize != null ? maximumPoolSize : 10; }
            public Integer getMinimumIdle() { return minimumIdle != null ? minimumIdle : 2; }
            public Long getIdleTimeout() { return idleTimeout != null ? idleTimeout : 600000L; }
            public Long getMaximumLifetime() { return maximumLifetime != null ? maximumLifetime : 1500000L; }
            public Long getKeepaliveTime() { return keepaliveTime != null ? keepaliveTime : 600000L; }
            public Long getConnectionTimeout() { return connectionTimeout != null ? connectionTimeout : 5000L; }
        }
    }
}
