package valvolix.foxgate.utils;

import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.TextComponent;

import valvolix.foxgate.api.FlagType;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Cache;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Expiry;
import valvolix.foxgate.libs.com.google.gson.JsonElement;
import valvolix.foxgate.libs.com.google.gson.JsonObject;
import valvolix.foxgate.libs.com.google.gson.JsonParser;
import valvolix.foxgate.libs.com.google.gson.Strictness;
import valvolix.foxgate.libs.com.google.gson.stream.JsonReader;
import valvolix.foxgate.libs.eu.okaeri.configs.ConfigManager;
import valvolix.foxgate.libs.eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.proxy.bungee.Loader;
import valvolix.foxgate.utils.configuration.FoxGateConfig;
import valvolix.foxgate.utils.configuration.ServiceEntryConfig;

/**
 * Provides the core scanning engine for the FoxGate platform.
 * <p>
 * This class handles the entire lifecycle of a player check, starting upon connection.
 * It manages asynchronous API requests to various VPN services, caches results,
 * enforces IP limits, and executes the appropriate blocking actions (Kick/Flag).
 * </p>
 * <p>
 * Scans run on virtual threads.
 * </p>
 */
public class FoxPlayer extends SharedFunctions {

  /* Backend API */
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  /* Maintenance cleaner */
  private static ScheduledExecutorService cleaner = null;

