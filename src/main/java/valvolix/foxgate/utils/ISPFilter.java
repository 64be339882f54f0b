/*
 * Maps player IP addresses to an ISP name and a hostname, and decides whether a connection passes
 * the configured ISP and hostname lists. loadCache reads the module configuration into static
 * state (provider order, update intervals, compiled hostname patterns) and starts or stops the
 * two-hour scheduler. check then runs under one lock on a worker thread: it makes sure an MMDB
 * database is present and fresh, downloading through the provider chain or falling back to any
 * cached file, and opens a MaxMind reader. It then refills the bypass and blocker lists and
 * refreshes the malicious-hostname list through downloadHostnames and load. getISP and getHostname
 * produce the values that isList judges, and nearly all state is static and shared by the
 * scheduler, the check worker and lookup callers, so loadCache must run before check and shutdown
 * empties it again.
 */
package valvolix.foxgate.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.com.google.gson.Gson;
import valvolix.foxgate.libs.com.google.gson.GsonBuilder;
import valvolix.foxgate.libs.com.google.gson.JsonArray;
import valvolix.foxgate.libs.com.google.gson.JsonElement;
import valvolix.foxgate.libs.com.google.gson.JsonParser;
import valvolix.foxgate.libs.com.maxmind.db.CHMCache;
import valvolix.foxgate.libs.com.maxmind.db.Reader;
import valvolix.foxgate.libs.org.xbill.DNS.DClass;
import valvolix.foxgate.libs.org.xbill.DNS.Lookup;
import valvolix.foxgate.libs.org.xbill.DNS.Name;
import valvolix.foxgate.libs.org.xbill.DNS.NioClient;
import valvolix.foxgate.libs.org.xbill.DNS.PTRRecord;
import valvolix.foxgate.libs.org.xbill.DNS.Record;
import valvolix.foxgate.libs.org.xbill.DNS.SimpleResolver;
import valvolix.foxgate.libs.org.xbill.DNS.Type;
import valvolix.foxgate.utils.configuration.ISPFilterConfig;

public class ISPFilter extends SharedFunctions {
	
    /**
     * Singleton created lazily by initializeAndWait; loadCache and shutdown reach the scheduler
     * through it, so they only manage scheduling once it is set.
     */
    private static ISPFilter instance;
    /**
     * Daemon single-thread executor that reruns check every two hours; null while disabled or
     * after shutdown, which is how loadCache tells whether a new one must be created.
     */
    private ScheduledExecutorService scheduler = null;
    
    private static final Path CACHE_DIR = file.path.resolve("cache");
    /**
     * Cached malicious-hostname list, stored as JSON after leading // comment lines; its meta
     * block carries the ETag and last update time used for conditional downloads and the age
     * check.
     */
    private static final Path MALICIOUS_HOSTNAMES = CACHE_DIR.resolve("known-hostnames.json5");
    
    /**
     * Set after any failed hostname download or parse and cleared after a successful one; load
     * uses it so a failure path never starts another download and so it can announce that a cached
     * file is used instead.
     */
    private static boolean MAJ_FAIL = false;
    
    /**
     * Serialises check runs: tryLock makes a second caller return at once instead of waiting, and
     * shutdown inspects it to warn about a check still in flight.
     */
    private static final ReentrantLock CHECK = new ReentrantLock();
    
    /**
     * Carries the system zone so it can format an Instant directly; formatting an Instant with
     * date fields and no zone throws. needsUpdateHostnames parses the same pattern back as local
     * time.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
            			.withZone(ZoneId.systemDefault());
    
    /**
     * Last update time shown in the load summary; taken from the hostname file meta, or the
     * current time when the file has none.
     */
    private static String lastUpdate = "";
    
    private static final Gson GSON = new Gson();
    private static final Gson GSON_WRITE = new GsonBuilder()
    					.setPrettyPrinting()
    					.create();
    
    /**
     * Database currently opened by mmdbReader; getISP compares it with iplocate to choose which
     * record field holds the ISP name.
     */
    private static Path mmdbFile = null;
    /**
     * Non-final so check can re-resolve them if null; every provider type maps to one of these two
     * files.
     */
    private static Path ipinfo = CACHE_DIR.resolve("ipinfo.mmdb");
    private static Path iplocate = CACHE_DIR.resolve("iplocate.mmdb");
    /**
     * Opened by check and replaced on each run, closed and nulled by shutdown; while null, lookups
     * answer N/A and isList gives its disabled result.
     */
    private static Reader mmdbReader;

    /**
     * Insertion-ordered: primary provider first, then the configured fallbacks. ISPProvider keeps
     * identity equality, so the set does not merge two entries of the same type; loadCache only
     * skips a fallback equal to the primary name.
     */
    private static final Set<ISPProvider> PROVIDERS = new LinkedHashSet<>();

    /**
     * Returned by getProvider when no provider list has been built.
     */
    private static final ISPProvider DEFAULT_PROVIDER =
            new ISPProvider("zc", "https://central.example/download/ipinfo", "");

    /**
     * Immutable snapshot of PROVIDERS published through a volatile write, so check, download and
     * getFallback on other threads see a complete list while loadCache rebuilds the mutable set.
     */
    private static volatile List<ISPProvider> PROVIDERS_LIST = Collections.emptyList();
    
    /**
     * Hostnames without pattern characters, stored lowercase and without a trailing dot;
     * membership ignores case through the comparator.
     */
    private static final TreeSet<String> 
    EXACT_BLOCKER_HOSTNAMES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> 
    EXACT_BYPASS_HOSTNAMES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Compiled wildcard or regex hostnames. Concurrent key sets let matchesHostname iterate while
     * load adds patterns without a ConcurrentModificationException.
     */
    private static final Set<Pattern> 
    REGEX_BLOCKER_HOSTNAMES_LIST = ConcurrentHashMap.newKeySet();
    private static final Set<Pattern> 
    REGEX_BYPASS_HOSTNAMES_LIST = ConcurrentHashMap.newKeySet();
    
    /**
     * Becomes false when the provider setting is disable; lookups then return their neutral
     * answers.
     */
    public static boolean ENABLED = true;
    /**
     * Hours a database file may age before re-download; 0 turns off age-based updates.
     */
    private static int UPDATE_HOURS = 12;
    
    /**
     * Hostname options: whether hostnames are used at all, and whether to query PTR records
     * through HOSTNAMES_RESOLVER with a timeout in milliseconds or use the JDK canonical name
     * lookup instead.
     */
    private static boolean HOSTNAMES = true;
    private static boolean HOSTNAMES_REVERSEDNS = true;
    private static String HOSTNAMES_RESOLVER = "1.1.1.1";
    private static int HOSTNAMES_TIMEOUT = 2000;
    
    /**
     * Bypass lists refilled by each check. BYPASS_LIST holds ISP names; in isList BYPASS_LIST_BN
     * is checked against the user name and BYPASS_LIST_BI against the IP, and a hit there refuses
     * the bypass.
     */
    private static final TreeSet<String> BYPASS_LIST = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BYPASS_LIST_HOSTNAME = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BYPASS_LIST_BN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BYPASS_LIST_BI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Compared in isList against whitelist and blacklist; null until the first check reaches the
     * list stage, which makes isList return false.
     */
    private static String BLOCKER_TYPE;
    /**
     * auto_update values of this check and the one before; check compares them to detect a
     * false-to-true switch and save a one-time backup of the ISP list. Both start true, so the
     * first run never backs up.
     */
    private static volatile boolean BLOCKER_LIST_AUTO_UPDATE = true;
    private static volatile boolean BLOCKER_LIST_WAS_AUTO_UPDATE = true;
    