  /* Virtual Scanner instantaneous */
  private static volatile ExecutorService SCANNER =
      Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("FoxGate-Scanner-", 0).factory());

  /* Limiter for the maximum amount of simultaneous scans */
  private static final Semaphore LIMITER = new Semaphore(300);

  /* Limiter for the maximum amount of simultaneous HTTP Requests */
  private static final Semaphore HTTP_LIMIT = new Semaphore(1000);

  /* Avoid amount of users trying simultaneous login */
  protected static final Cache<String, Boolean> player_inanalyzing =
      Caffeine.newBuilder().expireAfterWrite(15L, TimeUnit.SECONDS).maximumSize(150).build();

  /* Block list */
  public static final Cache<String, CacheBlock> blocks =
      Caffeine.newBuilder()
          .expireAfter(
              new Expiry<String, CacheBlock>() {
                // Block lifetimes follow each block's own stored expiration instead of one fixed
                // duration.
                @Override
                public long expireAfterCreate(
                    String key, CacheBlock value, long currentTime) {
                  // Caffeine's currentTime is ignored here; the block's own wall-clock expiration
                  // in epoch milliseconds decides. A null expiration means the entry never expires
                  // by time and only leaves through size eviction (2000) or invalidation.
                  Long exp = value.getExpiration();
                  if (exp == null) return Long.MAX_VALUE;
                  long remaining = exp - System.currentTimeMillis();
                  // The remaining time is converted to nanoseconds for Caffeine. For example,
                  // 90,000 ms left becomes 90,000,000,000 ns. An expiration already in the past
                  // gives 0, so the entry is evicted at once.
                  return remaining > 0 ? TimeUnit.MILLISECONDS.toNanos(remaining) : 0;
                }

                @Override
                public long expireAfterUpdate(
                    String key,
                    CacheBlock value,
                    long currentTime,
                    long currentDuration) {
                  // Replacing a block recomputes the lifetime from the new value's expiration
                  // instead of keeping the old countdown.
                  return expireAfterCreate(key, value, currentTime);
                }

                @Override
                public long expireAfterRead(
                    String key,
                    CacheBlock value,
                    long currentTime,
                    long currentDuration) {
                  // Reading a block never extends its lifetime.
                  return currentDuration;
                }
              })
          .maximumSize(2000)
          .build();

  /* Cache for detected services */
  public static final Cache<String, List<String>> de_hash =
      Caffeine.newBuilder().expireAfterWrite(3, TimeUnit.MINUTES).maximumSize(150).build();

  /* Cache for undetected services */
  public static final Cache<String, List<String>> ude_hash =
      Caffeine.newBuilder().expireAfterWrite(3, TimeUnit.MINUTES).maximumSize(150).build();

  /* HTTP 1.1 client for the services */
  public static HttpClient client = null;

  /* Connections per IP (limiter feature) */
  public static final java.util.concurrent.ConcurrentHashMap<String, ConnectionData> connections =
      new java.util.concurrent.ConcurrentHashMap<>();

  /* Internal service status */
  private static boolean enabled = false;

  /* Internal scanner cache */
  private static volatile Map<String, CachedService> CACHED_SERVICES = new LinkedHashMap<>();

  private static volatile List<CachedService> SERVICES_SNAPSHOT = List.of();
  protected static final Map<String, ServiceEntryConfig> SERVICES_CONFIG =
      new ConcurrentHashMap<>();

  /* Max flags (as an Object, so it can be updated) */
  public static AtomicInteger maxFlags = new AtomicInteger(5);
  /**
   * HTTP wait per service in milliseconds. verify() waits up to this plus 500 ms for all services
   * together.
   */
  private static int timeout = 1750;
  private static String userAgent =
      "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";

  /* Console */
  protected static boolean sendConsole = true;

  /* Permission */
  public static String permission = "foxav.notifications";

  /* Continuation mode */
  public static boolean continuation = false;

  /* Others */
  public static boolean GEYSER = true;
  public static boolean BLOCK_BOGON = true;
  public static boolean ENABLE_SERVICES = true;
  public static boolean PASSIVE = false;
  public static boolean SHOWMODULE = true;

  /* Scanner */
  public static String SCANNER_PLAYTIME = "DISABLE";
  public static boolean SCANNER_BLOCK_CACHE = true;

  /* BogonCheck */
  public static boolean BOG_DB = true;
  public static String BOG_TIME = "12";

  /* ISP */
  private static boolean ISP_DB = true;
  public static String ISP_TIME = "2";

  /* IPRange */
  private static boolean IPR_DB = true;
  public static String IPR_TIME = "2";

  /* Limiter feature */
  private static boolean IPLIMITER = true;
  private static boolean IPLIMITER_IGNOREBOGON = false;
  private static int IPLIMITER_MAXIMUM = 3;
  private static boolean IPLIMITER_TIME_ENABLED = false;
  private static long IPLIMITER_TIME_MS = 30 * 60 * 1000L;
  private static final Set<String> IPLIMITER_BYPASS_BN = ConcurrentHashMap.newKeySet();
  private static final Set<String> IPLIMITER_BYPASS_BI = ConcurrentHashMap.newKeySet();

  /* Internal Actions */
  private static List<String> ACTIONS = new ArrayList<>(List.of("kick"));
  private static List<String> ACTIONS_BOGON = new ArrayList<>(List.of("kick"));
  private static List<String> ACTIONS_ISP = new ArrayList<>(List.of("kick"));
  private static List<String> ACTIONS_IPR = new ArrayList<>(List.of("kick"));

  /* Professional Language Saver */
  protected static String LANG_KICK_VPN = "Disconnected: VPN (FoxGate)";
  private static String LANG_KICK_IPLIMITER = "Disconnected: IP-Limited (FoxGate)";
  private static String LANG_KICK_ISP = "Disconnected: ISP (FoxGate)";
  private static String LANG_KICK_IPR = "Disconnected: IPR (FoxGate)";
  private static String LANG_KICK_BOGON = "Disconnected: Bogon IP (FoxGate)";
  private static String LANG_KICK_COUNTRY = "Disconnected: Country-Limited (FoxGate)";
  private static String LANG_KICK_ASN = "Disconnected: ASN-Limited (FoxGate)";
  public static Component LANG_KICK_CHECKING;
  private static String LANG_NOTIFY_VPN =
      "{prefix} <aqua>{player} <gray>was detected using a VPN and was kicked! <green>({IP})</green>";
  private static String LANG_NOTIFY_ISP =
      "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ISP:"
          + " <aqua>{ISP}</aqua>! <green>({IP})";
  private static String LANG_NOTIFY_IPR =
      "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange!"
          + " <green>({IP})";
  private static String LANG_NOTIFY_IPR_TOR =
      "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Tor)!"
          + " <green>({IP})";
  private static String LANG_NOTIFY_IPR_PROXY =
      "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Proxy)!"
          + " <green>({IP})";
  private static String LANG_NOTIFY_IPR_RESIDENTIAL =
      "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Residential"
          + " Proxy)! <green>({IP})";
  private static String LANG_NOTIFY_BOGON =
      "{prefix} <aqua>{player} <gray>tried to join from a bogon IP: <green>{IP}</green>!";
  public static Component LANG_NOTIFY_BLOCKED;
  private static String LANG_ERROR =
      "{prefix} Error while verifying VPN with <aqua>\"{service}\"</aqua> and <yellow>{player}</yellow>:"
          + " {error}";
  private static String LANG_VERBOSE_NOMALICIOUS =
      "{prefix} <green>[VERBOSE] <aqua>{PLAYER} <gray>is not a VPN with service:"
          + " <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow>"
          + " <gray>flags:</gray><red>{FLAGS}</red><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
  private static String LANG_VERBOSE_MALICIOUS =
      "{prefix} <red>[VERBOSE] <aqua>{PLAYER} <gray>is marked as a VPN with service:"
          + " <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow>"
          + " <gray>flags:</gray><red>{FLAGS}</red><green>(+{FLAGS_ADDED})</green><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
  private static String LANG_VERBOSE_IGNORED =
      "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored due to being whitelisted"
          + " in <green>{type} <dark_gray>({IP})";

  /**
   * Constructs the FoxPlayer instance and initializes resources.
   * <p>
   * This constructor performs the following:
   * <ul>
   * <li>Ensures the in-memory plugin cache is loaded.</li>
   * <li>Builds the HTTP client using a virtual thread executor.</li>
   * <li>Starts the background cleaner task for memory management and the hourly update check.</li>
   * </ul>
   * </p>
   */
  public FoxPlayer() {
    loadCache(false);

    // The client is static and built only while null. All later FoxPlayer instances share it and
    // its SCANNER executor.
    if (client == null) {
      // HTTP 1.1
      client =
          HttpClient.newBuilder()
              .version(HttpClient.Version.HTTP_1_1)
              .followRedirects(HttpClient.Redirect.NORMAL)
              .connectTimeout(Duration.ofSeconds(5))
              .executor(SCANNER)
              .build();
    }

    if (cleaner == null) {
      cleaner =
          java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
              r -> {
                Thread t = new Thread(r, "FoxGate-Cleaner");
                // Daemon, so the cleaner never keeps the JVM alive on shutdown.
                t.setDaemon(true);
                return t;
              });

      // A task that throws is not rescheduled by scheduleWithFixedDelay, so everything is caught
      // to keep the cleaner running.
      cleaner.scheduleWithFixedDelay(
          () -> {
            try {
              if (connections.isEmpty()) return;

              var onlineUsers = api.getOnlinePlayers();

              connections.entrySet()
                  .removeIf(
                      e -> {
                        var data = e.getValue();

                        // With the time window on, an expired IP entry is dropped even if its
                        // users are still online.
                        if (IPLIMITER_TIME_ENABLED && data.isExpired()) return true;

                        // Names no longer online are removed, and an IP with no users left loses
                        // its entry.
                        data.getUsers().removeIf(name -> !onlineUsers.contains(name));
                        return data.getUsers().isEmpty();
                      });

              // Hard cap: above 10,000 tracked IPs, all counts reset at once.
              if (connections.size() > 10000) connections.clear();
            } catch (Throwable ignored) {
            }
          },
          30,
          30,
          TimeUnit.SECONDS);

      // Check for updates
      cleaner.scheduleWithFixedDelay(
          () -> {
            if (file.getConfig().getConfiguration().getUpdater().getAutomatically().getPeriod()) {
              checkForUpdates(true);
            }
          },
          1,
          1,
          TimeUnit.HOURS);
    }
  }

  /**
   * Loads the plugin services and cache.
   * <p>
   * This method hydrates the internal {@code CACHED_SERVICES} map by reading the
   * YAML configuration files from the disk. It only runs once, unless
   * {@code reload} is true.
   * </p>
   *
   * @param reload If true, forces a full service reload.
   */
  public static void loadCache(boolean reload) {
    /* Cached */
    if (!reload && enabled) return;
    // Set before any loading, so later non-reload calls, including from new FoxPlayer instances,
    // return immediately.
    enabled = true;

    /* Clearing */
    CACHED_SERVICES.clear();
    SERVICES_CONFIG.clear();

    /* Max Flags */
    maxFlags.set(file.getConfig().getAV().getMF());

    /* Timeout */
    timeout = file.getConfig().getAV().getTimeout();

    /* Header */
    userAgent = file.getConfig().getAV().getUA();

    /* Stats */
    sendConsole = file.getConfig().getConfiguration().getConsolefilter().getConsole();

    /* Permission */
    permission = file.getConfig().getConfiguration().getPermission();

    /* Continuation */
    continuation = file.getConfig().getAV().getContinuation();

    /* Others */
    GEYSER = file.getConfig().getAV().getGeyser().getEnable();
    BLOCK_BOGON = file.getConfig().getAV().getBogon().getEnable();
    ENABLE_SERVICES = file.getConfig().getConfiguration().getScanner().getToggleServices();
    PASSIVE = file.getConfig().getConfiguration().getScanner().getPassiveMode();
    SHOWMODULE = file.getConfig().getConfiguration().getConsolefilter().getModules();
    ACTIONS = file.getConfig().getAV().getActions();

    /* Scanner */
    SCANNER_PLAYTIME = file.getConfig().getConfiguration().getScanner().getBypass().getPlaytime();
    SCANNER_BLOCK_CACHE = file.getConfig().getConfiguration().getScanner().getBlock().getCache();

    /* Bogon */
    BOG_DB = file.getConfig().getAV().getBogon().getDB().getEnabled();
    BOG_TIME = file.getConfig().getAV().getBogon().getDB().getTime();
    ACTIONS_BOGON = file.getConfig().getAV().getBogon().getActions();

    /* ISP */
    ISP_DB = file.getISP().getBlocker().getDB().getEnabled();
    ISP_TIME = file.getISP().getBlocker().getDB().getTime();
    ACTIONS_ISP = file.getISP().getBlocker().getActions();

    /* IPRange */
    IPR_DB = file.getIPR().getBlocker().getDB().getEnabled();
    IPR_TIME = file.getIPR().getBlocker().getDB().getTime();
    ACTIONS_IPR = file.getIPR().getBlocker().getActions();

    /* Limiter feature */
    IPLIMITER = file.getIPL().getEnabled();
    IPLIMITER_IGNOREBOGON = file.getIPL().getIgnoreBogon();
    IPLIMITER_MAXIMUM = file.getIPL().getMaximum();
    parseLimiterTime(file.getIPL().getTimer());
    IPLIMITER_BYPASS_BN.clear();
    IPLIMITER_BYPASS_BI.clear();
    IPLIMITER_BYPASS_BN.addAll(file.getIPL().getWN());
    IPLIMITER_BYPASS_BI.addAll(file.getIPL().getWI());

    /* Geyser */
    GeyserManager.load();

    /* Professional Language Saver */
    LANG_KICK_VPN = file.getLang().message.kick.vpn;
    LANG_KICK_IPLIMITER = file.getLang().message.kick.iplimiter;
    LANG_KICK_ISP = file.getLang().message.kick.isp;
    LANG_KICK_IPR = file.getLang().message.kick.iprange;
    LANG_KICK_BOGON = file.getLang().message.kick.bogon;
    LANG_KICK_COUNTRY = file.getLang().message.kick.country;
    LANG_KICK_ASN = file.getLang().message.kick.asn;
    LANG_KICK_CHECKING = file.getComp(file.getLang().message.kick.checking);
    LANG_NOTIFY_VPN = file.getLang().message.notify.vpn;
    LANG_NOTIFY_ISP = file.getLang().message.notify.isp;
    LANG_NOTIFY_IPR = file.getLang().message.notify.iprange;
    LANG_NOTIFY_IPR_TOR = file.getLang().message.notify.iprange_tors;
    LANG_NOTIFY_IPR_PROXY = file.getLang().message.notify.iprange_proxy;
    LANG_NOTIFY_IPR_RESIDENTIAL = file.getLang().message.notify.iprange_residential;
    LANG_NOTIFY_BOGON = file.getLang().message.notify.bogon;
    LANG_NOTIFY_BLOCKED = file.getComp(file.getLang().message.notify.blocked);
    LANG_ERROR = file.getLang().message.error;
    LANG_VERBOSE_NOMALICIOUS = file.getLang().message.verbose.no_malicious;
    LANG_VERBOSE_MALICIOUS = file.getLang().message.verbose.malicious;
    LANG_VERBOSE_IGNORED = file.getLang().message.verbose.ignored;

    if (PASSIVE) {
      logger.warning("[CORE] Passive Mode has been enabled, the plugin doesn't will check");
      logger.warning("[CORE] automatically when a player join.");
    }

    /* Detect & Add services (if enabled) */
    Path servicesDir = file.path.resolve("services");
    if (!Files.exists(servicesDir)) {
      try {
        Files.createDirectories(servicesDir);
      } catch (Exception ignored) {
      }
    }

    /* Directory is empty, add our services (to avoid re-adding removed services) */
    boolean isEmpty = true;
    try (Stream<Path> s = Files.list(servicesDir)) {
      isEmpty = s.findAny().isEmpty();
    } catch (Throwable ignored) {
    }
    // Bundled service files are copied only into an empty directory. Deleting one service file
    // keeps it deleted; removing all of them restores the defaults.
    if (isEmpty) {
      copyDirectoryFromJar("services/", servicesDir);
    }

    /* STOP HERE IF IS DISABLED */
    if (!ENABLE_SERVICES) {
      logger.info("[CORE] Disabled services checking enabled through configuration.");
      // Returning here leaves CACHED_SERVICES empty, and verify() also checks ENABLE_SERVICES, so
      // no service is queried.
      return;
    }

    /* Add services by order, and then add the ones that weren't */
    List<String> order = file.getConfig().getAV().getOrder();
    Map<String, Path> services = new LinkedHashMap<>();
    try (Stream<Path> f = Files.list(servicesDir)) {
      f.filter(s -> s.toString().endsWith(".yml"))
          .forEach(
              s -> {
                // The service name is the file name with ".yml" removed. This name is the key for
                // both CACHED_SERVICES and SERVICES_CONFIG.
                var n = s.getFileName().toString().replace(".yml", "");
                services.put(n, s);
              });
    } catch (Throwable e) {
      e.printStackTrace();
    }

    /* Load in order */
    for (String name : order) {
      // Removing from the map ensures an ordered service is not loaded a second time in the
      // "others" loop. Names in the order list with no matching file are skipped.
      Path p = services.remove(name);
      if (p == null) continue;
      loadService(name, p);
    }

    /* Load others */
    for (Map.Entry<String, Path> entry : services.entrySet()) {
      loadService(entry.getKey(), entry.getValue());
    }

    /* Any services loaded */
    if (CACHED_SERVICES.isEmpty()) {
      logger.info("[CORE] No services enabled.");
      return;
    }

    /* We freeze the list */
    SERVICES_SNAPSHOT = List.copyOf(CACHED_SERVICES.values());

    /* Done */
    String enabled_services = String.join(", ", CACHED_SERVICES.keySet());
    logger.info("[CORE] Enabled services: " + enabled_services);
  }

  protected static void loadService(String name, Path path) {
    try {
      /* Create the configuration */
      ServiceEntryConfig service;
      service =
          ConfigManager.create(
              ServiceEntryConfig.class,
              it -> {
                it.configure(
                    (opt) -> {
                      opt.configurer(new YamlSnakeYamlConfigurer());
                      opt.bindFile(path);
                      opt.removeOrphans(false);
                      opt.logger(logger);
                    });
                // Missing default keys are written back into the service file before it is read.
                // removeOrphans(false) keeps keys the config class does not declare.
                it.saveDefaults();
                it.load(true);
              });

      /* Add as a base service entry */
      SERVICES_CONFIG.put(name, service);

      /* Check if is enabled */
      if (!service.isEnabled()) return;

      /* URL */
      String url = service.getUrl().replace("{KEY}", service.getKey());
      // A service with an empty URL is configured but never queried.
      if (url.isEmpty()) return;

      /* Values Level Setter */
      int vls = 1;
      try {
        vls = Integer.parseInt(service.getVls());
      } catch (Throwable ig) {
        vls = 1;
      }
      // A vls that is missing, not a number, zero or negative always becomes 1, so every enabled
      // service adds at least one flag.
      vls = vls > 0 ? vls : 1;

      /* Put as a cached service */
      CACHED_SERVICES.put(
          name,
          new CachedService(
              /* Service name */
              name,

              /* URL */
              url,

              /* KEY */
              service.getKey(),

              /* Errors */
              service.getErrors(),

              /* Model */
              service.getModel().toUpperCase(Locale.ROOT),

              /* VLS */
              vls,

              /* Headers: Input headers */
              service.getHeaders(),

              /* "VALUES" */
              service.getValues().getFields(),

              /* "TYPE" */
              service.getValues().getTypeAsList(),

              /* "BYPASS" */
              service.getValues().conditions.getBypass(),

              /* "FLAG" */
              service.getValues().conditions.getFlag()));
    } catch (Throwable ex) {
      logger.warning("[CORE] Failed to load service '" + path.getFileName() + "': " + ex.getMessage());
      if (DEBUG) ex.printStackTrace();
    }
  }

  /**
   * Checks all enabled services without verbose output and with continuation mode.
   * <p>
   * Returns true if the number of detections reaches the configured {@code maxFlags}.
   * </p>
   *
   * @param user The player name.
   * @param ip   The player IP address.
   * @param uuid The player UUID.
   * @return true if the player is detected as a VPN/Proxy.
   */
  public boolean verify(String user, String ip, String uuid) {
    return verify(user, ip, uuid, false, true);
  }

  /**
   * Main verification method.
   * <p>
   * Executes parallel HTTP requests to configured services. Implements an optimized
   * "Fail-Fast" strategy: if {@code maxFlags} are reached, remaining requests are
   * cancelled to save resources.
   * </p>
   *
   * @param user         The player name.
   * @param ip           The IP address.
   * @param uuid         The player UUID.
   * @param output       Whether to send verbose notifications to admins.
   * @param continuation Whether to continue scanning even after flags are reached (overrides config).
   * @return true if the VPN check is positive.
   */
  public boolean verify(String user, String ip, String uuid, boolean output, boolean continuation) {
    // A false result here means no service was consulted, not that the IP was found clean.
    if (!ENABLE_SERVICES) return false;

    /* Any services loaded for run check? */
    if (CACHED_SERVICES.isEmpty()) return false;

    /* We can continue? */
    if (!LIMITER.tryAcquire()) {
      logger.severe(
          "Too much verifications running, we go to stop checking through services a moment. Probably a bot attack?");
      return false;
    }

    try {
      /* Starting */
      AtomicInteger flags = new AtomicInteger(0);
      // The snapshot is read once, so the result arrays and the collection loop below share one
      // list even if a reload swaps SERVICES_SNAPSHOT during the scan.
      List<CachedService> services = SERVICES_SNAPSHOT;
      // Per-service outcome. 0 means the task never recorded a result, 1 means detected, and 2
      // means not detected, skipped, failed or timed out.
      AtomicIntegerArray results = new AtomicIntegerArray(services.size());

      /* Signal to stop all other checks immediately */
      CompletableFuture<Boolean> stop = new CompletableFuture<>();

      /* Useful to cancel HTTP */
      CompletableFuture<HttpResponse<String>>[] httpFutures =
          new CompletableFuture[services.size()];
      CompletableFuture<Void>[] cf = new CompletableFuture[services.size()];

      /* Loop */
      for (int idx = 0; idx < services.size(); idx++) {
        final int index = idx;
        final CachedService service = services.get(index);

        cf[index] =
            CompletableFuture.runAsync(
                    () -> {
                      /* If the continuation mode is off, and the amount of max flags is reached, we stop this check. */
                      if (!continuation && (stop.isDone() || flags.get() >= maxFlags.get())) {
                        results.set(index, 2);
                        return;
                      }

                      boolean acquired = false;

                      try {
                        // Semaphore to avoid too much HTTP requests at same time.
                        acquired = HTTP_LIMIT.tryAcquire();
                        if (!acquired) {
                          results.set(index, 2);
                          return;
                        }

                        String url =
                            service
                                .url
                                .replace("{IP}", ip)
                                .replace("{KEY}", service.key);

                        HttpRequest.Builder builder =
                            HttpRequest.newBuilder()
                                .uri(URI.create(url))
                                .GET()
                                .timeout(Duration.ofMillis(timeout))
                                .header("User-Agent", userAgent);

                        if (service.headers != null) {
                          service
                              .headers
                              .forEach(
                                  (k, v) -> {
                                    String val = v.replace("{IP}", ip).replace("{KEY}", service.key);
                                    builder.header(k, val);
                                  });
                        }

                        CompletableFuture<HttpResponse<String>> httpFuture =
                            client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString());

                        /* Useful to cancel  */
                        httpFutures[index] = httpFuture;

                        /* Wait for HTTP (or Timeout) */
                        HttpResponse<String> response;
                        try {
                          // Each request waits at most `timeout` ms, and the whole task is also
                          // bounded by orTimeout below. With the default 1750 ms, a slow service
                          // is dropped after 1.75 s.
                          response = httpFuture.get(timeout, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException te) {
                          // Cancelling the HTTP future abandons the exchange so the response is
                          // not consumed after the service was already counted as not detected.
                          httpFuture.cancel(true); // Interrupt the HTTP
                          results.set(index, 2);
                          return;
                        }

                        String body = response.body();
                        if (body == null) {
                          results.set(index, 2);
                          return;
                        }

                        /* Process JSON */
                        JsonObject json;
                        // The model was upper-cased at load, so the same spelling reaches the
                        // switch in checkVPNStatus.
                        if (service.model.equalsIgnoreCase("JSON")) {
                          try {
                            /* JSON Parsing (Lenient) */
                            var reader = new JsonReader(new StringReader(body));
                            reader.setStrictness(Strictness.LENIENT);
                            // A body that is valid JSON but not an object, such as an array,
                            // throws here too and takes the fallback path.
                            json = JsonParser.parseReader(reader).getAsJsonObject();
                          } catch (Throwable ig) {
                            /* Invalid JSON? Keep the raw body */
                            json = new JsonObject();
                            // With the fallback key, field lookups find nothing, while
                            // CONTAINS-style checks on the serialized object still see the raw
                            // body.
                            json.addProperty("foxgate_check_fallback", body);
                          }
                        } else {
                          /* HTML/Contains check */
                          json = new JsonObject();
                          // HTML and CONTAINS models keep the raw body under this key. The HTML
                          // branch of checkVPNStatus reads it without a presence check.
                          json.addProperty("foxgate_check", body);
                        }

                        /* Evaluate Logic */
                        boolean result = evaluate(json, service, ip, user, uuid, output, flags, service.vls);
                        results.set(index, result ? 1 : 2);

                        /* Max Flags: If we reached the max flags and we don't want use the continuation */
                        if (!continuation && flags.get() >= maxFlags.get()) {
                          stop.complete(true);
                        }

                      } catch (CancellationException ce) {
                        results.set(index, 2);
                      } catch (Throwable ex) {
                        // Timeouts are expected with short per-request limits and are never
                        // reported. The cause check covers an HttpTimeoutException wrapped by
                        // httpFuture.get().
                        boolean isTimeout = (ex instanceof HttpTimeoutException) || (ex instanceof SocketTimeoutException) || (ex.getCause() instanceof HttpTimeoutException);
                        if (!isTimeout && service.errors) {
                          reportError(uuid, user, ip, service.name, "Service error: " + ex.getMessage(), output);
                        }
                        results.set(index, 2);
                      } finally {
                        if (acquired) HTTP_LIMIT.release();
                      }
                    },
                    SCANNER)
                .orTimeout(timeout, TimeUnit.MILLISECONDS)
                .exceptionally(ex -> {
                  // Also reached when orTimeout fires. The task body may still be running
                  // afterwards and can overwrite this slot before results are collected.
                  results.set(index, 2);
                  return null;
                });
      }

      /* Manually wait allOf but detecting stopIf (Early Stop) */
      CompletableFuture<Object> allOf =
          CompletableFuture.allOf(cf)
              .thenApply(
                  v ->
                      false); // If everything finishes without reaching maxfalgs, returns false

      try {
        // Returns as soon as every service has finished or the flag limit completed `stop`,
        // whichever comes first. The wait is capped at timeout + 500 ms, for example 1750 + 500 =
        // 2250 ms.
        CompletableFuture.anyOf(allOf, stop).get(timeout + 500, TimeUnit.MILLISECONDS);
      } catch (TimeoutException ignored) {
        // Global Timeout reached, continue with collected results
      }

      /* Cache Control: If the continuation mode is not activated, cancel all running checks */
      if (!continuation) {
        for (int i = 0; i < cf.length; i++) {
          // Cancelling a CompletableFuture does not interrupt code already running inside
          // runAsync. The separate HTTP future cancel is needed to drop requests still in flight.
          if (!cf[i].isDone()) cf[i].cancel(true);
          CompletableFuture<HttpResponse<String>> hf = httpFutures[i];
          if (hf != null && !hf.isDone()) hf.cancel(true);
        }
      } 
      
      /* Collect results */
      List<String> detected = new ArrayList<>();
      List<String> undetected = new ArrayList<>();

      /* Iterate through the services using their own index */
      for (int index = 0; index < services.size(); index++) {
        CachedService service = services.get(index);
        int result = results.get(index);

        // Slots still 0 (unfinished or cancelled) fall into undetected along with explicit 2s.
        if (result == 1) detected.add(service.name);
        else undetected.add(service.name);
      }

      /* Save and return */
      de_hash.put(ip, detected);
      ude_hash.put(ip, undetected);
      save(detected, undetected, ip);

      /* Last check for max flag */
      return flags.get() >= maxFlags.get();
    } catch (Throwable ignored) {
      return false;
    } finally {
      LIMITER.release();
    }
  }

  /**
   * Evaluates the JSON response of a service to determine if it is a VPN.
   *
   * @param response The JSON response from the verification service.
   * @param service  The specific service definition used for the check.
   * @param ip       The IP address being checked.
   * @return true if the response indicates the IP is a VPN, false otherwise.
   */
  private boolean evaluate(
      JsonObject response,
      CachedService service,
      String ip,
      String user,
      String uuid,
      boolean output,
      AtomicInteger flags,
      int vls) {
    /* Check */
    boolean isVPN = checkVPNStatus(service, response, ip);

    /* Output */
    if (isVPN) {
      // Weighted increment. For example, with maxFlags 5 and vls 2 on every service, the third
      // detection brings flags to 6 and ends the scan. The value printed below may include
      // concurrent increments from other services.
      flags.addAndGet(vls);
      if (output) {
        api.verboseNotify(
            file.get(LANG_VERBOSE_MALICIOUS, user)
                .replace("{PLAYER}", user)
                .replace("{SERVICE}", service.name)
                .replace("{player}", user)
                .replace("{service}", service.name)
                .replace("{IP}", ip)
                .replace("{FLAGS_ADDED}", String.valueOf(vls))
                .replace("{FLAGS}", String.valueOf(flags.get()))
                .replace("{MAXFLAGS}", String.valueOf(maxFlags)));
      }
    } else {
      if (output) {
        api.verboseNotify(
            file.get(LANG_VERBOSE_NOMALICIOUS, user)
                .replace("{PLAYER}", user)
                .replace("{SERVICE}", service.name)
                .replace("{player}", user)
                .replace("{service}", service.name)
                .replace("{IP}", ip)
                .replace("{FLAGS_ADDED}", "0")
                .replace("{FLAGS}", String.valueOf(flags.get()))
                .replace("{MAXFLAGS}", String.valueOf(maxFlags)));
      }
    }

    /* Done */
    return isVPN;
  }

  /**
   * Dispatches an error notification to administrators.
   *
   * @param uuid   The UUID of the player being scanned.
   * @param user   The player name.
   * @param ip     The IP address.
   * @param service The name of the service that failed.
   * @param error  The error message.
   * @param output Whether to send the message.
   */
  private void reportError(
      String uuid, String user, String ip, String service, String error, boolean output) {
    String message =
        file.get(LANG_ERROR, uuid)
            .replace("{player}", user)
            .replace("{PLAYER}", user)
            .replace("{IP}", ip)
            .replace("{service}", service)
            .replace("{error}", error);

    /* Only if exists a message */
    if (!output || message.isBlank()) return;

    /* Logging */
    api.verboseNotify(message);
    if (sendConsole) logger.info(() -> ColorAPI.stripColor(message));
  }

  /**
   * Asynchronously saves the scan results to the database.
   *
   * @param detected   List of services where a VPN was detected.
   * @param undetected List of services checked without detection.
   * @param ip         The IP address involved.
   */
  public void save(List<String> detected, List<String> undetected, String ip) {
    try {
      if (DEBUG && DEBUG_SERVICES) {
        /* Debugging */
        logger.info("[DEBUG] Saving services 'detected' (list=" + detected + ")");
        logger.info("[DEBUG] Saving services 'undetected' (list=" + undetected + ")");
      }

      /* Store VPN data in the database (when enabled) */
      Thread.startVirtualThread(
          () -> {
            // Runs on its own virtual thread, so the caller never waits for the database write.
            if (database == null) return;

            try {
              /* Adding data */
              database.setLists(ip, detected, undetected);
            } catch (Throwable ex) {
              /* Log the error */
              logger.severe("Database returned a problem! Check the error or contact support.");
              logger.severe("Error: " + ex.getMessage());
            }
          });
    } catch (Throwable ignored) {
    }
  }

  /**
   * Core logic to parse the response based on the configured 'model' and conditions.
   * Determines if the response indicates a VPN/Proxy.
   *
   * @param service  The service definition.
   * @param response The JSON response payload.
   * @param ip       The IP address (used for replacements).
   * @return true if a VPN is detected based on the service's rules.
   */
  protected boolean checkVPNStatus(CachedService service, JsonObject response, String ip) {
    List<String> fields = service.processedFields;
    List<String> resolver = resolver(service, ip);

    /* Just empty? Continue */
    if (resolver.isEmpty()) return false;

    /* Final result (or status) */
    boolean result = false;

    /* Debugging */
    if (DEBUG && DEBUG_SERVICES) {
      logger.info(
          () -> {
            String log = response.toString();
            if (log.length() > 500) log = log.substring(0, 500) + "...";
            return "[DEBUG] Service " + service.name + " - Response: " + log;
          });
    }

    /* Bypass Control */
    for (List<String> conds : service.bypass.values()) {
      // Bypass conditions are evaluated before flag conditions, so a response that matches both is
      // treated as clean.
      if (ConditionEvaluator.evaluate(response, conds, ip)) {
        /* Debugging */
        if (DEBUG && DEBUG_SERVICES) {
          logger.info("[DEBUG] Service " + service.name + " - Bypass conditions matched.");
        }

        /* Bypass conditions matched */
        return false;
      }
    }

    /* Flag Control (Just if is valid) */
    for (List<String> conds : service.flag.values()) {
      // A matching flag condition counts as a detection regardless of the model and field checks
      // below.
      if (ConditionEvaluator.evaluate(response, conds, ip)) {
        /* Debugging */
        if (DEBUG && DEBUG_SERVICES) {
          logger.info("[DEBUG] Service " + service.name + " - Flag conditions matched.");
        }

        return true;
      }
    }

    /* Global Model Check */
    switch (service.model) {
      case "JSON" -> {
        /* No in specific fields? */
        if (fields.isEmpty()) {
          // The resolver list is non-empty here. Without fields, the first type value is matched
          // as a substring of the whole serialized response.
          String expected = resolver.isEmpty() ? "" : resolver.get(0);
          String check = response.toString();
          return check.contains(expected);
        }

        /* Specific fields */
        for (String field : fields) {
          JsonElement fieldValue = getNestedFieldValue(response, field, ip);

          /* Debugging */
          if (DEBUG && DEBUG_SERVICES) {
            logger.info(
                () ->
                    "[DEBUG] Service "
                        + service.name
                        + " (values="
                        + field
                        + ") (fV="
                        + fieldValue
                        + ").");
          }

          /* Is null? skip */
          if (fieldValue == null || fieldValue.isJsonNull()) continue;

          /* Verification */
          String fieldType = service.type.isEmpty() ? "boolean" : service.type.get(0);

          /* Just result */
          boolean fieldResult = false;

          /* Field type is boolean? */
          if (fieldType.equalsIgnoreCase("boolean")) {
            /* Process value */
            if (fieldValue.getAsJsonPrimitive().isNumber()) {
              // A numeric field counts only when it equals exactly 1. getAsInt truncates, so 1.5
              // also counts.
              fieldResult = fieldValue.getAsInt() == 1;
            } else if (fieldValue.getAsJsonPrimitive().isString()) {
              String value = fieldValue.getAsString().toLowerCase();
              fieldResult =
                  value.equals("yes") || value.equals("true") || value.equals("1") || value.equals("!0");
            } else {
              /* We have at least something in boolean */
              if (fieldValue.getAsBoolean()) fieldResult = true;
            }
          } else {
            /* Get the value */
            if (fieldValue.isJsonArray()) {
              for (JsonElement elem : fieldValue.getAsJsonArray()) {
                // Every array element is compared case-insensitively against every accepted value.
                // A nested object element throws here.
                String value = elem.getAsString();
                for (String t : resolver) {
                  if (t.equalsIgnoreCase(value)) fieldResult = true;
                }
              }
            } else if (fieldValue.isJsonPrimitive() && fieldValue.getAsJsonPrimitive().isString()) {
              String stream = fieldValue.getAsString();
              fieldResult = resolver.stream().anyMatch(t -> t.equalsIgnoreCase(stream));
            }
          }

          /* Result */
          if (fieldResult) {
            result = true;
            break;
          }
        }
      }
      case "HTML" -> {
        String expected = resolver.isEmpty() ? "" : resolver.get(0);
        String check = response.get("foxgate_check").getAsString();

        /* "boolean" accepts true/1/yes as the whole body */
        if (expected.equalsIgnoreCase("boolean")) {
          // The boolean form requires the whole body to be true, 1 or yes. A body such as "true\n"
          // does not match.
          result = check.equalsIgnoreCase("true") || check.equals("1") || check.equalsIgnoreCase("yes");
        } else {
          result = check.contains(expected);
        }
      }
      case "CONTAINS" -> {
        String responseCheck;

        /* Get full HTML (maybe not the best way to do this) */
        if (response.has("foxgate_check")) {
          responseCheck = response.get("foxgate_check").getAsString(); // Html
        } else {
          // Serializing the fallback object escapes the body, so quotes inside it appear as \" in
          // the text that is searched.
          responseCheck = response.toString(); // Json-String
        }

        /* Check */
        for (String type : resolver) {
          if (responseCheck.contains(type)) {
            result = true;
            break;
          }
        }
      }
    }

    /* Final status */
    boolean final_result = result;

    /* Debugging */
    if (DEBUG && DEBUG_SERVICES) {
      logger.info(() -> "[DEBUG] Service " + service.name + " (final=" + final_result + ")");
    }

    /* No problems, continue */
    return result;
  }

  /* Resolver to interprete special keys like IP */
  private List<String> resolver(CachedService service, String ip) {
    /* Processed 'type' check */
    if (service.type == null || service.type.isEmpty()) return List.of();

    /* No IP key? return */
    if (!service.typeHasIP) return service.type;

    /* Process */
    return service.type.stream().filter(Objects::nonNull).map(t -> t.replace("{IP}", ip)).toList();
  }

  /**
   * Retrieves a value from a JSON object using a dot-notation path.
   * <p>
   * Handles nested objects and specific escape syntax like {@code {.}} for keys containing dots.
   * </p>
   *
   * @param jsonObject The JSON data.
   * @param field      The dot-notation path (e.g., "security.vpn").
   * @return The found JsonElement, or null if not found.
   */
  private JsonElement getNestedFieldValue(JsonObject jsonObject, String field, String ip) {
    if (jsonObject == null) return null;

    // Nomral flow
    field = field.replace("{.}", ".");
    String[] fields = field.split("\\.");
    JsonObject currentObject = jsonObject;

    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].replace("{IP}", ip).replace("%IP%", ip);
      if (!currentObject.has(name)) {
        return null;
      }
      JsonElement jsonElement = currentObject.get(name);

      /* Last? */
      if (i == fields.length - 1) return jsonElement;
      if (jsonElement.isJsonObject()) {
        currentObject = jsonElement.getAsJsonObject();
      } else {
        // A path that runs through a non-object value, such as an array or primitive, yields null,
        // and the caller skips the field.
        return null;
      }
    }

    /* No results */
    return null;
  }

  public void ILRemove(String ip, String name) {
    /* Remove */
    player_inanalyzing.invalidate(ip);

    /* We mark IP to our internal cache */
    api.getCache().cacheIP(name, ip);

    /* Limiter feature */
    connections.computeIfPresent(
        ip,
        (k, data) -> {
          data.getUsers().remove(name);
          // Returning null from computeIfPresent removes the mapping atomically when the last user
          // of that IP leaves.
          return data.getUsers().isEmpty() ? null : data;
        });
  }

  /**
   * Resolves the IP address of a player straight from an String.
   *
   * @param input The string.
   * @return The string if the IP is verified or null if not.
   */
  public static String resolver(String input) {
    if (input == null || input.isBlank()) return null;

    String value = input.trim();

    // Remove "/" (legacy format)
    if (value.startsWith("/")) {
      value = value.substring(1);
    }

    // IPv6 with brackets: [2001:db8::1]:25565
    if (value.startsWith("[") && value.contains("]")) {
      int end = value.indexOf(']');
      value = value.substring(1, end); // without port
    } else {
      //  Remove port (only if the port is after last ':' and IPv4)
      int lastColon = value.lastIndexOf(':');
      int lastDot = value.lastIndexOf('.');

      if (lastColon != -1 && lastDot != -1 && lastColon > lastDot) {
        // IPv4 with port
        value = value.substring(0, lastColon);
      }
    }

    //  Validate IP
    if (InetAddresses.isInetAddress(value)) {
      try {
        /* We don't want to echo a domain, only the IP */
        var address = InetAddress.getByName(value);
        return resolver(address);
      } catch (Exception e) {
        return null;
      }
    }

    // Not IP
    return null;
  }

  public static String resolver(SocketAddress socket) {
    /* Get IP from an InetSocketAddress */
    if (socket instanceof InetSocketAddress socket_address) {
      InetAddress address = socket_address.getAddress();

      /* Hostname when address is null */
      if (address == null) return socket_address.getHostString();

      /* Resolve address */
      return resolver(address);
    }

    return null;
  }

  public static String resolver(InetAddress address) {
    /* IPv4 */
    if (address instanceof Inet4Address) {
      String ip = address.getHostAddress().replace("/", "");
      try {
        int colon = ip.indexOf(':');
        if (colon != -1) ip = ip.substring(0, colon);
      } catch (Exception ignored) {
      }

      return ip;
    }

    /* Resolving similar IPv4 into IPv6 */
    Inet6Address v6 = (Inet6Address) address;
    if (v6.isIPv4CompatibleAddress()) {
      byte[] bytes = v6.getAddress();
      return (bytes[12] & 0xFF)
          + "."
          + (bytes[13] & 0xFF)
          + "."
          + (bytes[14] & 0xFF)
          + "."
          + (bytes[15] & 0xFF);
    }

    /* IPv6: Fix Zone so is compatible with any proxy */
    String ip = v6.getHostAddress();
    /*
     * 2001:db8::1%eth0 → Zone
     * fe80::1%eth0     → Link-local IPv6
     */
    int part = ip.indexOf('%');
    // The zone is dropped so the same host always produces the same key. For example,
    // "fe80::1%eth0" gives "fe80::1".
    return (part == -1) ? ip : ip.substring(0, part);
  }

  /**
   * Parses the time configuration string for the Limiter feature (e.g., "30m", "1h").
   * If the time is invalid, defaults to 30 minutes.
   *
   * @param timeConfig The time string from the config.
   */
  private static void parseLimiterTime(String timeConfig) {
    // A null or DISABLE setting turns the time window off. Limiter entries then only leave when
    // their users go offline or disconnect.
    if (timeConfig == null || timeConfig.equalsIgnoreCase("DISABLE")) {
      IPLIMITER_TIME_ENABLED = false;
      IPLIMITER_TIME_MS = 0;
      if (DEBUG) logger.info("[DEBUG] IPLimiter time feature: DISABLED");
      return;
    }

    try {
      timeConfig = timeConfig.trim().toLowerCase();
      int multiplier = 1;

      if (timeConfig.endsWith("s")) {
        multiplier = 1;
        timeConfig = timeConfig.substring(0, timeConfig.length() - 1);
      } else if (timeConfig.endsWith("m")) {
        multiplier = 60;
        timeConfig = timeConfig.substring(0, timeConfig.length() - 1);
      } else if (timeConfig.endsWith("h")) {
        multiplier = 3600;
        timeConfig = timeConfig.substring(0, timeConfig.length() - 1);
      } else if (timeConfig.endsWith("d")) {
        multiplier = 86400;
        timeConfig = timeConfig.substring(0, timeConfig.length() - 1);
      }

      // A value with no unit suffix is read as seconds. A negative value such as "-5m" parses and
      // gives a negative window, so every entry counts as expired.
      int timeValue = Integer.parseInt(timeConfig);
      // The long cast prevents int overflow. For example, "30m" gives 30 × 60 × 1000 = 1,800,000
      // ms, and "2d" gives 172,800,000 ms.
      IPLIMITER_TIME_MS = (long) timeValue * multiplier * 1000L;
      IPLIMITER_TIME_ENABLED = true;

      if (DEBUG) {
        String timeUnitName =
            (multiplier == 1)
                ? "seconds"
                : (multiplier == 60)
                    ? "minutes"
                    : (multiplier == 3600) ? "hours" : "days";
        logger.info(
            "[DEBUG] IPLimiter time feature: ENABLED ("
                + timeValue
                + " "
                + timeUnitName
                + " = "
                + IPLIMITER_TIME_MS
                + "ms)");
      }
    } catch (Throwable e) {
      logger.warning(
          "[CORE] Invalid IPLimiter time format: '"
              + timeConfig
              + "'. Using default 30 minutes.");
      // Any unparsable value, such as "abc" or "10w", still enables the window with 30 minutes.
      IPLIMITER_TIME_MS = 30 * 60 * 1000L;
      IPLIMITER_TIME_ENABLED = true;
    }
  }

  /**
   * Determines if a user is allowed to join based on internal rules and the FoxGate database.
   *
   * <p>Priority order:
   * <ol>
   * <li>Admin Bypass</li>
   * <li>Geyser Bedrock Bypass</li>
   * <li>ISP Whitelist</li>
   * <li>IP Range Whitelist</li>
   * <li>Name/IP Whitelist</li>
   * <li>Database: PlayTime & Verified Bypass</li>
   * </ol>
   * </p>
   *
   * @param user     The player name.
   * @param ip       The IP address.
   * @param uuid     The UUID.
   * @param isp      The ISP
   * @param hostname The hostname
   * @param country  Country verification
   * @param asn      ASN Verification
   * @return true if allowed, false if further scanning may be needed or if blocked.
   */
  public boolean isAllowed(
      String user,
      String ip,
      String uuid,
      String isp,
      String hostname,
      String country,
      String asn,
      boolean output) {
    /* We mark IP to our internal cache */
    api.getCache().cacheIP(user, ip);

    /* IPLimiter */
    if (IPLIMITER) {
      // The limiter runs before every bypass, so whitelisted and permitted users are still counted
      // for their IP.
      ConnectionData data = connections.computeIfAbsent(ip, k -> new ConnectionData());

      if (IPLIMITER_TIME_ENABLED && data.isExpired()) {
        // The stale entry is replaced only if it is still the mapped one. Re-reading afterwards
        // lets concurrent joiners from the same IP share a single fresh entry.
        connections.replace(ip, data, new ConnectionData());
        data = connections.computeIfAbsent(ip, k -> new ConnectionData());
      }
      // Users are a set, so the same name rejoining does not raise the count.
      data.getUsers().add(user);
      int cached = data.getUsers().size();

      if (DEBUG && DEBUG_EVENTS) {
        String time =
            IPLIMITER_TIME_ENABLED
                ? "(time-enabled="
                    + IPLIMITER_TIME_MS
                    + "min, timestamp="
                    + data.getTimestamp()
                    + ")"
                : "(time-disabled)";
        logger.info(
            () ->
                "[DEBUG] (Join) Limiter feature mark IP and increase count (i="
                    + ip
                    + ") (c="
                    + cached
                    + ") "
                    + time);
      }

      /* If this fails, the client is disconnected */
      if (cached > IPLIMITER_MAXIMUM) {
        // BN holds exempt names and BI exempt IPs. With IGNOREBOGON on, bogon IPs are never
        // limited.
        if (!IPLIMITER_BYPASS_BN.contains(user) && !IPLIMITER_BYPASS_BI.contains(ip)) {
          /* Bogon check */
          if (!IPLIMITER_IGNOREBOGON || !InetAddresses.isBogon(ip)) return false;
        }
      }
    }

    /* Send message */
    String message =
        file.get(LANG_VERBOSE_IGNORED, user)
            .replace("{player}", user)
            .replace("{PLAYER}", user)
            .replace("{IP}", ip);

    /* Manual bypass */
    if (api.getPermissions().hasPermission(user, "foxav.bypass")) {
      if (output) api.verboseNotify(message.replace("{type}", "Permission (Bypass)"));
      return true;
    }

    /* Geyser Check */
    if (GEYSER && GeyserManager.isBedrock(user, uuid, ip)) {
      if (output) api.verboseNotify(message.replace("{type}", "Geyser (Bedrock Bypass)"));
      return true;
    }

    /* ISP check */
    if (ISPFilter.ENABLED) {
      if (isp != null
          && !isp.equalsIgnoreCase("n/a")
          && api.getISP().isList(isp, hostname, true, user, ip)) {
        if (output) api.verboseNotify(message.replace("{type}", "ISP (Bypass)"));
        return true;
      }
    }

    /* IPRange whitelist check */
    if (IPRange.ENABLED && api.getIPR() != null) {
      if (api.getIPR().isList(ip, user, true)) {
        if (output) api.verboseNotify(message.replace("{type}", "IPRange (Bypass)"));
        return true;
      }
    }

    /* Whitelist check */
    WhitelistManager whitelist = api.getWhitelist();
    if (whitelist != null && whitelist.isWhitelisted(user)) {
      if (output) api.verboseNotify(message.replace("{type}", "Name"));
      return true;
    }
    if (whitelist != null && whitelist.isWhitelisted(ip)) {
      if (output) api.verboseNotify(message.replace("{type}", "IP"));
      return true;
    }

    /* Database checks */
    DatabaseManager database;
    if ((database = api.getDatabase()) != null) {
      try {
        /* PlayTime Check */
        if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE") && database.getPTBypass(ip)) {
          if (output) api.verboseNotify(message.replace("{type}", "Verified (PlayTime)"));
          return true;
        }

        /* Verified Status Check */
        String status = database.getStatus(ip);
        // Any status containing "allow" skips scanning. A database failure denies the bypass
        // instead of granting it.
        if (status.contains("allow")) {
          if (output) api.verboseNotify(message.replace("{type}", "Verified (Bypass)"));
          return true;
        }
      } catch (Throwable ignored) {
        return false;
      }
    }

    /* Return */
    return false;
  }

  /**
   * Asynchronously checks cache/DB to see if an IP is currently blocked.
   *
   * @param ip   The IP address.
   * @param user The username.
   * @return A CompletableFuture containing the BlockerType if blocked, or one with
   *     {@code FlagType.NOTHING} if not.
   */
  public CompletableFuture<BlockerType> getBlock(String ip, Object user) {
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            /* Limiter check */
            ConnectionData data = connections.get(ip);
            // Expired entries are dropped here too, so the limiter does not rely on the 30-second
            // cleaner to see an expired window.
            if (IPLIMITER_TIME_ENABLED && data != null && data.isExpired()) {
              connections.remove(ip);
              data = null;
            }
            
            Set<String> users = (data != null) ? data.getUsers() : Set.of();
            
            int count = users.size();
            if (IPLIMITER) {
              // The limit blocks only above the maximum. With the default 3, the fourth distinct
              // name from one IP is kicked.
              if (count > IPLIMITER_MAXIMUM) {
                if (!IPLIMITER_BYPASS_BN.contains(user) && !IPLIMITER_BYPASS_BI.contains(ip)) {
                  /* Bogon check */
                  if (!IPLIMITER_IGNOREBOGON || !InetAddresses.isBogon(ip)) {
                    /* Log4j (instantaneous) */
                    CFLog4J.iplimiter.put(ip, 0);

                    if (DEBUG && DEBUG_EVENTS) {
                      logger.info(
                          () ->
                              "[DEBUG] (Disconnect) Limiter feature mark IP and limit reached! (i="
                                  + ip
                                  + ") (c="
                                  + count
                                  + ")");
                    }

                    /* LANG */
                    return new BlockerType(
                        file.get(LANG_KICK_IPLIMITER, user),
                        "limiter",
                        FlagType.IPLIMITER);
                  }
                }
              }
            }

            /* DB check */
            String status = "na";
            try {
              DatabaseManager database = api.getDatabase();
              if (database != null) status = database.getStatus(ip);
            } catch (Throwable ig) {
              logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
              logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
              logger.severe("[CHECKER] Error (GB-DB): " + ig.getMessage());
              if (DEBUG && DEBUG_EVENTS) ig.printStackTrace();
            }

            /* Cached/blocked? */
            boolean isCached = !status.equals("na");
            if (isCached) {
              switch (status.toLowerCase()) {
                case "deny" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_VPN, user),
                          "deny",
                          FlagType.SERVICES
                      );
                    }
                case "bogon" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_BOGON, user),
                          "bogon",
                          FlagType.BOGON
                      );
                    }
                case "isp" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_ISP, user),
                          "isp",
                          FlagType.ISPFILTER
                      );
                    }
                case "ipr" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_IPR, user)
                              .replace("{IPRANGE_MODULE}", "IPRange"),
                          "ipr",
                          FlagType.IPRANGE
                      );
                    }
                case "ipr_tor" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_IPR, user)
                              .replace("{IPRANGE_MODULE}", "IPRange (Tor)"),
                          "ipr_tor",
                          FlagType.IPRANGE_TOR
                      );
                    }
                case "ipr_proxy" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_IPR, user)
                              .replace("{IPRANGE_MODULE}", "IPRange (Proxy)"),
                          "ipr_proxy",
                          FlagType.IPRANGE_PROXIES
                      );
                    }
                case "ipr_residential" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_IPR, user)
                              .replace(
                                  "{IPRANGE_MODULE}",
                                  "IPRange (Residential Proxy)"),
                          "ipr_residential",
                          FlagType.IPRANGE_RESIDENTIAL
                      );
                    }
                case "country" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_COUNTRY, user),
                          "country",
                          FlagType.COUNTRY
                      );
                    }
                case "asn" ->
                    /* LANG */
                    {
                      return new BlockerType(
                          file.get(LANG_KICK_ASN, user),
                          "asn",
                          FlagType.ASN
                      );
                    }
              }
            }

            /* Continue */
            return new BlockerType(null, "na", FlagType.NOTHING);
          } catch (Throwable ig) {
            logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
            logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
            logger.severe("[CHECKER] Error: " + ig.getMessage());
            if (DEBUG && DEBUG_EVENTS) ig.printStackTrace();

            /* Removing */
            player_inanalyzing.invalidate(ip);
            return new BlockerType(null, "na", FlagType.NOTHING);
          }
        },
        FoxGateAPI.THREAD);
  }

  /**
   * Asynchronously scans a connecting player: block cache, bypasses and stored blocks.
   *
   * @param eventName The event name
   * @param user      The username
   * @param ip        The IP address
   * @param uuid      The UUID assigned
   * @param parse     The parser used
   * @return A CompletableFuture containing the Scan result, with the kick message if blocked
   */
  public CompletableFuture<Scan> getScan(
      String user, String ip, String uuid, String eventName, Parser parse) {
    return CompletableFuture.supplyAsync(
        () -> {
          /* Checker by default */
          String isp = "N/A";
          String hostname = "N/A";
          String country = "N/A";
          String asn = "N/A";

          try {
            /* Cached check */
            CacheBlock cache = blocks.getIfPresent(ip);
            // The block cache is checked before the analysis mark, so a cached block never
            // competes with another join for the mark.
            if (SCANNER_BLOCK_CACHE && cache != null) {
              /* Expiration check */
              Long expiration = cache.getExpiration();
              // Checked again because an expired block can remain in the cache briefly before
              // Caffeine evicts it.
              boolean expired = expiration != null && System.currentTimeMillis() >= expiration;
              
              if (!expired) {
                /* Log4j (instantaneous) */
                if (api.CFLog) CFLog4J.blockeds_backend.put(user, true);
                
                /* Debugging */
                if (DEBUG && DEBUG_EVENTS) {
                  logger.info(
                      () ->
                          "[DEBUG] Stopped checking in "
                              + eventName
                              + " (n="
                              + user
                              + ") (i="
                              + ip
                              + ") (u="
                              + uuid
                              + "): User blocked (by cache).");
                }
                
                /* Release the analyzing mark and the limiter slot */
                ILRemove(ip, user);
                
                /* Return */
                return new Scan(cache.getReason(), FlagType.CACHE, "N/A", "N/A", "N/A", "N/A");
              } else {
                /* Cache expired, clear it */
                blocks.invalidate(ip);
              }
            }

            /* Debugging */
            if (DEBUG && DEBUG_EVENTS) {
              logger.info(
                  () -> "[DEBUG] Get " + eventName + " (n=" + user + ") (i=" + ip + ") (u=" + uuid + ")");
            }

            /* Race Condition Shield */
            if (player_inanalyzing.asMap().putIfAbsent(ip, true) != null) {
              /* Debugging */
              if (DEBUG && DEBUG_EVENTS) {
                logger.info(
                    () ->
                        "[DEBUG] Stopped checking in "
                            + eventName
                            + " (n="
                            + user
                            + ") (i="
                            + ip
                            + ") (u="
                            + uuid
                            + "): User being scanning, dropped connection to avoid duplicate checking.");
              }

              /* Return, formed per Parser as the other kicks */
              Component checking =
                  LANG_KICK_CHECKING
                      .replaceText(b -> b.matchLiteral("{PLAYER}").replacement(user))
                      .replaceText(b -> b.matchLiteral("{ip}").replacement(ip))
                      .replaceText(b -> b.matchLiteral("{uuid}").replacement(uuid));
              // Each parser expects its own message form: legacy string, Component, BungeeCord
              // TextComponent, Velocity JSON, or a parsed Gson tree for JSON.
              return new Scan(
                  parse == Parser.LEGACY ? LegacyComponentSerializer.legacySection().serialize(checking)
                      : parse == Parser.COMPONENT ? checking
                      : parse == Parser.BUNGEECORD ? new TextComponent(Loader.form(checking))
                      : parse == Parser.VELOCITY ? AdventureWrapper.toJson(checking)
                      : JsonParser.parseString(GsonComponentSerializer.gson().serialize(checking)),
                  FlagType.IN_CHECKING,
                  "N/A",
                  "N/A",
                  "N/A",
                  "N/A");
            }

            /* Getting ISP */
            isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
            hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
            /* Country and ASN are not resolved */
            country = "N/A";
            asn = "N/A";

            /* Store join statistics */
            String f_isp = isp;
            String f_country = country;
            String f_asn = asn;
            try {
              if (api.getDatabase() != null) {
                CompletableFuture.runAsync(
                    () -> {
                      /* Play time feature */
                      if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) api.getDatabase().setFirst(ip);

                      /* Stats */
                      api.getDatabase().setStats(ip, f_country, f_asn, f_isp);
                    },
                    FoxGateAPI.THREAD);
              }
            } catch (Exception ig) {
              logger.severe("Failed to save data in database when checking.");
              logger.severe("Error: " + ig.getMessage());
            }

            /* Bypassing users for avoid time-consuming operations */
            if (isAllowed(user, ip, uuid, isp, hostname, country, asn, true)) {
              /* Debugging */
              if (DEBUG && DEBUG_EVENTS) {
                logger.info(
                    () ->
                        "[DEBUG] Stopped checking in "
                            + eventName
                            + " (n="
                            + user
                            + ") (i="
                            + ip
                            + ") (u="
                            + uuid
                            + "): User bypassing.");
              }

              /* Log4j: Debug Log - Bypassing user */
              if (api.CFLog) {
                CFLog4J.blockeds_backend.invalidate(user);
                CFLog4J.blockeds.invalidate(ip);
              }

              /* Return */
              return new Scan(null, FlagType.BYPASSING, isp, hostname, country, asn);
            }

            /* Getting more checks if the user can join without problems */
            BlockerType blocker;
            try {
              // If the lookup fails or takes longer than 5 s, the result is treated as not blocked
              // and the join continues.
              blocker = getBlock(ip, user).get(5, TimeUnit.SECONDS);
            } catch (Throwable ignored) {
              blocker = null;
            }

            // reason() here holds the kick message template. "na" and null both mean no block.
            if (blocker != null && blocker.reason() != null && !blocker.reason().equalsIgnoreCase("na")) {
              /* Basic data */
              String status = blocker.reason();
              String type = blocker.type();
              FlagType flag = blocker.flag();

              /* Log4j: Debug Log - Save data */
              if (api.CFLog) {
                CFLog4J.blockeds_backend.put(user, true);
              }
              /* Removing */
              ILRemove(ip, user);

              /* Formatting */
              String statusText =
                  status
                      .replace("{player}", user)
                      .replace("{PLAYER}", user)
                      .replace("{IP}", ip)
                      .replace("{UUID}", uuid)
                      .replace("{ISP}", isp)
                      .replace("{HOSTNAME}", hostname)
                      .replace("{COUNTRY}", country)
                      .replace("{ASN}", asn)
                      .replace("{GEO_COUNTRY}", country)
                      .replace("{GEO_ASN}", asn);

              /* Message builder | Parser */
              Object formed;
              if (parse == Parser.LEGACY) {
                formed = ColorAPI.toLegacy(statusText);
              } else if (parse == Parser.COMPONENT) {
                formed = ColorAPI.component(statusText);
              } else if (parse == Parser.BUNGEECORD) {
                formed = Loader.form(statusText);
              } else if (parse == Parser.VELOCITY) {
                formed = AdventureWrapper.toJson(ColorAPI.component(statusText));
              }

              /* Parsed */ else {
                formed =
                    JsonParser.parseString(
                        GsonComponentSerializer.gson().serialize(ColorAPI.component(statusText)));
              }

              /* Already processed, available for Runnable */
              final Object fP = formed;

              /* Saving blocks info for cache (except when player is simultaneously connected, like IPLimiter) */
              if (SCANNER_BLOCK_CACHE && flag != FlagType.IPLIMITER) {
                /* Enhanced Cache with Expiration */
                CompletableFuture.runAsync(
                    () -> {
                      try {
                        // The expiration comes from the database record. A null value keeps the
                        // cached block until eviction or invalidation.
                        Long expirationTime = api.getDatabase().getExpiration(ip);
                        blocks.put(ip, new CacheBlock(fP, expirationTime, type));
                      } catch (Throwable ignored) {
                      }
                    },
                    FoxGateAPI.THREAD);
              }

              /* Debugging */
              if (DEBUG && DEBUG_EVENTS) {
                logger.info(
                    () ->
                        "[DEBUG] Stopped checking in "
                            + eventName
                            + " (n="
                            + user
                            + ") (i="
                            + ip
                            + ") (u="
                            + uuid
                            + "): User blocked.");
              }

              /* Return */
              return new Scan(fP, flag, isp, hostname, country, asn);
            }
          } catch (Throwable ig) {
            logger.severe("[CHECKER] Error: " + ig.getMessage());
          }

          /* Return */
          return new Scan(null, FlagType.NOTHING, isp, hostname, country, asn);
        });
  }

  /**
   * Shortcut for executing a check and actions synchronously regarding the event.
   */
  public Flag EventRun(String user, String ip, String uuid, String isp, Object original_event)
      throws Throwable {
    return EventRun(user, ip, uuid, isp, "N/A", "N/A", "N/A", original_event, null, null);
  }

  /**
   * Shortcut for executing a check and actions synchronously regarding the event.
   */
  public Flag EventRun(
      String user,
      String ip,
      String uuid,
      String isp,
      String hostname,
      String country,
      String asn,
      Object original_event)
      throws Throwable {
    return EventRun(
        user, ip, uuid, isp, hostname, country, asn, original_event, null, null);
  }

  /**
   * Shortcut for executing a check and actions synchronously regarding the event.
   */
  public Flag EventRun(
      String user,
      String ip,
      String uuid,
      String isp,
      String hostname,
      String country,
      String asn,
      Object original_event,
      Object event)
      throws Throwable {
    return EventRun(
        user, ip, uuid, isp, hostname, country, asn, original_event, event, null);
  }

  /**
   * Main execution logic upon player connection.
   * <p>
   * Determines if the player should be kicked based on IP checks (Bogon, ISP, IPRange, Service) and performs the actions.
   * </p>
   *
   * @param user            The username.
   * @param ip              The IP address.
   * @param uuid            The UUID.
   * @param isp             The ISP (if available).
   * @param original_event  The platform-specific event object (e.g., PlayerLoginEvent).
   * @param event           The internal event wrapper (optional).
   * @param optional 		  Optional props
   * @return A Flag indicating if the player was blocked.
   * @throws Throwable if an error occurs during processing.
   */
  public Flag EventRun(
      String user,
      String ip,
      String uuid,
      String isp,
      String hostname,
      String country,
      String asn,
      Object original_event,
      Object event,
      Object optional)
      throws Throwable {
    /* Defined */
    String type_temp = "", module = "", kickmessage = "Disconnected";
    boolean database = false;
    String time = "2";
    List<String> actions = Collections.emptyList();
    FlagType type_flag = null;

    /* Bogon check */
    if (BLOCK_BOGON && InetAddresses.isBogon(ip)) {
      type_temp = "bogon";
      kickmessage = LANG_KICK_BOGON;
      module = file.get(LANG_NOTIFY_BOGON, user);
      database = BOG_DB;
      time = BOG_TIME;
      actions = ACTIONS_BOGON;
      type_flag = FlagType.BOGON;
    }

    /* ISP check */
    else if (ISPFilter.ENABLED
        && !isp.equalsIgnoreCase("n/a")
        && !api.getISP().isList(isp, hostname, false, user, ip)) {
      type_temp = "isp";
      kickmessage = LANG_KICK_ISP;
      module = file.get(LANG_NOTIFY_ISP, user);
      database = ISP_DB;
      time = ISP_TIME;
      actions = ACTIONS_ISP;
      type_flag = FlagType.ISPFILTER;
    }

    /* IPRange Tors Check */
    else if (IPRange.ENABLED && api.getIPR().isTor(ip, user)) {
      type_temp = "ipr_tor";
      kickmessage = LANG_KICK_IPR.replace("{IPRANGE_MODULE}", "IPRange (Tor)");
      module = file.get(LANG_NOTIFY_IPR_TOR, user);
      database = IPR_DB;
      time = IPR_TIME;
      actions = ACTIONS_IPR;
      type_flag = FlagType.IPRANGE_TOR;
    }

    /* IPRange Proxy Check */
    else if (IPRange.ENABLED && api.getIPR().isProxy(ip, user)) {
      type_temp = "ipr_proxy";
      kickmessage = LANG_KICK_IPR.replace("{IPRANGE_MODULE}", "IPRange (Proxy)");
      module = file.get(LANG_NOTIFY_IPR_PROXY, user);
      database = IPR_DB;
      time = IPR_TIME;
      actions = ACTIONS_IPR;
      type_flag = FlagType.IPRANGE_PROXIES;
    }

    /* IPRange Residential Proxies Check */
    else if (IPRange.ENABLED && api.getIPR().isResidentialProxy(ip, user)) {
      type_temp = "ipr_residential";
      kickmessage = LANG_KICK_IPR.replace("{IPRANGE_MODULE}", "IPRange (Residential Proxy)");
      module = file.get(LANG_NOTIFY_IPR_RESIDENTIAL, user);
      database = IPR_DB;
      time = IPR_TIME;
      actions = ACTIONS_IPR;
      type_flag = FlagType.IPRANGE_RESIDENTIAL;
    }

    /* IPRange check */
    else if (IPRange.ENABLED && !api.getIPR().isList(ip, user, false)) {
      type_temp = "ipr";
      kickmessage = LANG_KICK_IPR.replace("{IPRANGE_MODULE}", "IPRange");
      module = file.get(LANG_NOTIFY_IPR, user);
      database = IPR_DB;
      time = IPR_TIME;
      actions = ACTIONS_IPR;
      type_flag = FlagType.IPRANGE;
    }

    /* Scanning IP through services */
    boolean isVPN_temp = false;
    // Services are only queried when no local check matched, which avoids HTTP requests for IPs
    // blocked locally.
    if (type_temp.isBlank()) {
      isVPN_temp = verify(user, ip, uuid, true, continuation);
    }
    if (isVPN_temp) {
      type_temp = "deny";
      kickmessage = LANG_KICK_VPN;
      module = file.get(LANG_NOTIFY_VPN, user);
      // Service detections are always stored, using the default time of "2", that is, 2 minutes.
      database = true;
      actions = ACTIONS;
      type_flag = FlagType.SERVICES;
    }
    
    /* Final variables for actions */
    final String type = type_temp;
    final boolean isVPN = isVPN_temp;

    /* Debugging */
    if (DEBUG && DEBUG_EVENTS) {
      logger.info(
          () ->
              "[DEBUG] Received event from API-Handler FoxGateCheck (n="
                  + user
                  + ") (i="
                  + ip
                  + ") (u="
                  + uuid
                  + ") (vpn="
                  + isVPN
                  + ")");
    }

    /* Replacements for quick use */
    Component notification =
        module.isBlank()
            ? Component.empty()
            : ColorAPI.component(
                parse(module, user, ip, uuid, isp, hostname, country, asn));
    // The kick template is resolved for this user before the placeholders are filled.
    Object reason =
        parse(file.get(kickmessage, user), user, ip, uuid, isp, hostname, country, asn);

    /* Stats */
    boolean fdb = database;
    String db_time = time;

    /* Debugging */
    if (DEBUG && DEBUG_EVENTS) {
      logger.info(
          () ->
              "[DEBUG] Done message replacement in API-Handler FoxGateCheck (n="
                  + user
                  + ") (i="
                  + ip
                  + ") (u="
                  + uuid
                  + ") (vpn="
                  + isVPN
                  + ")");
    }
    
    /* Debugging */
    if (DEBUG && DEBUG_EVENTS) {
      logger.info(
          () ->
              "[DEBUG] Ready for doing actions in API-Handler FoxGateCheck (n="
                  + user
                  + ") (i="
                  + ip
                  + ") (u="
                  + uuid
                  + ") (vpn="
                  + isVPN
                  + ")");
    }

    /* Check statuses */
    if (type.isBlank()) {
      /* Opt */
      CompletableFuture.runAsync(
              () -> {
                /* Debugging */
                if (DEBUG && DEBUG_EVENTS) {
                  logger.info(
                      () ->
                          "[DEBUG] Final event from API-Handler FoxGateCheck (n="
                              + user
                              + ") (i="
                              + ip
                              + ") (u="
                              + uuid
                              + ") (status=allowed)");
                }

                /* Log4j: Debug Log - User bypasssing */
                if (api.CFLog) {
                  CFLog4J.blockeds.invalidate(ip);
                  CFLog4J.blockeds_backend.invalidate(user);
                }

                /* Add into database */
                if (api.getDatabase() != null) {
                  /* Virtual optimization */
                  Thread.startVirtualThread(
                      () -> {
                        try {
                          /* Adding data */
                          api.getDatabase().addDatabase(ip, "allow");
                        } catch (Exception ignored) {
                        }
                      });
                }
              },
              FoxGateAPI.THREAD)
          .orTimeout(5, TimeUnit.SECONDS)
          .exceptionally(
              ex -> {
                ex.printStackTrace();
                return null;
              });

      /* Very important, remove player from the cache */
      player_inanalyzing.invalidate(ip);

      /* Debugging */
      if (DEBUG && DEBUG_EVENTS) {
        logger.info(
            () ->
                "[DEBUG] Completed API-Handler FoxGateCheck (n="
                    + user
                    + ") (i="
                    + ip
                    + ") (u="
                    + uuid
                    + ") (status=allowed)");
      }

      /* We flag this as safe */
      return new Flag(false, FlagType.NOTHING);
    }

    /* Check */
    PlatformType.T platform = PlatformType.getPlatform();

    /* Log4j: Debug Log - Save data */
    if (api.CFLog) {
      FoxGateConfig.ConfigurationSection.ConsoleFilterSection filter =
          api.getFiles().getConfig().getConfiguration().getConsolefilter();

      // Bogon blocks are not in this filter list and are never marked for console filtering here.
      if ((filter.getAsn() && type.equalsIgnoreCase("asn"))
          || (filter.getCountry() && type.equalsIgnoreCase("country"))
          || (filter.getIsp() && type.equalsIgnoreCase("isp"))
          || (filter.getIpr() && type.equalsIgnoreCase("ipr"))
          || (filter.getIprTor() && type.equalsIgnoreCase("ipr_tor"))
          || (filter.getIprProxy() && type.equalsIgnoreCase("ipr_proxy"))
          || (filter.getIprResidential() && type.equalsIgnoreCase("ipr_residential"))
          || (filter.getVpn() && type.equalsIgnoreCase("deny"))) {
        CFLog4J.blockeds_backend.put(user, true);
        CFLog4J.blockeds.put(ip, true);
      }
    }

    /* Debugging */
    if (DEBUG && DEBUG_EVENTS) {
      logger.info(
          () ->
              "[DEBUG] Final event from API-Handler FoxGateCheck (n="
                  + user
                  + ") (i="
                  + ip
                  + ") (u="
                  + uuid
                  + ") (vpn="
                  + type
                  + ")");
    }
    
    /* Main task */
    try {
      /* Prepare expiration times */
      Long expiration = null;

      if (fdb && SCANNER_BLOCK_CACHE) {
        /* Enhanced Expiration Cache */
        if (!db_time.equalsIgnoreCase("permanent")) {
          // "permanent" leaves the expiration null, so the cached block does not expire by time.
          try {
            int minutes = Integer.parseInt(db_time);
            // Zero or negative minutes also leave it null, with the same effect as permanent.
            if (minutes > 0) {
              // For example, a time of "12" gives now + 720,000 ms.
              expiration = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
            }
          } catch (NumberFormatException ig) {
            // A non-numeric time falls back to 2 minutes in the block cache. The raw string is
            // still passed to the database.
            expiration = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
          }
        }
      }

      switch (platform) {
        case BUKKIT -> {
          /* Creating cache */
          reason =
              valvolix.foxgate.proxy.bukkit.Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          valvolix.foxgate.proxy.bukkit.Loader.INSTANCE.doActions(
              user,
              ip,
              uuid,
              isp,
              hostname,
              country,
              asn,
              actions,
              reason,
              original_event,
              event,
              optional);
        }

        /* BungeeCord */
        case BUNGEECORD -> {
          /* Creating cache */
          reason = Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          Loader.INSTANCE.doActions(
              user,
              ip,
              uuid,
              isp,
              hostname,
              country,
              asn,
              actions,
              reason,
              original_event,
              event);
        }

        /* Nukkit */
        case NUKKIT -> {
          /* Creating cache */
          reason = valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.doActions(
              user, ip, uuid, isp, hostname, country, asn, actions, reason, original_event, event);
        }

        /* Velocity */
        case VELOCITY -> {
          /* Creating cache */
          reason = valvolix.foxgate.proxy.velocity.Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          valvolix.foxgate.proxy.velocity.Loader.INSTANCE.doActions(
              user, ip, uuid, isp, hostname, country, asn, actions, reason, original_event, event);
        }

        /* WaterdogPE */
        case WATERDOGPE -> {
          /* Creating cache */
          reason = valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.doActions(
              user,
              ip,
              uuid,
              isp,
              hostname,
              country,
              asn,
              actions,
              reason,
              original_event,
              event,
              optional);
        }

        /* Hytale */
        case HYTALE -> {
          /* Creating cache */
          reason = valvolix.foxgate.proxy.hytale.Loader.INSTANCE.saveCache(ip, reason, expiration, type);

          valvolix.foxgate.proxy.hytale.Loader.INSTANCE.doActions(
              user, ip, uuid, isp, hostname, country, asn, actions, reason, original_event, event);
        }
      }
    } catch (Throwable ex) {
      logger.severe("Problem while execute actions! Plugin will skip any action,");
      logger.severe("check your configuration related to this error.");
      logger.severe("Error: " + ex.getMessage());
      ex.printStackTrace();
    }

    /* Notify staff, store the result and release the analyzing mark */
    CompletableFuture.runAsync(
            () -> {
              /* Send to all*/
              if (!notification.equals(Component.empty())) {
                switch (platform) {
                  case BUKKIT -> valvolix.foxgate.proxy.bukkit.Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);

                  /* BungeeCord */
                  case BUNGEECORD -> Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);

                  /* Nukkit */
                  case NUKKIT -> valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);

                  /* Velocity */
                  case VELOCITY -> valvolix.foxgate.proxy.velocity.Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);

                  /* WaterdogPE */
                  case WATERDOGPE -> valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);

                  /* Hytale */
                  case HYTALE -> valvolix.foxgate.proxy.hytale.Loader.INSTANCE.sendAllOnline(notification, permission, sendConsole);
                }

                /* Logger */
                if (sendConsole) {
                  logger.info(() -> ColorAPI.stripColor(notification));
                }
              }

              /* Add into database */
              if (api.getDatabase() != null && fdb) {
                /* Virtual optimization */
                Thread.startVirtualThread(
                    () -> {
                      try {
                        /* Adding data */
                        api.getDatabase().addDatabase(ip, type, db_time);
                      } catch (Throwable ignored) {
                      }
                    });
              }

              /* Very important, remove player from the cache */
              player_inanalyzing.invalidate(ip);
            }, FoxGateAPI.THREAD)
        .orTimeout(5, TimeUnit.SECONDS)
        .exceptionally(
            ex -> {
              // Also reached after the 5-second orTimeout, so the analysis mark is released even
              // if the task body has not finished.
              player_inanalyzing.invalidate(ip);
              return null;
            });

    /* We flag this as detected */
    return new Flag(true, type_flag);
  }

  /**
   * Replaces internal placeholders within a message template.
   *
   * @param text The message template.
   * @param user The username.
   * @param ip   The IP address.
   * @param uuid The UUID.
   * @param isp  The ISP.
   * @return The formatted string.
   */
  private static String parse(
      String text,
      String user,
      String ip,
      String uuid,
      String isp,
      String hostname,
      String country,
      String asn) {
    // Both lower- and upper-case forms of player, IP and UUID are accepted. Every value must be
    // non-null, because String.replace throws on a null replacement.
    return text.replace("{player}", user)
        .replace("{PLAYER}", user)
        .replace("{ip}", ip)
        .replace("{IP}", ip)
        .replace("{uuid}", uuid)
        .replace("{UUID}", uuid)
        .replace("{ISP}", isp)
        .replace("{HOSTNAME}", hostname)
        .replace("{COUNTRY}", country)
        .replace("{ASN}", asn)
        .replace("{GEO_COUNTRY}", country)
        .replace("{GEO_ASN}", asn);
  }

  /** Shutdown all **/
  public void shutdown() {
    try {
      /* Client */
      if (connections != null) connections.clear();

      /* Cleaner */
      if (cleaner != null) cleaner.shutdownNow();

      /* Scanner */
      if (SCANNER != null) SCANNER.shutdownNow();

      /* Caffeine */
      if (de_hash != null) de_hash.cleanUp();
      if (ude_hash != null) ude_hash.cleanUp();
      if (player_inanalyzing != null) player_inanalyzing.cleanUp();
      if (blocks != null) blocks.cleanUp();
    } catch (Throwable ignored) {
    } finally {
      // Reset so a new FoxPlayer rebuilds the client and reschedules the cleaner, since the
      // constructor only does so while they are null.
      cleaner = null;
      client = null;
    }
  }

  /**
   * Enumeration of supported message parsing formats.
   */
  public enum Parser {
    LEGACY,
    BUNGEECORD,
    COMPONENT,
    JSON,
    VELOCITY
  }

  /**
   * Simple representation of a detection result.
   */
  public record Flag(boolean detected, FlagType type) {}

  /**
   * Users connected from one IP, with the time the entry was created.
   */
  public static class ConnectionData {
    /**
     * A concurrent set, because joins, quits and the cleaner modify it from different threads.
     */
    private final Set<String> users = ConcurrentHashMap.newKeySet(2);
    /**
     * Set once at creation. The time window counts from the first join of the entry, not from each
     * user's join.
     */
    private final long time = System.currentTimeMillis();

    public Set<String> getUsers() { return users; }
    public long getTimestamp() { return time; }

    public boolean isExpired() {
      // The window ends strictly after IPLIMITER_TIME_MS. With the time feature off, entries never
      // expire.
      if (!IPLIMITER_TIME_ENABLED) return false;
      if (System.currentTimeMillis() - time > IPLIMITER_TIME_MS) return true;
      return false;
    }
  }

  /**
   * Wrapper for the result of a database block check.
   */
  public record BlockerType(String reason, String type, FlagType flag) {}

  /**
   * Represents a fully processed scan result containing ready-to-send messages.
   */
  public record Scan(Object kick, FlagType type, String isp, String hostname, String country, String asn) {}
}