    /**
     * BLOCKER_LIST holds ISP names, BLOCKER_LIST_HOSTNAME gathers configured and downloaded
     * hostnames for the loaded count, and BLOCKER_LIST_WN and BLOCKER_LIST_WI are matched against
     * user name and IP to allow a connection before any list check.
     */
    private static final TreeSet<String> BLOCKER_LIST = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BLOCKER_LIST_HOSTNAME = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BLOCKER_LIST_WN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final TreeSet<String> BLOCKER_LIST_WI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Options for the downloaded hostname list: KNOWN_TIME is the refresh age in hours (0 stops
     * refreshes once a file exists), KNOWN_EXCLUDED drops entries while loading, and the provider
     * pair selects an external URL instead of the central source.
     */
    private static boolean KNOWN_ENABLED = true;
    private static int KNOWN_TIME = 4;
    private static Set<String> KNOWN_EXCLUDED = Collections.emptySet();
    private static boolean KNOWN_PROVIDER_ENABLED = false;
    private static String KNOWN_PROVIDER_URL = "";
    
    /**
     * Creates the singleton if needed and blocks until one check call has finished. If another
     * check already holds the lock, that call ends immediately and the join returns without
     * waiting for the running check.
     */
    public static ISPFilter initializeAndWait() {
        if (instance == null) {
            instance = new ISPFilter();
        }
        instance.check(false, false).join();
        return instance;
    }

    /**
     * Reads configuration first so ENABLED is known, then starts the periodic check; the first
     * scheduled run comes two hours after construction, so the constructor itself does not load
     * the database.
     */
    public ISPFilter() {
    	loadCache(false);
        if (ENABLED && scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "FoxGate-ISPFilter");
                t.setDaemon(true);
                return t;
            });

            // Fixed delay: each run is counted from the end of the previous one. check only
            // downloads when needsUpdate says so, so most ticks just refill the lists and maybe
            // the hostnames.
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    check(false, false);
                } catch (Exception ignored) {}
            }, 2, 2, TimeUnit.HOURS);
        }
    }
    
    /**
     * Gson shape of the hostname cache file: a meta object and a hostnames array, with field names
     * used as the JSON keys.
     */
    class HostnameFile{
    	HostnameMeta meta;
    	List<String> hostnames;
    }
    
    /**
     * etag is sent back as If-None-Match; last_update uses the dd/MM/yyyy HH:mm:ss pattern so
     * needsUpdateHostnames can parse it.
     */
    class HostnameMeta {
		String etag;
		String last_update;
	}

    /**
     * One download source; url may contain {key}, which download replaces with key.
     */
    private static class ISPProvider {
        String type;
        String url;
        String key;

        ISPProvider(String type, String url, String key) {
            this.type = type;
            this.url = url;
            this.key = key;
        }

        /**
         * iplocate and zcl write to the iplocate file; every other type, custom and zc included,
         * writes to the ipinfo file, so two providers can share one cache file.
         */
        public Path getTargetPath() {
            return switch (type.toLowerCase()) {
                case "iplocate", "zcl" -> iplocate;
                default -> ipinfo;
            };
        }

        public String getField() {
            return switch (type.toLowerCase()) {
                case "iplocate", "zcl" -> "org";
                default -> "as_name";
            };
        }
    }
    
    /**
     * Rebuilds configuration-derived state; reload=true also runs a full check and waits for it.
     * Provider and pattern sets are cleared at the top, and downloaded hostnames come back only
     * when load runs again.
     */
    public static void loadCache(boolean reload) {
        PROVIDERS.clear();
        EXACT_BLOCKER_HOSTNAMES.clear();
        EXACT_BYPASS_HOSTNAMES.clear();
        REGEX_BLOCKER_HOSTNAMES_LIST.clear();
        REGEX_BYPASS_HOSTNAMES_LIST.clear();

        ISPFilterConfig.ProviderConfig providers = file.getISP().getProvider();

        // Lowercased once so the disable test and provider lookups ignore case.
        String provider = providers.get().toLowerCase();
        
        // Comparing with the previous value lets a reload stop or restart the scheduler only on a
        // real change.
        boolean previouslyEnabled = ENABLED;
        ENABLED = !provider.equalsIgnoreCase("disable");
        
        if (previouslyEnabled && !ENABLED) {
            shutdown();
        } else if (!previouslyEnabled && ENABLED) {
            // Only recreated when an instance exists; during the first constructor call instance
            // is still null and the constructor starts its own scheduler.
            if (instance != null && instance.scheduler == null) {
                instance.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "FoxGate-ISPFilter");
                    t.setDaemon(true);
                    return t;
                });
                instance.scheduler.scheduleAtFixedRate(() -> {
                    try { instance.check(false, false); } catch(Exception ignored){}
                }, 2, 2, TimeUnit.HOURS);
            }
        }
        
        if (ENABLED) {
            // Remember the auto_update value the previous check saw, before check reads the new
            // one.
            BLOCKER_LIST_WAS_AUTO_UPDATE = BLOCKER_LIST_AUTO_UPDATE;
            // Primary first, then fallbacks in configured order, skipping names equal to the
            // primary. Example: provider ipinfo with fallbacks [ipinfo, iplocate, zc] gives
            // ipinfo, iplocate, zc.
            PROVIDERS.add(getProviderEntry(provider, providers));
            for (String f : providers.getFallbackList()) {
                if (!f.equalsIgnoreCase(provider)) {
                    PROVIDERS.add(getProviderEntry(f, providers));
                }
            }

            PROVIDERS_LIST = List.copyOf(PROVIDERS);

            try {
                // Example: update "disabled" gives 0 (never re-download by age), "24" gives 24,
                // "abc" throws NumberFormatException and gives 12.
                UPDATE_HOURS =
                        Integer.parseInt(file.getISP().getUpdate().equalsIgnoreCase("disabled") ?
                                "0" : file.getISP().getUpdate());
            } catch (NumberFormatException ex) {
                UPDATE_HOURS = 12;
            }

            HOSTNAMES = file.getISP().getHostname().getEnabled();
            HOSTNAMES_REVERSEDNS = file.getISP().getHostname().useReverseDNS();
            HOSTNAMES_RESOLVER = file.getISP().getHostname().getResolver();
            HOSTNAMES_TIMEOUT = file.getISP().getHostname().getTimeout();
            KNOWN_ENABLED = file.getISP().getBlocker().getKnown().getEnabled();
            
            try {
                // Same mapping for the hostname list age, except unparsable text falls back to 8
                // while the field starts at 4.
                KNOWN_TIME =
                        Integer.parseInt(file.getISP().getBlocker().getKnown().getTime()
                        		.equalsIgnoreCase("disabled") ?
                                "0" : file.getISP().getBlocker().getKnown().getTime());
            } catch (NumberFormatException ex) {
                KNOWN_TIME = 8;
            }

            List<String> list = file.getISP().getBlocker().getKnown().getExcluded();
            // Kept case-insensitive so the contains check in load ignores case.
            KNOWN_EXCLUDED = list.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

            KNOWN_PROVIDER_ENABLED = file.getISP().getBlocker().getKnown().getProvider().getEnabled();
            KNOWN_PROVIDER_URL = file.getISP().getBlocker().getKnown().getProvider().getURL();
            
            // Configured blocker hostnames: plain names go to the exact set without a trailing dot
            // (example.tld. becomes example.tld), anything with pattern characters is compiled.
            // Lowercasing matches the normalisation in matchesHostname.
            for (String pattern : file.getISP().getBlocker().getListHostname()) {
            	String p = pattern.trim().toLowerCase();
            	if(isExact(p)) {
					EXACT_BLOCKER_HOSTNAMES
							.add(p.endsWith(".") ? p.substring(0, p.length() - 1) : p);
				} else {
					Pattern compiled = buildPattern(p);
					REGEX_BLOCKER_HOSTNAMES_LIST.add(compiled);
				}
            }
            
            // Same split for bypass hostnames into their own exact and pattern sets.
            for (String pattern : file.getISP().getBypass().getListHostname()) {
            	String p = pattern.trim().toLowerCase();
            	if(isExact(p)) {
            		EXACT_BYPASS_HOSTNAMES
            				.add(p.endsWith(".") ? p.substring(0, p.length() - 1) : p);
				} else {
					Pattern compiled = buildPattern(p);
					REGEX_BYPASS_HOSTNAMES_LIST.add(compiled);
				}
            }
            
        } else if (mmdbReader != null) {
            // Disabled but a reader is still open: release it together with the lists.
            shutdown();
        }
        
        // Runs a full check on the worker thread and blocks until it ends, or until it is skipped
        // because another check holds the lock.
        if (reload && ENABLED && instance != null) {
            instance.check(false, false).join();
        }
    }

	// True when the entry has no wildcard/regex characters and can be matched exactly
	private static boolean isExact(String pattern) {
		// A dot is not a pattern character, so host.tld counts as exact, while *.host.tld or
		// ^host$ go to buildPattern.
		if (!pattern.contains("*") && !pattern.contains("^") &&
		 !pattern.contains("$") && !pattern.contains("[") &&
		  !pattern.contains("(") && !pattern.contains("?")) 
			return true;
		return false;
	}

    /**
     * Maps a configured provider name to its URL template and key; custom uses the configured URL
     * with no key, and any unrecognised name, zc included, becomes the central ipinfo-format
     * provider.
     */
    private static ISPProvider getProviderEntry(String type, ISPFilterConfig.ProviderConfig provider) {
        return switch (type.toLowerCase()) {
            case "ipinfo" -> new ISPProvider(
                    "ipinfo",
                    "https://ipinfo.io/data/ipinfo_lite.mmdb?token={key}",
                    provider.getIPInfo().getKey()
            );
            case "iplocate" -> new ISPProvider(
                    "iplocate",
                    "https://www.iplocate.io/download/ip-to-country-lite.mmdb?apikey={key}",
                    provider.getIPLocate().getKey()
            );
            case "custom" -> new ISPProvider(
                    "custom",
                    provider.getCustom().getURL(),
                    ""
            );
            case "zcl" -> new ISPProvider(
                    "zcl",
                    "https://central.example/download/iplocate",
                    ""
            );
            default -> new ISPProvider(
                    "zc",
                    "https://central.example/download/ipinfo",
                    ""
            );
        };
    }

    /**
     * Full refresh on FoxGateAPI.THREAD. update_hostname=true skips the database stage and only
     * refills lists and hostnames; allowErrors=true forces a hostname download and completes the
     * returned future exceptionally on failure instead of only printing it.
     */
    public CompletableFuture<Void> check(boolean update_hostname, boolean allowErrors) {
        return CompletableFuture.runAsync(() -> {
            // Another run is active: this call completes normally without doing anything.
            if (!CHECK.tryLock()) return;
            try {
                if (!ENABLED || SHUTDOWN) return;
                if (!update_hostname) {
                	if (ipinfo == null) ipinfo = CACHE_DIR.resolve("ipinfo.mmdb");
                	if (iplocate == null) iplocate = CACHE_DIR.resolve("iplocate.mmdb");
                	if (FoxPlayer.SHOWMODULE) 
                		logger.info("[ISP] Loading ISPFilter Module...");
                	if (DEBUG && DEBUG_ACTIONS) 
                		logger.info("[DEBUG] (ISPFilter) Checking ISPFilter module...");
                	// The cache directory must exist before download writes into it.
                	if (Files.notExists(CACHE_DIR)) Files.createDirectories(CACHE_DIR);
                	try {
                		boolean needsUpdate = needsUpdate();
                		// Local file is the primary provider's expected path; it shadows the
                		// configuration object only inside this try block, so the later
                		// file.getISP() calls reach the configuration again.
                		Path file = getFile();

                		if (needsUpdate) {
                			if (DEBUG && DEBUG_ACTIONS) 
                				logger.info("[DEBUG] (ISPFilter) Downloading new ISPFilter database...");
                			// Blocks this worker thread until the provider chain yields a path, or
                			// null when every provider failed.
                			mmdbFile = download().get();
                		} else {
                			mmdbFile = getFile();
                		}
                		
                		// The download failed but an older copy of the primary file exists, so
                		// that copy is used.
                		if (needsUpdate && (mmdbFile == null || !Files.exists(mmdbFile)) && Files.exists(file)) {
                		    logger.warning("[ISP] Failed to download the database, but a previously " +
                		    		"downloaded was found. Using it as fallback.");
                		    mmdbFile = file;
                		}

                		// Still nothing: accept any cached database, even another provider's
                		// format; getISP picks the field from the file actually opened.
                		if (mmdbFile == null || !Files.exists(mmdbFile)) {
                		    mmdbFile = getFallback();
                		    if (mmdbFile != null && Files.exists(mmdbFile)) {
                		        logger.warning(() -> "[ISP] Using fallback database from another provider: "+mmdbFile.getFileName());
                		    }
                		}

                		if (mmdbFile == null || !Files.exists(mmdbFile)) {
                		    throw new Exception("No database file available");
                		}
                		
                		// Close the previous reader before replacing it so its file handle is
                		// released.
                		if (mmdbReader != null) mmdbReader.close();

                		// CHMCache keeps decoded records in a concurrent map to speed up repeated
                		// lookups.
                		mmdbReader = new Reader(mmdbFile.toFile(), new CHMCache());
                		
                	}catch(Exception ex) {
                		// Any database failure ends the run here, so the lists and hostnames keep
                		// their previous contents.
                		logger.severe("Failed to download ISP database! Tried to download 'IPInfo' database but");
                		logger.severe("an unexpected error occurred. You probably forgot to set a key in");
                		logger.severe("file '/plugins/FoxGate/modules/ispfilter.yml' with a valid provider");
                		logger.severe("to download the database. Join our Discord server to ask for guidance");
                		logger.severe("in case you need help or see this guide from our GitHub wiki:");
                		logger.severe("");
                		logger.severe("https://docs.example/wiki/"
                				+ "Configuration#2-how-to-configure-isp-provider-detection-lite-asn-module");
                		logger.severe("");
                		logger.severe(" Discord: https://discord.example/");
                		logger.severe("  - Alt: https://discord-alt.example/");
                		logger.severe("");
                		if (DEBUG && DEBUG_ACTIONS) {
                			logger.info("[DEBUG] (ISPFilter) Error obtained: ");
                			ex.printStackTrace();
                		}
                		return;
                	}
                }

                // Checked again after the possibly long download so a shutdown in the meantime is
                // not undone by refilling lists.
                if (SHUTDOWN) return;

                // Clear then refill from configuration so entries removed from the file disappear;
                // BLOCKER_LIST_HOSTNAME is emptied here and refilled below and by load.
                BYPASS_LIST.clear();
                BYPASS_LIST_HOSTNAME.clear();
                BYPASS_LIST_BN.clear();
                BYPASS_LIST_BI.clear();
                BLOCKER_LIST.clear();
                BLOCKER_LIST_HOSTNAME.clear();
                BLOCKER_LIST_WN.clear();
                BLOCKER_LIST_WI.clear();
                
                ISPFilterConfig.ISPBypassConfig by = file.getISP().getBypass();
                BYPASS_LIST.addAll(by.getList());
                BYPASS_LIST_HOSTNAME.addAll(by.getListHostname());
                BYPASS_LIST_BN.addAll(by.getBN());
                BYPASS_LIST_BI.addAll(by.getBI());
                
                ISPFilterConfig.ISPBlockerConfig bl = file.getISP().getBlocker();
                BLOCKER_TYPE = bl.getType();
                
                boolean autoUpdate = bl.getList().getAutoUpdate();
                
                // Example: previous value false and config now true gives a backup; the next check
                // sees true and true and takes none.
                boolean autoUpdateEnabled = !BLOCKER_LIST_WAS_AUTO_UPDATE && autoUpdate;
                
                BLOCKER_LIST_AUTO_UPDATE = autoUpdate;
                BLOCKER_LIST_WAS_AUTO_UPDATE = autoUpdate;
                
                BLOCKER_LIST.clear();
                BLOCKER_LIST.addAll(bl.getList().getList());
                BLOCKER_LIST_HOSTNAME.addAll(bl.getListHostname());
                BLOCKER_LIST_WN.addAll(bl.getWN());
                BLOCKER_LIST_WI.addAll(bl.getWI());
                
                // An empty list has nothing to back up; a failed save only logs.
                if (autoUpdateEnabled && !bl.getList().getList().isEmpty()) {
                    try {
                        List<String> currentList = new ArrayList<>(bl.getList().getList());
                        bl.getList().setBackupList(currentList);
                        file.getISP().save();
                        logger.info("[ISP] auto_update was enabled: backup of current ISP list saved (" + currentList.size() + " entries).");
                    } catch (Throwable ex) {
                        logger.warning("[ISP] Failed to save ISP list backup: " + ex.getMessage());
                    }
                }

                // Normal runs download the hostname list only when stale and otherwise read the
                // cached file; errors are logged and the run continues.
                if(!allowErrors) {
                	if(needsUpdateHostnames()) {
                		try { downloadHostnames(false); }
                		catch(Throwable e) { logger.warning(() -> "[ISP] Failed to download or load malicious Hostnames list: " + e.getMessage()); }
                	} else {
                		try { load(false); }
                		catch(Throwable e) { logger.warning(() -> "[ISP] Failed to download or load malicious Hostnames list: " + e.getMessage()); }
                	}
                } else {
                	// allowErrors always downloads and wraps any failure so the outer catch
                	// rethrows it.
                	try { downloadHostnames(true); }
                	catch(Throwable ex) { throw new Exception(ex); }
                }
                
                if (SHUTDOWN) return;
                
                if (FoxPlayer.SHOWMODULE) {
                    // Label for the counts: blacklist entries are blocked, any other type is
                    // reported as allowed.
                    String type = BLOCKER_TYPE.equalsIgnoreCase("blacklist") ?
                            "blocked" : "allowed";

                    logger.info(() -> "[ISP] Loaded " + BLOCKER_LIST.size()
                            + " " + type + " ISPs in total.");

                    logger.info(() -> "[ISP] Loaded " + BLOCKER_LIST_HOSTNAME.size()
                            + " " + type + " hostnames in total.");

                    logger.info(() -> "[ISP] Working with ISPFilter Module now.");
                }
                
                if (DEBUG && DEBUG_ACTIONS) 
                	logger.info("[DEBUG] (ISPFilter) Finishing the checking...");
                
            } catch (Throwable ex) {
            	// With allowErrors the failure completes the future exceptionally; otherwise it is
            	// printed and the future completes normally.
            	if(allowErrors) throw new RuntimeException(ex);
            	else ex.printStackTrace();
            } finally {
                // Reached only after tryLock succeeded, so the unlock always matches a held lock.
                CHECK.unlock();
            }
        }, FoxGateAPI.THREAD);
    }
    
	/**
	 * True when the cached list is missing, unreadable or at least KNOWN_TIME hours old. Example:
	 * KNOWN_TIME 4 and last_update 5 hours ago gives 5 >= 4, so true; with KNOWN_TIME 0 an
	 * existing file is never stale.
	 */
	private boolean needsUpdateHostnames() {
		if (!KNOWN_ENABLED) return false;
		try {
            if (Files.notExists(MALICIOUS_HOSTNAMES)) return true;
            if (KNOWN_TIME <= 0) return false;
            try(BufferedReader reader = Files.newBufferedReader(MALICIOUS_HOSTNAMES)) {
                HostnameFile hostnameFile = GSON.fromJson(reader, HostnameFile.class);
                // Missing meta or date counts as stale.
                if (hostnameFile == null || hostnameFile.meta == null
                		|| hostnameFile.meta.last_update == null) return true;
                // Parsed as local time in the system zone, the same zone DATE_FORMAT used when
                // writing it.
                Instant lastUpdated = LocalDateTime.parse(hostnameFile.meta.last_update,
                        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
                    .atZone(ZoneId.systemDefault())
                    .toInstant();
                return ChronoUnit.HOURS.between(lastUpdated, Instant.now()) >= KNOWN_TIME;
            }
        } catch (Exception ex) {
            // Any read or parse error, such as a malformed date, forces a fresh download.
            return true;
        }
	}
	
	/**
	 * Adds the cached hostname file's entries to the blocker hostname sets. failed=true marks a
	 * call from an error path: it never starts a download, and a missing file makes the reader
	 * open throw to the caller, which ignores it.
	 */
	protected void load(boolean failed) throws Exception {
		if(!KNOWN_ENABLED) return;
		
		// No cached file on a normal path: fetch it instead; downloadHostnames calls load(false)
		// itself once the file is written.
		if(Files.notExists(MALICIOUS_HOSTNAMES) && !MAJ_FAIL && !failed) {
			downloadHostnames(failed);
			return;
		}
		
		// Only logs; reading continues below.
		if(Files.exists(MALICIOUS_HOSTNAMES) && MAJ_FAIL && failed)
			logger.warning("[ISP] A previously downloaded file was found for malicious hostnames. Using it as fallback.");
		
		try(BufferedReader reader = Files.newBufferedReader(MALICIOUS_HOSTNAMES)) {
            HostnameFile hostnameFile = GSON.fromJson(reader, HostnameFile.class);
			
			if (hostnameFile != null && hostnameFile.hostnames != null) {
                if(hostnameFile.meta != null) {
                	lastUpdate = hostnameFile.meta.last_update;
                }

                Set<String> excluded = KNOWN_EXCLUDED;
                int hostnames = 0;

                // Entries are added on top of what loadCache and earlier loads put in; exact names
                // dedupe in the TreeSet, and patterns are compared by their source string because
                // Pattern has no value equality.
                for (String hostname : hostnameFile.hostnames) {
                    if (excluded.contains(hostname)) continue;

                    BLOCKER_LIST_HOSTNAME.add(hostname);
                    String pattern = hostname.trim().toLowerCase();

                    if (isExact(pattern)) {
                        EXACT_BLOCKER_HOSTNAMES.add(pattern.endsWith(".") ?
                                pattern.substring(0, pattern.length() - 1) : pattern);
                    } else {
                        Pattern compiled = buildPattern(pattern);
                        if (REGEX_BLOCKER_HOSTNAMES_LIST.stream().noneMatch(p -> p.pattern().equals(compiled.pattern())))
                            REGEX_BLOCKER_HOSTNAMES_LIST.add(compiled);
                    }

                    hostnames++;
                }

                MAJ_FAIL = false;
                
                // Skip the summary if shutdown began during the load.
                if (SHUTDOWN) return;
                String source;
                if(KNOWN_PROVIDER_ENABLED) {
                	String url = KNOWN_PROVIDER_URL;
                	source = "External Provider"
                			+ (url != null ? " ("+getDomain(url)+")" : "N/A");
                } else {
                	source = "Default Central";
                }
                if (FoxPlayer.SHOWMODULE) {
                    int count = hostnames;
                	// Fall back to the current time when the file had no date.
                	lastUpdate = 
                			(lastUpdate == null || lastUpdate.isEmpty()) ?
                            		DATE_FORMAT.format(Instant.now()) : lastUpdate;
                    logger.info(() -> "[ISP] Loaded "+count+" hostnames entries from "+source+
                    		" (last update: "+lastUpdate+").");
                }
			}
		}
	}
	
	/**
	 * Fetches the malicious hostname list from the configured external URL or the central source,
	 * writes it to the cache file and loads it. Each request is conditional on the stored ETag and
	 * is joined, so the caller blocks until the response is processed and load has run.
	 */
	private void downloadHostnames(boolean allowErrors) throws Exception {
		if(!KNOWN_ENABLED) return;
		FoxGateAPI api = FoxGateAPI.INSTANCE;
		String apiVersion = api.fg_api_v;
		String pluginVersion = api.getVersion();

		// Read the previous ETag for a conditional request; an unreadable file just means an
		// unconditional download.
		String existingEtag = null;
		try {
			if(Files.exists(MALICIOUS_HOSTNAMES)) {
				HostnameFile existing =
						GSON.fromJson(Files.readString(MALICIOUS_HOSTNAMES), HostnameFile.class);
				if(existing != null && existing.meta != null) {
                	existingEtag = existing.meta.etag;
                	lastUpdate = existing.meta.last_update;
                }
			}
		}catch(Throwable e) {}

		if(KNOWN_PROVIDER_ENABLED) {
			String url = KNOWN_PROVIDER_URL;
			// No external URL configured: record the failure and fall back to whatever cache
			// exists.
			if(url == null || url.isEmpty()) {
				logger.warning("[ISP] Tried to download Hostnames list, but the URL is invalid.");
				MAJ_FAIL = true;
				if(allowErrors) throw new Exception("404");
				else try { load(true); } catch(Exception ignored) {}
				return;
			}

			if(FoxPlayer.SHOWMODULE)
        		logger.info("[ISP] Downloading malicious Hostnames list from external provider...");

        	HttpRequest.Builder request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent",
                		"FoxGate ("+api.fg_api_type+") - (API" + 
                		apiVersion + ") (v" + pluginVersion + ")")
        		.header("Accept", "application/json, application/json5, */*")
        		.GET();

			// When the list is unchanged the server can answer 304 without a body.
			if(existingEtag != null)
				request.header("If-None-Match", existingEtag);

			FoxPlayer.client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
		        .thenAcceptAsync(response -> {
		            try {
		                int status = response.statusCode();

		                // 304 means the cached file is current, so only its date is refreshed,
		                // restarting the KNOWN_TIME window, before loading it.
		                if(status == 304) {
		                    if(FoxPlayer.SHOWMODULE)
		                    	logger.info("[ISP] The hostnames list is already up-to-date (external Provider).");
		                    MAJ_FAIL = false;
		                    updateLastUpdateInFile();
		                    load(false);
		                    return;
		                }

		                if(status != 200) {
		                    logger.warning(() -> "[ISP] External provider failed with status: " + status);
		                    MAJ_FAIL = true;
		                    if(allowErrors) throw new RuntimeException("521");
		                    try { load(true); } catch(Exception ignored) {}
		                    return;
		                }

		                String content = response.body();
		                if(content == null || content.isBlank()) {
		                    logger.warning("[ISP] Content downloaded from external provider is empty.");
		                    MAJ_FAIL = true;
		                    if(allowErrors) throw new RuntimeException("500");
		                    try { load(true); } catch(Exception ignored) {}
		                    return;
		                }

		                // Gson parse errors are RuntimeExceptions, so the rethrow below sends them
		                // to exceptionally, which still records the failure and loads the cached
		                // file.
		                JsonArray jsonArray = JsonParser.parseString(content.strip()).getAsJsonArray();

		                List<String> hostnames = new ArrayList<>();
		                // A single non-string element rejects the whole list and leaves the
		                // previous cache file untouched.
		                for(JsonElement el : jsonArray) {
		                    if(el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
		                        hostnames.add(el.getAsString());
		                    } else {
		                    	MAJ_FAIL = true;
		                        if(allowErrors) throw new RuntimeException("External hostnames list must contain only strings.");
		                        try { load(true); } catch(Exception ignored) {}
		                        return;
		                    }
		                }

		                String etag = response.headers()
		                    .firstValue("ETag")
		                    .orElse(null);

		                String lastupdate = DATE_FORMAT.format(Instant.now());

		                HostnameMeta meta = new HostnameMeta();
		                meta.etag = etag;
		                meta.last_update = lastupdate;

		                HostnameFile hostnamesFile = new HostnameFile();
		                hostnamesFile.meta = meta;
		                hostnamesFile.hostnames = hostnames;

		                // Overwrites the cache with // header lines followed by pretty JSON;
		                // reading it back relies on Gson's lenient parsing to skip those lines.
		                try(BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_HOSTNAMES)) {
		                    writer.write("// Source: " + url + "\n");
		                    writer.write("// Total entries: " + hostnames.size() + "\n");
		                    writer.write("// Last update: " + lastupdate + "\n\n");
		                    GSON_WRITE.toJson(hostnamesFile, writer);
		                }

		                MAJ_FAIL = false;

		                if(FoxPlayer.SHOWMODULE)
		                	logger.info("[ISP] Successfully processed Hostnames list from external provider.");

		                load(false);

		            } catch(RuntimeException re) {
		                throw re;
		            } catch(Throwable ex) {
		                logger.warning(() -> "[ISP] Failed to process external provider response: " + ex.getMessage());
		                MAJ_FAIL = true;
		                try { load(true); } catch(Exception ignored) {}
		            }
		        }, FoxGateAPI.THREAD)
		        .exceptionally(ex -> {
		            logger.warning(() -> "[ISP] External provider request failed: " +
		                (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
		            MAJ_FAIL = true;
		            if(allowErrors) throw new CompletionException(ex.getCause() != null ? ex.getCause() : ex);
		            try { load(true); } catch(Exception ignored) {}
		            return null;
		        }).join();

		} else {

			// The central request also sends API, HWID and Version headers.
			HttpRequest.Builder request = HttpRequest.newBuilder()
					.uri(URI.create("https://central.example/download/hostnames"))
					.timeout(Duration.ofSeconds(10))
					.header("User-Agent",
							"FoxGate ("+api.fg_api_type+") - (API" +
							apiVersion + ") (v" + pluginVersion + ")")
					.header("API", apiVersion)
					.header("HWID", AntiMalware.getHWID())
					.header("Version", pluginVersion)
					.header("Accept", "application/json, application/json5, */*")
					.GET();

			if(existingEtag != null)
				request.header("If-None-Match", existingEtag);

			FoxPlayer.client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream())
	        .thenAcceptAsync(response -> {
	            try {
	                int status = response.statusCode();

	                if(status == 304) {
	                    if(FoxPlayer.SHOWMODULE)
	                    	logger.info("[ISP] The hostnames list is already up-to-date (Default Central).");
	                    MAJ_FAIL = false;
	                    updateLastUpdateInFile();
	                    load(false);
	                    return;
	                }

	                // 418 is the backend refusing this HWID, logged as severe.
	                if(status == 418 ) {
	                	logger.severe(() -> "[ISP] HWID invalid or banned from our backend.");
	                	MAJ_FAIL = true;
	                	if(allowErrors) throw new RuntimeException(String.valueOf(status));
	                	try { load(true); } catch(Exception ignored) {}
	                    return;
	                }

	                // Any status other than 200 is a failed download.
	                if(status == 521 || status != 200) {
	                    logger.warning(() -> "[ISP] Failed to download malicious Hostnames list (status " + status + ")");
	                    MAJ_FAIL = true;
	                    if(allowErrors) throw new RuntimeException("521");
	                    try { load(true); } catch(Exception ignored) {}
	                    return;
	                }

		            // The body is streamed to a temporary sibling file first, and the real cache
		            // is rewritten only after the content parsed as an array of strings.
		            Path tempFile = MALICIOUS_HOSTNAMES
		            		.resolveSibling("known-hostnames.temp.json5");
	
					try(InputStream body = response.body()) {

						// Expected size from X-File-Size, else Content-Length, else -1 for
						// copyWithProgress.
						long size = response.headers()
						        .firstValueAsLong("X-File-Size")
						        .orElse(response.headers()
						            .firstValueAsLong("Content-Length")
						            .orElse(-1L));

						String etag = response.headers()
						        .firstValue("ETag")
						        .orElse(null);

						String lastupdate = DATE_FORMAT.format(Instant.now());

						DownloadUtils.copyWithProgress(body, tempFile, size, "HOSTNAMES");
						String content = Files.readString(tempFile);
						JsonElement parsed = JsonParser.parseString(content);

						if (!parsed.isJsonArray())
						    throw new Exception("Backend returned invalid hostnames format (expected array).");

						JsonArray array = parsed.getAsJsonArray();
	
						HostnameFile hostnamesFile = new HostnameFile();
						hostnamesFile.hostnames = new ArrayList<>();
	
						for (JsonElement el : array) {
						    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
						        hostnamesFile.hostnames.add(el.getAsString());
						    } else {
						        throw new Exception("Hostnames list must contain only strings.");
						    }
						}
	
						hostnamesFile.meta = new HostnameMeta();
						hostnamesFile.meta.etag = etag;
						hostnamesFile.meta.last_update = lastupdate;

						try(BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_HOSTNAMES)) {
						    writer.write("// Join to our discord server:\n");
						    writer.write("// https://discord.example\n");
						    writer.write("// Last update: " + lastupdate + "\n\n");
	
						    GSON_WRITE.toJson(hostnamesFile, writer);
						}
	
						Files.deleteIfExists(tempFile);
	
						MAJ_FAIL = false;
	
						load(false);
					}catch(Throwable e) {
						Files.deleteIfExists(tempFile);
						logger.warning(() -> "[ISP] Error while processing malicious Hostnames list: "
								+ e.getMessage());
						MAJ_FAIL = true;
		                if(allowErrors) throw new RuntimeException("521");
		                try { load(true); } catch(Exception ignored) {}
					}
				} catch (RuntimeException re) {
	                throw re;
	            } catch (Throwable ex) {
	                logger.warning(() -> "[ISP] Failed to download or load malicious Hostnames list: " + ex.getMessage());
	                MAJ_FAIL = true;
	                try { load(true); } catch (Exception ignored) {}
	            }
	        }, FoxGateAPI.THREAD)

	        .exceptionally(ex -> {
	            // Request-level failures such as timeouts or refused connections; with allowErrors
	            // the cause propagates through join, otherwise the cache is loaded.
	            logger.warning(() -> "[ISP] Central request failed: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
	            MAJ_FAIL = true;
	            if(allowErrors) throw new CompletionException(ex.getCause() != null ? ex.getCause() : ex);
	            try {
					load(true);
				} catch (Exception ignored) {}
	            return null;
	        }).join();
		}
	}
	
	/**
	 * Rewrites the cache file with last_update set to now, keeping the entries and ETag but not
	 * the // header lines. Any failure is ignored and leaves the old date, so the list turns stale
	 * sooner.
	 */
	private void updateLastUpdateInFile() {
		try {
			if(Files.notExists(MALICIOUS_HOSTNAMES)) return;
			HostnameFile hostnamesFile =
					GSON.fromJson(Files.readString(MALICIOUS_HOSTNAMES), HostnameFile.class);
			if(hostnamesFile == null) return;
			if(hostnamesFile.meta == null) hostnamesFile.meta = new HostnameMeta();
			hostnamesFile.meta.last_update = DATE_FORMAT.format(Instant.now());
			try(BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_HOSTNAMES)) {
				GSON_WRITE.toJson(hostnamesFile, writer);
			}
		}catch(Throwable e) {}
	}
	
	/**
	 * Turns a hostname entry into a case-insensitive full-match regex. Example: *.host.tld has no
	 * .*, \. or anchors, so dots are escaped and * becomes .*, giving ^.*\.host\.tld$, which
	 * matches a.host.tld but not host.tld. Entries already containing .*, \. or an anchor are
	 * compiled as written; entries with none of *, . or anchors are quoted and matched literally.
	 */
	private static Pattern buildPattern(String pattern) {
		pattern = pattern.trim().toLowerCase();
	    if (pattern.contains("*") || pattern.contains(".") 
	    		|| pattern.startsWith("^") || pattern.endsWith("$")) {
	    	String regex = pattern;
	    	// Plain wildcard entries (e.g. *.host.tld) are turned into an anchored regex
	    	if(!pattern.contains(".*") && !pattern.contains("\\.") 
	    			&& !pattern.startsWith("^") && !pattern.endsWith("$"))
	    		regex =
	    				"^" + pattern.replace(".", "\\.").replace("*", ".*") + "$";
	        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	    } else {
	        return Pattern.compile("^" + Pattern.quote(pattern) + "$", Pattern.CASE_INSENSITIVE);
	    }
	}
    
    /**
     * Decides whether check downloads the database. Example: UPDATE_HOURS 12 and a 60 MiB file
     * modified 13 hours ago gives 13 >= 12, so true. With UPDATE_HOURS 0 an existing file is kept
     * whatever its size or age, because that test comes before the size test.
     */
    private boolean needsUpdate() {
        Path target = getFile();
        if (target == null || Files.notExists(target)) return true;
        try {
            if (UPDATE_HOURS <= 0) return false;
            long size = Files.size(target);
            // Files under 1 MiB are treated as incomplete downloads
            if (size < 1048576L) return true;
            Instant lastModified = Files.getLastModifiedTime(target).toInstant();
            if (Duration.between(lastModified, Instant.now())
                        .toHours() >= UPDATE_HOURS) return true;
            return false;
        } catch (Throwable ex) {
            // An unreadable size or timestamp is treated as needing a download.
            return true;
        } 
    }

    /**
     * Starts the provider chain at the first entry of the current snapshot.
     */
    public CompletableFuture<Path> download() {
        return download(PROVIDERS_LIST, 0);
    }

    /**
     * Tries providers[index] and on any failure recurses to index+1; the chain ends with the
     * downloaded path or, past the last provider, a completed null. Example with three providers:
     * a 403 from the first and a timeout on the second lead to the third.
     */
    private CompletableFuture<Path> download(List<ISPProvider> providers, int index) {
        if (index >= providers.size()) {
            logger.severe("[ISP] All providers failed.");
            return CompletableFuture.completedFuture(null);
        }

        FoxGateAPI api = FoxGateAPI.INSTANCE;
        ISPProvider provider = providers.get(index);
        // A missing key becomes an empty string in the URL.
        String url = provider.url.replace("{key}", provider.key != null ? provider.key : "");

        if (DEBUG && DEBUG_ACTIONS) {
            logger.info("[DEBUG] (ISPFilter) Trying provider: " + 
            		provider.type.toUpperCase() + " - URL: " + provider.url);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent",
                		"FoxGate ("+api.fg_api_type+") - (API" + 
                		api.fg_api_v + ") (v" + api.getVersion() + ")")
                .header("API", api.fg_api_v)
                .header("HWID", AntiMalware.getHWID())
                .header("Version", api.getVersion())
                .GET()
                .build();

        return FoxPlayer.client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenComposeAsync(response -> {
                    int status = response.statusCode();
                    if (status != 200) {
                        logger.warning(() -> "[ISP] Provider " + 
                        		provider.type.toUpperCase() + " failed with status: " + status);
                        return download(providers, index + 1);
                    }
                    try (InputStream body = response.body()) {
                        Path target = provider.getTargetPath();

                        if (target == null) {
                            logger.warning(() -> "[ISP] Target file is null for provider: " 
                            			+ provider.type.toUpperCase());
                            return download(providers, index + 1);
                        }

                        // Example: neither X-File-Size nor Content-Length present gives -1, below
                        // 1 MiB, so the provider is skipped; the threshold is the same one
                        // needsUpdate uses.
                        long size =
                                response.headers()
                                        .firstValueAsLong("X-File-Size")
                                        .orElse(response.headers()
                                        .firstValueAsLong("Content-Length").orElse(-1L));

                        if (size < 1048576L) { 
                            logger.warning(() -> "[ISP] Invalid database size for provider: "
                            			+ provider.type.toUpperCase());
                            return download(providers, index + 1);
                        }

                        logger.info(() -> "[ISP] Downloading from provider: " + 
                        			provider.type.toUpperCase());
                        // Streams the body into the provider's cache file, the path check then
                        // opens.
                        DownloadUtils.copyWithProgress(body, target, size, "ISP");
                        
                        if (FoxPlayer.SHOWMODULE) 
                        	logger.info(() -> "[ISP] Successfully downloaded from: " + 
                        			provider.type.toUpperCase());
                        
                        return CompletableFuture.completedFuture(target);

                    } catch (Throwable ex) {
                        logger.warning(() -> "[ISP] Error reading response from " + 
                        		provider.type.toUpperCase() + ": " + ex.getMessage());
                        return download(providers, index + 1);
                    }
                }, FoxGateAPI.THREAD)
                .exceptionallyCompose(ex -> {
                    logger.warning(() -> "[ISP] Exception with provider " + 
                    		provider.type.toUpperCase() + ": " + ex.getMessage());
                    return download(providers, index + 1);
                });
    }

    /**
     * Candidate order: primary path, each provider's path, then both known files; the first that
     * exists wins. peek only sees elements that passed the filter before findFirst stops, so one
     * found file is logged.
     */
    private Path getFallback() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(getFile());
        for (ISPProvider p : PROVIDERS_LIST) {
            candidates.add(p.getTargetPath());
        }
        candidates.add(ipinfo);
        candidates.add(iplocate);
        return candidates.stream()
                .filter(p -> p != null && Files.exists(p))
                .peek(p -> logger.info(() -> "[ISP] Found available database as fallback: " + p.getFileName()))
                .findFirst()
                .orElseGet(() -> {
                    logger.warning("[ISP] No available database found in fallback search.");
                    return null;
                });
    }

    /**
     * Primary provider's cache path, or the ipinfo file when no providers are set up.
     */
    private Path getFile() {
        return PROVIDERS_LIST.isEmpty() ? ipinfo : PROVIDERS_LIST.get(0).getTargetPath();
    }

    /**
     * Primary provider, or the central default when the list is empty.
     */
    private ISPProvider getProvider() {
        return PROVIDERS_LIST.isEmpty() ? DEFAULT_PROVIDER : PROVIDERS_LIST.get(0);
    }
    
    /**
     * Parses the address text; any failure gives null, which the lookups turn into N/A.
     */
    private InetAddress resolveIP(String ip) {
    	try {
    		return InetAddresses.forString(ip);
    	}catch(Throwable ex) {
    		return null;
    	}
    }

    /**
     * Returns the ISP name from the open database, or N/A when disabled, unparsable, absent from
     * the database, missing the field or equal to unknown. The field follows the opened file: org
     * for the iplocate file, as_name otherwise.
     */
    public String getISP(String ip) {
    	InetAddress address = resolveIP(ip);
    	if(mmdbReader == null || !ENABLED || address == null) return "N/A";
    	try {
            Map<String, Object> result = getMap(address);
			if(result == null) return "N/A";
			Object isp = result.get(iplocate.equals(mmdbFile) ? "org" : "as_name");
			if(isp == null) return "N/A";
			return isp.toString().equalsIgnoreCase("unknown") ? "N/A" : isp.toString();
		}catch(Throwable e) {
			return "N/A";
		}
    }
    
    /**
     * Returns a hostname or N/A; it also requires an open database reader, though the reader is
     * not queried here.
     */
    public String getHostname(String ip) {
    	InetAddress address = resolveIP(ip);
    	if(mmdbReader == null || !ENABLED || !HOSTNAMES || address == null) return "N/A";
    	String result = "N/A";
    	if(!HOSTNAMES_REVERSEDNS) {
    		try {
    			// The JDK returns the address text when it cannot find a name, and that is mapped
    			// to N/A.
    			String hostname = address.getCanonicalHostName();
    			result = hostname.equals(ip) ? "N/A" : hostname;
    		}catch(Throwable e) {}
		} else {
			try {
				String reverseIP = getReverseLookupDomain(ip);
				Name name = Name.fromString(reverseIP);
				Lookup lookup = new Lookup(name, Type.PTR);
				SimpleResolver dnsResolver = new SimpleResolver(HOSTNAMES_RESOLVER);
				dnsResolver.setTimeout(Duration.ofMillis(HOSTNAMES_TIMEOUT));
				lookup.setResolver(dnsResolver);
				Record[] record = lookup.run();
				// Only the first PTR record is used; toString(true) drops the trailing root dot.
				if(lookup.getResult() == Lookup.SUCCESSFUL && record != null && 
						record.length > 0) result = ((PTRRecord) record[0]).getTarget().toString(true);
			}catch(Throwable e) {}
		}
        return result;
    }
    
    /**
     * A colon marks IPv6; both results end with a dot so Name.fromString treats them as absolute
     * names.
     */
    private static String getReverseLookupDomain(String ip) {
        return ip.contains(":") ? reverseIPv6(ip) + ".ip6.arpa." 
        						: reverseIPv4(ip) + ".in-addr.arpa.";
    }

    /**
     * Expects four dotted parts; fewer raise an index exception, which getHostname turns into N/A.
     */
    private static String reverseIPv4(String ip) {
        String[] parts = ip.split("\\.");
        return parts[3] + "." + parts[2] + "." + parts[1] + "." + parts[0];
    }

    /**
     * Reverses the 32 nibbles of the fully expanded address. Example: 2001:db8::1 expands to
     * 2001:0db8:0000:0000:0000:0000:0000:0001 and becomes 1.0.0.0. … .8.b.d.0.1.0.0.2 before the
     * ip6.arpa suffix; on error the input is returned unchanged.
     */
    private static String reverseIPv6(String ip) {
        try {
            String expanded = expandIPv6(ip);
            String digits = expanded.replace(":", "");
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = digits.length() - 1; i >= 0; i--) {
            	stringBuilder.append(digits.charAt(i));
                if (i > 0) {
                	stringBuilder.append(".");
                }
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            return ip;
        }
    }

    // Expands "::" and pads every group to four hex digits
    private static String expandIPv6(String ip) {
        // Counting non-empty groups after collapsing :: gives how many zero groups :: stands for.
        // Example: 2001:db8::1 has 3 present, so 5 are inserted; ::1 has 1, so 7.
        String tmp = ip.replace("::", ":");
        String[] existingGroups = tmp.split(":", -1);
        int presentCount = 0;
        for (String g : existingGroups) {
            if (!g.isEmpty()) presentCount++;
        }
        int missingGroups = ip.contains("::") ? 8 - presentCount : 0;
        StringBuilder expanded = new StringBuilder();
        // The text before and after :: is rejoined around the inserted zero groups, adding colons
        // only where one is missing.
        String[] halves = ip.split("::", -1);
        if (!halves[0].isEmpty()) {
        	expanded.append(halves[0]);
        }
        for (int i = 0; i < missingGroups; i++) {
        	if (expanded.length() > 0 && !expanded.toString().endsWith(":")) {
        		expanded.append(":");
            }
        	expanded.append("0000");
        }
        if (halves.length > 1 && !halves[1].isEmpty()) {
        	if (expanded.length() > 0 && !expanded.toString().endsWith(":")) {
        		expanded.append(":");
            }
        	expanded.append(halves[1]);
        }        
        // Left-pad each group to four digits: db8 becomes 0db8 and 1 becomes 0001.
        String[] finalGroups = expanded.toString().split(":");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < finalGroups.length; i++) {
            String g = finalGroups[i];
            while (g.length() < 4) g = "0" + g;
            result.append(g);
            if (i < finalGroups.length - 1) {
            	result.append(":");
            }
        }
        return result.toString();
    }
    
    /**
     * Normalises like loadCache (trim, lowercase, no trailing dot), then checks the exact set
     * before the patterns. Example: Mail.Host.TLD. becomes mail.host.tld, which a *.host.tld
     * pattern matches.
     */
    private boolean matchesHostname(String hostname, boolean isBypass) {
        if (hostname == null) return false;
        String normalized = hostname.trim().toLowerCase();
        if (normalized.endsWith(".")) normalized =
        		normalized.substring(0, normalized.length() - 1);
        TreeSet<String> exactSet = isBypass ? EXACT_BYPASS_HOSTNAMES : EXACT_BLOCKER_HOSTNAMES;
        Set<Pattern> regexList = isBypass ? REGEX_BYPASS_HOSTNAMES_LIST : REGEX_BLOCKER_HOSTNAMES_LIST;
        if (exactSet.contains(normalized)) return true;
        for (Pattern p : regexList) {
            if (p.matcher(normalized).matches()) return true;
        }
        return false;
    }

    // Bypass mode: true if the player may skip the check. Blocker mode: true if the connection is allowed.
    public boolean isList(String isp, String hostname, boolean isBypass, String user, String ip) {
        // Without a working database the bypass answer is false and the blocker answer true, so
        // nobody skips the check and nobody is blocked.
        if (!ENABLED || mmdbReader == null) return !isBypass;
        try {
        	boolean isISP = !isp.equalsIgnoreCase("N/A");
        	boolean isHostname = !hostname.equalsIgnoreCase("N/A");
			if (isBypass) {
				// An entry for this user name or IP refuses the bypass even when the ISP or
				// hostname is listed.
				if (BYPASS_LIST_BN.contains(user) || BYPASS_LIST_BI.contains(ip))
					return false;
				if (isHostname && HOSTNAMES && matchesHostname(hostname, true)) 
					return true;
				if(isISP) {
					if (BYPASS_LIST.contains(isp)) return true;
				}
				return false;
			}
			// Blocker mode: entries for this user name or IP allow the connection before any list
			// check.
			if (BLOCKER_LIST_WN.contains(user) || BLOCKER_LIST_WI.contains(ip))
				return true;
			// Example for whitelist: a listed ISP or matching hostname gives true (allowed), an
			// N/A ISP with no hostname match gives false. blacklist inverts it: a listed ISP or
			// matching hostname gives false. Any other type, a null type and a null ISP, which
			// throws, all give false.
			return switch (BLOCKER_TYPE) {
			case "whitelist" -> (isHostname && HOSTNAMES && matchesHostname(hostname, false)) 
					? true : (isISP && BLOCKER_LIST.contains(isp));
			case "blacklist" -> (isHostname && HOSTNAMES && matchesHostname(hostname, false)) 
					? false : !(isISP && BLOCKER_LIST.contains(isp));
			default -> false;
			};
		} catch (Throwable ex) {
			return false;
		}
    }

    /**
     * Releases DNS client resources, empties the lists and compiled patterns, closes the reader
     * and stops the scheduler, waiting up to ten seconds before interrupting it. Each step is
     * guarded on its own so one failure does not skip the rest; loadCache calls it when the module
     * becomes disabled.
     */
    public static void shutdown() {
        if (SHUTDOWN && CHECK.isLocked() && !CHECK.isHeldByCurrentThread())
            logger.warning("[ISP] Shutdown requested while ISP check is running.");
        try { NioClient.close(); 
        	Lookup.getDefaultCache(DClass.IN).clearCache();
        	Lookup.getDefaultResolver().setTimeout(Duration.ofSeconds(0));
		} catch (Throwable ignored) {}
        try { BYPASS_LIST.clear(); } catch (Throwable ignored) {}
        try { BYPASS_LIST_BN.clear(); } catch (Throwable ignored) {}
        try { BYPASS_LIST_BI.clear(); } catch (Throwable ignored) {}
        try { BLOCKER_LIST.clear(); } catch (Throwable ignored) {}
        try { BLOCKER_LIST_WN.clear(); } catch (Throwable ignored) {}
        try { BLOCKER_LIST_WI.clear(); } catch (Throwable ignored) {}
        try { EXACT_BLOCKER_HOSTNAMES.clear(); } catch (Throwable ignored) {}
        try { EXACT_BYPASS_HOSTNAMES.clear(); } catch (Throwable ignored) {}
        try { REGEX_BLOCKER_HOSTNAMES_LIST.clear(); } catch (Throwable ignored) {}
        try { REGEX_BYPASS_HOSTNAMES_LIST.clear(); } catch (Throwable ignored) {}
        // The reader is closed and nulled only when an instance exists.
        if (instance != null && mmdbReader != null) {
            try {
				mmdbReader.close();
			} catch (Throwable e) {}
            mmdbReader = null;
        }
        if (instance != null && instance.scheduler != null) {
            instance.scheduler.shutdown();
            try {
                if (!instance.scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                    instance.scheduler.shutdownNow();
                }
            } catch (Throwable ex) {
                instance.scheduler.shutdownNow();
            }
            instance.scheduler = null;
        }
    }
    
    /**
     * Decodes the record for the address as a raw Map; the MaxMind reader returns null for an
     * address missing from the database, which getISP maps to N/A.
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> getMap(InetAddress ip) throws Exception {
		return mmdbReader.get(ip, Map.class);
    }
}
