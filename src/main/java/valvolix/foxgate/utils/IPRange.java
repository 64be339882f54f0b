/*
 * Keeps several sets of IP intervals (bypass, blocker, Tor, proxy and downloaded ranges) and
 * answers whether an address or user falls in them. Each set is a sorted map from interval start
 * to inclusive end, which addToTree and mergeTreeIntoBlocker keep free of overlapping or touching
 * intervals so that one floorEntry lookup decides membership. check rebuilds every map on a worker
 * thread under a lock: it fills the bypass and blocker maps from configuration, loads each enabled
 * downloadable list from its cache file or the network in parallel, loads proxies, and then merges
 * the downloaded ranges and Tor lists into the blocker maps. While the rebuild runs, lookups read
 * cloned copies published through FROZEN. loadCache copies configuration into static fields and
 * starts or stops the scheduler that reruns check, and shutdown clears all state.
 */
package valvolix.foxgate.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Cache;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;
import valvolix.foxgate.libs.com.google.gson.Gson;
import valvolix.foxgate.libs.com.google.gson.GsonBuilder;
import valvolix.foxgate.libs.com.google.gson.stream.JsonReader;
import valvolix.foxgate.libs.com.google.gson.stream.JsonToken;

public class IPRange extends SharedFunctions {
	/**
	 * Single shared instance created by initializeAndWait; loadCache and shutdown reach the
	 * scheduler through it, so both do nothing to the scheduler while it is null.
	 */
	private static IPRange INSTANCE;
	/**
	 * Created by the constructor or by loadCache when the module is enabled. shutdown resets it to
	 * null so that a later enable can create a new one.
	 */
	private ScheduledExecutorService scheduler = null;

	/**
	 * Directory for the three cache files; check and persistPlainList create it when it is
	 * missing.
	 */
	private static final Path CACHE_DIR = file.path.resolve("cache");
	private static final Path CACHE_RANGES  = CACHE_DIR.resolve("known-ranges.json5");
	private static final Path CACHE_TORS    = CACHE_DIR.resolve("known-tors.json5");
	private static final Path CACHE_PROXIES = CACHE_DIR.resolve("known-proxies.json5");

	/**
	 * check takes this with tryLock, so a second check started during a rebuild returns at once
	 * instead of waiting; shutdown only inspects it.
	 */
	private static final java.util.concurrent.locks.ReentrantLock CHECK = new java.util.concurrent.locks.ReentrantLock();
	/**
	 * Format of last_update in cache files. needsUpdate and needsUpdateProxies parse with the same
	 * pattern in the system zone, so the written and parsed formats must stay identical.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());
	private static final Gson GSON = new Gson();
	/**
	 * Pretty-printing instance used only for writing cache files; reads use the plain instance.
	 */
	private static final Gson GSON_WRITE = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Set by loadCache from configuration. When false, check does nothing, isList returns the
	 * negation of isBypass, and isTor and isProxy return false.
	 */
	protected static boolean ENABLED = false;
	/**
	 * Set by check from configuration and compared case-insensitively: "whitelist" makes isList
	 * return a tree match as is, and any other value inverts it.
	 */
	private static String BLOCKER_TYPE;

	/**
	 * User names for which an isList bypass query returns false before the bypass trees are
	 * consulted.
	 */
	private static final Set<String> BYPASS_LIST_BN = ConcurrentHashMap.newKeySet();

	/**
	 * Raw IP strings for which an isList bypass query returns false; the match is exact on the
	 * text, so a differently written form of the same address does not match.
	 */
	private static final Set<String> BYPASS_LIST_BI = ConcurrentHashMap.newKeySet();

	/**
	 * User names that make isList return true and isTor and isProxy return false, regardless of
	 * any tree.
	 */
	private static final Set<String> BLOCKER_LIST_WN = ConcurrentHashMap.newKeySet();

	/**
	 * Raw IP strings with the same effect as the user-name set above, matched exactly as text.
	 */
	private static final Set<String> BLOCKER_LIST_WI = ConcurrentHashMap.newKeySet();

	private static final ConcurrentSkipListMap<Long, Long> IPV4_BYPASS_TREE = new ConcurrentSkipListMap<>();

	/**
	 * Filled from the configured blocker list and then extended by mergeTreeIntoBlocker with every
	 * enabled downloadable list; isList matches against it.
	 */
	private static final ConcurrentSkipListMap<Long, Long> IPV4_BLOCKER_TREE = new ConcurrentSkipListMap<>();

	/**
	 * Filled by loadRanges for the ranges list and merged into the blocker trees. It is not
	 * queried directly, which is why check leaves it out of the FROZEN snapshot.
	 */
	private static final ConcurrentSkipListMap<Long, Long> IPV4_RANGES_TREE = new ConcurrentSkipListMap<>();

	/**
	 * Tor list, queried by isTor; check also merges it into the blocker trees because Tor is one
	 * of the downloadable list types.
	 */
	private static final ConcurrentSkipListMap<Long, Long> IPV4_TORS_TREE = new ConcurrentSkipListMap<>();

	/**
	 * Filled by the proxy loaders through addToTree only and queried by isProxy; it is never
	 * merged into the blocker trees.
	 */
	private static final ConcurrentSkipListMap<Long, Long> IPV4_PROXIES_TREE = new ConcurrentSkipListMap<>();

	/**
	 * IPv6 counterparts of the trees above, with 128-bit unsigned start and inclusive end values
	 * as BigInteger.
	 */
	private static final ConcurrentSkipListMap<BigInteger, BigInteger> IPV6_BYPASS_TREE = new ConcurrentSkipListMap<>();

	private static final ConcurrentSkipListMap<BigInteger, BigInteger> IPV6_BLOCKER_TREE = new ConcurrentSkipListMap<>();

	private static final ConcurrentSkipListMap<BigInteger, BigInteger> IPV6_RANGES_TREE = new ConcurrentSkipListMap<>();

	private static final ConcurrentSkipListMap<BigInteger, BigInteger> IPV6_TORS_TREE = new ConcurrentSkipListMap<>();

	private static final ConcurrentSkipListMap<BigInteger, BigInteger> IPV6_PROXIES_TREE = new ConcurrentSkipListMap<>();

	// Copies of the lookup trees, read by lookups while check() rebuilds the trees themselves
	private static volatile Map<Object, Object> FROZEN = Map.of();

	private static boolean RANGES_ENABLED = true;
	private static int RANGES_TIME = 12;
	private static boolean RANGES_PROVIDER_ENABLED = false;
	private static String RANGES_PROVIDER_URL = "";
	private static java.util.Set<String> RANGES_EXCLUDED = java.util.Collections.emptySet();
	private static boolean TORS_ENABLED = false;
	private static int TORS_TIME = 12;
	private static boolean TORS_BACKEND = true;
	private static java.util.List<String> TORS_SOURCES = java.util.Collections.emptyList();
	private static boolean PROXIES_ENABLED = false;
	private static int PROXIES_TIME = 12;
	private static java.util.List<String> PROXIES_SOURCES = java.util.Collections.emptyList();
	/**
	 * Cache of boolean results keyed by string, bounded at 50,000 entries, with each entry
	 * expiring five seconds after it is written.
	 */
	protected static final Cache<String, Boolean> VEREDICTS = Caffeine.newBuilder().maximumSize(50000L).expireAfterWrite(5L, TimeUnit.SECONDS).build();

	/**
	 * Describes one downloadable list: its cache file, update-hub URL, a copy of its
	 * configuration, and the trees it fills. buildKnownTypes creates fresh instances on every
	 * check, so configuration changes take effect on the next check. State that must outlive a
	 * single check lives in the shared majFail and lastUpdate holders.
	 */
	private static final class KnownType {
		final String                                     tag;
		final Path                                       cachePath;
		/**
		 * Update-hub address, contacted by downloadRanges only when backend is true and no
		 * external provider is active.
		 */
		final String                                     cUrl;
		boolean                                          enabled;
		/**
		 * Hours between refreshes. needsUpdate never refreshes an existing cache when this is zero
		 * or negative.
		 */
		int                                              timeH;
		boolean                                          backend;
		java.util.List<String>                           sources;
		/**
		 * Only the ranges list sets this. When it is set together with providerEnabled,
		 * downloadRanges fetches providerUrl alone and skips the hub and the sources.
		 */
		boolean                                          hasProvider;
		boolean                                          providerEnabled;
		String                                           providerUrl;
		/**
		 * Entries skipped by loadRanges; membership uses the set's own ordering, which loadCache
		 * makes case-insensitive for the ranges list.
		 */
		java.util.Set<String>                            excluded;
		ConcurrentSkipListMap<Long, Long>                ipv4Tree;
		ConcurrentSkipListMap<BigInteger, BigInteger>    ipv6Tree;
		/**
		 * Set when every download source failed and cleared after a successful cache read;
		 * loadRanges reads it to decide between downloading and falling back to the cache.
		 */
		BooleanRef                                       majFail;
		StringRef                                        lastUpdate;
		KnownType(String tag, Path cachePath, String cUrl,
		          ConcurrentSkipListMap<Long, Long> ipv4Tree,
		          ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree,
		          BooleanRef majFail, StringRef lastUpdate) {
			this.tag = tag; this.cachePath = cachePath; this.cUrl = cUrl;
			this.ipv4Tree = ipv4Tree; this.ipv6Tree = ipv6Tree;
			this.majFail = majFail; this.lastUpdate = lastUpdate;
		}
	}

	/**
	 * Mutable holders with volatile fields, so a value written from a download callback thread
	 * stays visible and survives the rebuilding of KnownType objects.
	 */
	private static class BooleanRef { volatile boolean v; BooleanRef(boolean v){this.v=v;} }
	private static class StringRef  { volatile String v;   StringRef(String v)  {this.v=v;} }

	/**
	 * One failure flag and one last-update holder for each of the two list types; the proxy list
	 * keeps no such state.
	 */
	private static final BooleanRef REF_RANGES_FAIL = new BooleanRef(false);
	private static final BooleanRef REF_TORS_FAIL   = new BooleanRef(false);
	private static final StringRef  REF_RANGES_LU   = new StringRef("");
	private static final StringRef  REF_TORS_LU     = new StringRef("");

	/**
	 * Builds the two list descriptors from the current configuration fields, in the order ranges
	 * then Tor, which check keeps when merging. The ranges list has no extra sources and uses the
	 * hub unless an external provider is enabled; the Tor list has no provider, uses the
	 * configured sources, and uses the hub only when TORS_BACKEND is set.
	 */
	private static java.util.List<KnownType> buildKnownTypes() {
		KnownType ranges = new KnownType("IPR/Ranges", CACHE_RANGES,
				"https://hub.example/download/ranges",
				IPV4_RANGES_TREE, IPV6_RANGES_TREE, REF_RANGES_FAIL, REF_RANGES_LU);
		ranges.enabled     = RANGES_ENABLED;
		ranges.timeH       = RANGES_TIME;
		ranges.hasProvider = true;
		ranges.providerEnabled = RANGES_PROVIDER_ENABLED;
		ranges.providerUrl = RANGES_PROVIDER_URL;
		ranges.excluded    = RANGES_EXCLUDED;
		ranges.sources     = java.util.Collections.emptyList();
		ranges.backend     = true;

		KnownType tors = new KnownType("IPR/Tors", CACHE_TORS,
				"https://hub.example/tors",
				IPV4_TORS_TREE, IPV6_TORS_TREE, REF_TORS_FAIL, REF_TORS_LU);
		tors.enabled     = TORS_ENABLED;
		tors.timeH       = TORS_TIME;
		tors.backend     = TORS_BACKEND;
		tors.hasProvider = false;
		tors.excluded    = java.util.Collections.emptySet();
		tors.sources     = TORS_SOURCES;

		return java.util.List.of(ranges, tors);
	}

	/**
	 * Creates the instance on first use, then runs a check and blocks until it finishes. If
	 * another check already holds the lock, the joined future completes without rebuilding
	 * anything.
	 */
	public static IPRange initializeAndWait() {
		if (INSTANCE == null) { INSTANCE = new IPRange(); }
		INSTANCE.check(false, false).join();
		return INSTANCE;
	}

	/**
	 * Called from initializeAndWait before INSTANCE is assigned, so the loadCache call inside
	 * cannot start the scheduler. This constructor starts it itself when loadCache has found the
	 * module enabled.
	 */
	public IPRange() {
		loadCache(false);
		if (ENABLED && scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				var t = new Thread(r, "FoxGate-IPRange");
				t.setDaemon(true);
				return t;
			});
			// Reruns check every two hours, counted from the end of each run, with the first run
			// two hours from now. The catch stops a synchronous throw from cancelling later runs.
			scheduler.scheduleWithFixedDelay(() -> { try { check(false, false); } catch (Exception ignored) {} }, 2, 2, TimeUnit.HOURS);
		}
	}

	/**
	 * Parses "address" or "address/prefix" into an inclusive numeric interval plus the family of
	 * the address; addToTree uses it for entries containing ':'.
	 */
	public class IPRangeEntry {
		private final BigInteger network;
		private final BigInteger mask;
		private final BigInteger maskedNetwork;
		private final BigInteger broadcast;
		private final boolean    isIPv6;

		public IPRangeEntry(String entry) {
			entry = entry.trim();
			try {
				String ipPart;
				int prefix;
				// Only the first two parts of the split are used, so for "2001:db8::/32" the
				// address is "2001:db8::" and the prefix is 32.
				if (entry.contains("/")) {
					String[] split = entry.split("/");
					ipPart = split[0];
					prefix = Integer.parseInt(split[1]);
				} else {
					ipPart = entry;
					// Without a prefix the entry is a single address: /128 when the text contains
					// ':', otherwise /32.
					prefix = ipPart.contains(":") ? 128 : 32;
				}
				InetAddress addr = InetAddresses.forString(ipPart);
				byte[] ipBytes = addr.getAddress();
				isIPv6 = (ipBytes.length == 16);
				network = new BigInteger(1, ipBytes);
				int totalBits = (ipBytes.length * 8);
				if (prefix > totalBits) {
					prefix = totalBits;
				}
				// All ones over the full width, shifted right and then left by the host bit count,
				// keeps only the top prefix bits. Example: width 32 and prefix 24 give 0xFFFFFF00;
				// prefix 0 gives 0.
				BigInteger maskBI = BigInteger.ONE.shiftLeft(totalBits).subtract(BigInteger.ONE).shiftRight(totalBits - prefix).shiftLeft(totalBits - prefix);
				mask = maskBI;
				maskedNetwork = network.and(mask);
				BigInteger full = BigInteger.ONE.shiftLeft(totalBits).subtract(BigInteger.ONE);
				BigInteger hostMask = full.xor(maskBI); 
				broadcast = maskedNetwork.or(hostMask);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid IP range entry: '" + entry + "'", e);
			} catch (Exception e) {
				throw new RuntimeException("Unexpected error while parsing IP range: '" + entry + "'", e);
			}
		}

		public BigInteger getStart() { return maskedNetwork; }
		public BigInteger getEnd() { return broadcast; }

		/**
		 * Addresses of the other family never match, even when their numeric values would.
		 */
		public boolean contains(BigInteger target, boolean targetIsIPv6) {
			if (targetIsIPv6 != isIPv6) return false;
			return target.and(mask).equals(maskedNetwork);
		}

		@Override
		public String toString() {
			return network.toString(16) + "/" + mask.bitCount();
		}
	}
	/**
	 * Gson maps these fields by name, so they must match the meta keys that the streaming readers
	 * look for: "etag" and "last_update".
	 */
	class RangeMeta {
		String etag;
		String last_update;
	}
	/**
	 * Top-level shape of a cache file: a meta object and a "ranges" array of entry strings.
	 */
	class RangeFile {
		RangeMeta meta;
		List<String> ranges;
	}

	/**
	 * Copies configuration into the static fields and starts or stops background work when the
	 * enabled flag changes. Disabling calls shutdown, which empties every tree and stops the
	 * scheduler. Enabling starts a scheduler only when an instance exists and has none. When
	 * disabled, the per-list settings keep their previous values.
	 */
	public static void loadCache(boolean reload) {
		boolean wasEnabled = ENABLED;
		ENABLED = file.getIPR().getEnabled();
		if (wasEnabled && !ENABLED) {
			shutdown();
		} else if (!wasEnabled && ENABLED && INSTANCE != null && INSTANCE.scheduler == null) {
			INSTANCE.scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
				var t = new Thread(r, "FoxGate-IPRange");
				t.setDaemon(true);
				return t;
			});
			// In this path the two-hour period is counted from the start of each run, not from its
			// end.
			INSTANCE.scheduler.scheduleAtFixedRate(() -> { try { INSTANCE.check(false, false); } catch (Exception ignored) {} }, 2, 2, java.util.concurrent.TimeUnit.HOURS);
		}
		if (ENABLED) {
			var ranges = file.getIPR().getBlocker().getKnown();
			RANGES_ENABLED = ranges.getRanges().getEnabled();
			RANGES_PROVIDER_ENABLED = ranges.getRanges().getProvider().getEnabled();
			RANGES_PROVIDER_URL = ranges.getRanges().getProvider().getURL();
			var excl = ranges.getRanges().getExcluded();
			// Entries are lowercased and stored in a case-insensitive set, so "ABC" and "abc"
			// become one entry and a lookup in loadRanges ignores case.
			RANGES_EXCLUDED = excl.stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toCollection(() -> new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
			try {
				// "disabled" and any non-numeric text both become 12 hours, so only zero or a
				// negative number stops needsUpdate from refreshing an existing cache.
				RANGES_TIME = Integer.parseInt(ranges.getRanges().getTime().equalsIgnoreCase("disabled") ? "12" : ranges.getRanges().getTime());
			} catch (NumberFormatException e) {
				RANGES_TIME = 12;
			}
			TORS_ENABLED = ranges.getTors().getEnabled();
			TORS_BACKEND = ranges.getTors().getBackend();
			// Copied into a new list, so the sources used by later checks come from this load and
			// not from the configuration object.
			TORS_SOURCES = new java.util.ArrayList<>(ranges.getTors().getSources());
			try {
				TORS_TIME = Integer.parseInt(ranges.getTors().getTime().equalsIgnoreCase("disabled") ? "12" : ranges.getTors().getTime());
			} catch (NumberFormatException e) {
				TORS_TIME = 12;
			}
			PROXIES_ENABLED = ranges.getProxies().getEnabled();
			PROXIES_SOURCES = new java.util.ArrayList<>(ranges.getProxies().getSources());
			try {
				PROXIES_TIME = Integer.parseInt(ranges.getProxies().getTime().equalsIgnoreCase("disabled") ? "12" : ranges.getProxies().getTime());
			} catch (NumberFormatException e) {
				PROXIES_TIME = 12;
			}
		}
		// With reload set, the trees are rebuilt before this method returns, unless another check
		// already holds the lock.
		if (reload && ENABLED && INSTANCE != null) INSTANCE.check(false, false).join();
	}

	/**
	 * Rebuilds every tree asynchronously and returns the future. The range flag only skips the
	 * start-up log lines and the creation of the cache directory. ALLOW_ERRORS makes download and
	 * load failures complete the future exceptionally instead of being logged and followed by a
	 * fall back to the cache.
	 */
	public CompletableFuture<Void> check(boolean range, boolean ALLOW_ERRORS) {
		return CompletableFuture.runAsync(() -> {
			// Taken outside the try, so the finally block, which unlocks, runs only when this call
			// actually holds the lock.
			if (!CHECK.tryLock()) return;
			try {
				// Returning here still runs the finally block, which resets FROZEN and releases
				// the lock.
				if (!ENABLED || SHUTDOWN) return;

				if (!range) {
					if (FoxPlayer.SHOWMODULE) logger.info("[IPR] Loading IPRange Module...");
					if (DEBUG && DEBUG_ACTIONS) logger.info("[DEBUG] (IPRange) Checking IPRange module...");
					if (Files.notExists(CACHE_DIR)) Files.createDirectories(CACHE_DIR);
				}

				// The clones are keyed by tree identity so that live() can swap a tree for its
				// copy. They are published through the volatile field before any tree is cleared;
				// in the other order a lookup could see an empty tree and give the wrong answer
				// during the rebuild.
				Map<Object, Object> frozen = new java.util.IdentityHashMap<>();
				for (ConcurrentSkipListMap<?, ?> tree : List.of(IPV4_BYPASS_TREE, IPV6_BYPASS_TREE, IPV4_BLOCKER_TREE, IPV6_BLOCKER_TREE, IPV4_TORS_TREE, IPV6_TORS_TREE, IPV4_PROXIES_TREE, IPV6_PROXIES_TREE))
					frozen.put(tree, tree.clone());
				FROZEN = frozen;
				// The exact-match sets are cleared without a snapshot, so they stay empty until
				// the configuration is copied back a few lines below.
				BYPASS_LIST_BN.clear(); BYPASS_LIST_BI.clear(); BLOCKER_LIST_WN.clear(); BLOCKER_LIST_WI.clear();
				IPV4_BYPASS_TREE.clear(); IPV6_BYPASS_TREE.clear(); IPV4_BLOCKER_TREE.clear(); IPV6_BLOCKER_TREE.clear();
				IPV4_RANGES_TREE.clear(); IPV6_RANGES_TREE.clear(); IPV4_TORS_TREE.clear(); IPV6_TORS_TREE.clear(); IPV4_PROXIES_TREE.clear(); IPV6_PROXIES_TREE.clear();

				// Bypass entries go straight to addToTree, so wildcard, bracket and alternation
				// forms are expanded only for blocker entries, which use addRange.
				var bypass = file.getIPR().getBypass();
				for (var entry : bypass.getList()) {
					addToTree(entry, IPV4_BYPASS_TREE, IPV6_BYPASS_TREE);
				}
				BYPASS_LIST_BN.addAll(bypass.getBN());
				BYPASS_LIST_BI.addAll(bypass.getBI());

				var blocker = file.getIPR().getBlocker();
				BLOCKER_TYPE = blocker.getType();
				for (var entry : blocker.getList()) {
					addRange(entry, IPV4_BLOCKER_TREE, IPV6_BLOCKER_TREE);
				}
				BLOCKER_LIST_WN.addAll(blocker.getWN());
				BLOCKER_LIST_WI.addAll(blocker.getWI());

				// Each enabled list loads on the plugin thread pool in parallel and writes only
				// its own trees. A failure is logged, unless ALLOW_ERRORS makes the future fail,
				// in which case the join below throws into the outer catch.
				java.util.List<CompletableFuture<KnownType>> futures = buildKnownTypes().stream()
						.filter(t -> t.enabled)
						.map(t -> CompletableFuture.supplyAsync(() -> {
							try {
								if (needsUpdate(t)) downloadRanges(t, ALLOW_ERRORS);
								else loadRanges(t, false);
							} catch (Throwable e) {
								if (ALLOW_ERRORS) throw new RuntimeException(e);
								logger.warning(() -> "[" + t.tag + "] Failed to load the list: " + e.getMessage());
							}
							return t;
						}, FoxGateAPI.THREAD))
						.toList();

				// Proxies load in parallel with the lists, and any error is dropped here; the
				// proxy methods log their own failures.
				CompletableFuture<Void> prFut = PROXIES_ENABLED ? CompletableFuture.runAsync(() -> { try { loadProxies(ALLOW_ERRORS); } catch (Throwable e) {} }, FoxGateAPI.THREAD) : CompletableFuture.completedFuture(null);
				// Waiting for every load before merging is required, because the merge reads the
				// per-list trees that those loads fill.
				CompletableFuture.allOf(Stream.concat(futures.stream(), Stream.of(prFut)).toArray(CompletableFuture[]::new)).join();

				// Merging runs on this thread one list at a time, so the blocker trees are never
				// changed by two threads at once.
				for (KnownType t : futures.stream().map(CompletableFuture::join).toList()) {
					mergeIntoBlocker(t);
				}

				if (SHUTDOWN) return;

				if (FoxPlayer.SHOWMODULE) {
					String action = BLOCKER_TYPE.equalsIgnoreCase("blacklist") ? "blocked" : "allowed";
					// Counts merged intervals, not the original entries, because adjacent and
					// overlapping ranges have been joined.
					int total = IPV4_BLOCKER_TREE.size() + IPV6_BLOCKER_TREE.size();
					logger.info(() -> "[IPR] Loaded " + total + " " + action + " ranges in total.");
					logger.info(() -> "[IPR] Working with IPRange now.");
				}

				if (DEBUG && DEBUG_ACTIONS) logger.info("[DEBUG] (IPRange) Finishing the checking...");
			} catch (Throwable e) {
				if (ALLOW_ERRORS) throw new RuntimeException(e);
				e.printStackTrace();
			} finally {
				// Lookups go back to the freshly rebuilt trees. On an error the trees may be only
				// partly filled.
				FROZEN = Map.of();
				CHECK.unlock();
			}
		}, FoxGateAPI.THREAD);
	}

	/**
	 * Does nothing when no proxy sources are configured, which leaves the proxy trees empty after
	 * check has cleared them. Otherwise it either downloads or reads the cache, depending on its
	 * age.
	 */
	private void loadProxies(boolean ALLOW_ERRORS) throws Exception {
		FoxGateAPI fg = FoxGateAPI.INSTANCE;
		String fgAPI = fg.fg_api_v;
		String fgV = fg.getVersion();
		if (!PROXIES_SOURCES.isEmpty()) {
			boolean needsUpdate = needsUpdateProxies();
			if (needsUpdate) {
				downloadProxies(fgAPI, fgV);
			} else {
				loadProxies(CACHE_PROXIES);
			}
		}
	}

	/**
	 * Streams the cache file looking for meta.etag. It returns null when the file is missing, when
	 * any read or parse step fails, or when the meta object has no etag key.
	 */
	private String readEtag(Path file) {
		if (Files.notExists(file)) return null;
		try(JsonReader reader = new JsonReader(Files.newBufferedReader(file))) {
			// Lenient mode is needed because cache files begin with // comment lines, which strict
			// JSON rejects.
			reader.setLenient(true);
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("meta")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String k = reader.nextName();
						if (k.equals("etag")) return reader.nextString();
						else reader.skipValue();
					}
					reader.endObject();
					break;
				} else {
					reader.skipValue();
				}
			}
		} catch (Throwable ignored) {}
		return null;
	}

	/**
	 * Returns true when the proxy cache should be downloaded again. The time check comes before
	 * the file check, so with a zero or negative time and no cache file nothing is downloaded and
	 * no proxies are loaded.
	 */
	private boolean needsUpdateProxies() {
		if (PROXIES_TIME <= 0) return false;
		try {
			if (Files.notExists(CACHE_PROXIES)) return true;
			try(JsonReader reader = new JsonReader(Files.newBufferedReader(CACHE_PROXIES))) {
				reader.setLenient(true);
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("meta")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String k = reader.nextName();
							if (k.equals("last_update")) {
								String lastUpdate = reader.nextString();
								java.time.Instant time = java.time.LocalDateTime.parse(lastUpdate, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")).atZone(java.time.ZoneId.systemDefault()).toInstant();
								// Compares whole elapsed hours. Example: written at 10:00 and
								// checked at 21:59 with 12 gives 11, which is not enough, so the
								// cache is kept.
								return java.time.temporal.ChronoUnit.HOURS.between(time, java.time.Instant.now()) >= PROXIES_TIME;
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						break;
					} else {
						reader.skipValue();
					}
				}
			}
			// A file without meta.last_update, or one that fails to parse, is treated as stale.
			return true;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * A missing cache file always triggers a download. Otherwise a zero or negative interval keeps
	 * the cache forever, and any read or parse failure triggers a download.
	 */
	private boolean needsUpdate(KnownType t) {
		try {
			if (Files.notExists(t.cachePath)) return true;
			if (t.timeH <= 0) return false;
			try(BufferedReader reader = Files.newBufferedReader(t.cachePath)) {
				RangeFile rf = GSON.fromJson(reader, RangeFile.class);
				if (rf == null || rf.meta == null || rf.meta.last_update == null) return true;
				java.time.Instant time = java.time.LocalDateTime.parse(rf.meta.last_update, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")).atZone(java.time.ZoneId.systemDefault()).toInstant();
				return java.time.temporal.ChronoUnit.HOURS.between(time, java.time.Instant.now()) >= t.timeH;
			}
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Reads the proxy cache by streaming and adds every entry through addToTree, with no exclusion
	 * list and no pattern expansion. A missing file returns silently.
	 */
	private void loadProxies(Path file) {
		try {
			if (Files.notExists(file)) return;
			int entries = 0;
			String lastUpdate = null;
			try(JsonReader reader = new JsonReader(Files.newBufferedReader(file))) {
				reader.setLenient(true);
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("meta")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String k = reader.nextName();
							if (k.equals("last_update")) {
								lastUpdate = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else if (name.equals("ranges")) {
						// Each array element must be a string; any other element throws into the
						// outer catch, and the entries added before it stay in the trees.
						reader.beginArray();
						while (reader.hasNext()) {
							String entry = reader.nextString();
							addToTree(entry, IPV4_PROXIES_TREE, IPV6_PROXIES_TREE);
							entries++;
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			if (FoxPlayer.SHOWMODULE && lastUpdate != null) {
				final int fEntries = entries;
				final String fLastUpdate = lastUpdate;
				logger.info(() -> "[IPR/Proxies] Loaded " + fEntries + " custom proxy entries (last update: " + fLastUpdate + ").");
			}
		} catch (Throwable e) {
			logger.warning(() -> "[IPR/Proxies] Failed to load custom proxy cache: " + e.getMessage());
		}
	}

	/**
	 * The failed flag means the caller is falling back after a failed download. With no cache
	 * file, no earlier failure and no fallback, it downloads instead; downloadRanges then calls
	 * back here with failed or after writing the file, so the recursion ends. With failed set and
	 * no file, opening the file throws to the caller.
	 */
	private void loadRanges(KnownType t, boolean failed) throws Exception {
		if (!t.enabled) return;
		if (Files.notExists(t.cachePath) && !t.majFail.v && !failed) {
			downloadRanges(t, false); return;
		}
		if (Files.exists(t.cachePath) && t.majFail.v && failed)
			logger.warning("[" + t.tag + "] Previously downloaded cache found. Using as fallback.");

		int entries = 0;
		try(JsonReader reader = new JsonReader(Files.newBufferedReader(t.cachePath))) {
			reader.setLenient(true);
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("meta")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String k = reader.nextName();
						if(k.equals("last_update")) t.lastUpdate.v = reader.nextString();
						else reader.skipValue();
					}
					reader.endObject();
				} else if (name.equals("ranges")) {
					reader.beginArray();
					while (reader.hasNext()) {
						String entry = reader.nextString();
						if (!t.excluded.contains(entry)) {
							// Cached entries go through addRange, so the wildcard, bracket and
							// alternation forms are expanded here.
							addRange(entry, t.ipv4Tree, t.ipv6Tree);
							entries++;
						}
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}

		// A complete read clears the failure flag, so the next missing cache file triggers a
		// download again.
		t.majFail.v = false;
		if (FoxPlayer.SHOWMODULE) {
			final int fEntries = entries;
			// When the file had no last_update, the current time is shown and kept as the last
			// update.
			String now = (t.lastUpdate.v == null || t.lastUpdate.v.isEmpty()) ? DATE_FORMAT.format(Instant.now()) : t.lastUpdate.v;
			t.lastUpdate.v = now; final String fNow = now;
			logger.info(() -> "[" + t.tag + "] Loaded " + fEntries + " entries (last update: " + fNow + ").");
		}
	}

	/**
	 * Fetches every proxy source concurrently into one case-insensitive set, so duplicates across
	 * sources collapse. If at least one source answered 200, the set replaces the cache file and
	 * fills the trees; otherwise the existing cache is loaded. No etag is sent for proxies.
	 */
	private void downloadProxies(String fgAPI, String fgV) {
		FoxGateAPI FG = FoxGateAPI.INSTANCE;
		final java.util.Set<String> all = new java.util.TreeSet<>(java.lang.String.CASE_INSENSITIVE_ORDER);
		final java.util.concurrent.atomic.AtomicBoolean ok = new java.util.concurrent.atomic.AtomicBoolean(false);
		java.util.List<java.util.concurrent.CompletableFuture<Void>> futs = new java.util.ArrayList<>();
		for (String url : PROXIES_SOURCES) {
			if (url == null || url.isBlank()) continue;
			if (FoxPlayer.SHOWMODULE) logger.info(() -> "[IPR/Proxies] Downloading proxies from source " + getDomain(url) + "...");
			java.net.http.HttpRequest.Builder reqB = java.net.http.HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15)).header("User-Agent", "FoxGate (" + FG.fg_api_type + ") - (API" + fgAPI + ") (v" + fgV + ")").header("Accept", "application/json, application/json5, text/plain, */*").GET();
			// The callbacks may run at the same time on pool threads, which is why parseStream
			// synchronizes on the shared set.
			java.util.concurrent.CompletableFuture<Void> f = FoxPlayer.client.sendAsync(reqB.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream()).thenAcceptAsync(r -> {
				try {
					if (r.statusCode() == 200) {
						parseStream(new java.io.InputStreamReader(r.body(), java.nio.charset.StandardCharsets.UTF_8), "IPR/Proxies", all);
						ok.set(true);
						if (FoxPlayer.SHOWMODULE) logger.info(() -> "[IPR/Proxies] Got entries from " + getDomain(url) + ".");
					} else {
						// A body that will not be read is closed so the connection is released.
						r.body().close();
						logger.warning(() -> "[IPR/Proxies] Source " + getDomain(url) + " returned status " + r.statusCode() + ".");
					}
				} catch (RuntimeException e) {
					throw e;
				} catch (Throwable e) {
					logger.warning(() -> "[IPR/Proxies] Failed to download from source " + getDomain(url) + ": " + e.getMessage());
				}
			}).exceptionally(e -> {
				logger.warning(() -> "[IPR/Proxies] Error when tried to download from source: " + e.getMessage());
				return null;
			});
			futs.add(f);
		}
		java.util.concurrent.CompletableFuture.allOf(futs.toArray(new java.util.concurrent.CompletableFuture[0])).join();
		// With no successful source, the cache file is left untouched and read as the fallback.
		if (!ok.get()) { loadProxies(CACHE_PROXIES); return; }
		try {
			// A write failure is ignored, so the downloaded entries still reach the trees.
			persistPlainList(CACHE_PROXIES, new java.util.ArrayList<>(all), "IPR/Proxies (custom)");
		} catch (Throwable ignored) {}
		for (String s : all) addToTree(s, IPV4_PROXIES_TREE, IPV6_PROXIES_TREE);
		all.clear();
	}

	/**
	 * Downloads one list and leaves its entries in its trees. An active external provider is used
	 * on its own. Otherwise the hub, when backend is set, and every configured source are fetched
	 * concurrently into one case-insensitive set. A 200 or 304 from any of them counts as success.
	 */
	private void downloadRanges(KnownType t, boolean ALLOW_ERRORS) throws Exception {
		if (!t.enabled) return;
		FoxGateAPI FG = FoxGateAPI.INSTANCE;
		String fgAPI = FG.fg_api_v;
		String fgV   = FG.getVersion();

		if (t.hasProvider && t.providerEnabled) {
			if (t.providerUrl == null || t.providerUrl.isEmpty()) {
				logger.warning("[" + t.tag + "] External provider enabled but URL is empty.");
				// An enabled provider with no URL counts as a total failure: it throws when errors
				// are allowed and otherwise falls back to the cache.
				t.majFail.v = true; if (ALLOW_ERRORS) throw new Exception("404"); else { try { loadRanges(t, true); } catch(Exception ignored) {} return;
				}
			}
			download(t, t.providerUrl, fgAPI, fgV, ALLOW_ERRORS); return;
		}

		final java.util.Set<String> all = new java.util.TreeSet<>(java.lang.String.CASE_INSENSITIVE_ORDER);
		final java.util.concurrent.atomic.AtomicBoolean ok = new java.util.concurrent.atomic.AtomicBoolean(false);
		java.util.List<java.util.concurrent.CompletableFuture<Void>> futs = new java.util.ArrayList<>();

		if (t.backend) {
			if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] Downloading from Update Hub...");
			try {
				String etag = null;
				try { if (Files.exists(t.cachePath)) etag = readEtag(t.cachePath); } catch (Throwable ignored) {}
				// Besides the common headers, the hub request carries the API version, the plugin
				// version and the value of AntiMalware.getHWID(). If-None-Match is sent only when
				// the cache file holds an etag.
				java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder().uri(URI.create(t.cUrl)).timeout(Duration.ofSeconds(15)).header("User-Agent", "FoxGate (" + FG.fg_api_type + ") - (API" + fgAPI + ") (v" + fgV + ")").header("API", fgAPI).header("HWID", AntiMalware.getHWID()).header("Version", fgV).header("Accept", "application/json, application/json5, text/plain, */*").GET();
				if (etag != null) b.header("If-None-Match", etag);
				java.util.concurrent.CompletableFuture<Void> f = FoxPlayer.client.sendAsync(b.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream()).thenAcceptAsync(r -> {
					try {
						int sc = r.statusCode();
						// Every non-200 body is closed before the status is handled, because only
						// a 200 body is read.
						if (sc != 200) r.body().close();
						// 304 means the cached list is current: its last_update is refreshed so
						// needsUpdate waits a full interval again, and it counts as success.
						if (sc == 304) {
							if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] List already up-to-date (Update Hub).");
							t.majFail.v = false;
							updateLastUpdateInFile(t.cachePath);
							ok.set(true);
							return;
						}
						if (sc == 200) {
							parseStream(new java.io.InputStreamReader(r.body(), java.nio.charset.StandardCharsets.UTF_8), t.tag, all);
							ok.set(true);
							if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] Got entries from Update Hub.");
						} else if (sc == 418) {
							logger.severe("[" + t.tag + "] HWID invalid or banned from Update Hub.");
						} else {
							logger.warning(() -> "[" + t.tag + "] Update Hub returned status " + r.statusCode() + ".");
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (Throwable e) {
						logger.warning(() -> "[" + t.tag + "] Failed to download from Update Hub: " + e.getMessage());
					}
				}).exceptionally(e -> {
					logger.warning(() -> "[" + t.tag + "] Error when tried to download from Update Hub: " + e.getMessage());
					return null;
				});
				futs.add(f);
			} catch (Throwable ignored) {}
		}

		// Every source receives the etag stored in the shared cache file for this list.
		for (String url : t.sources) {
			if (url == null || url.isBlank()) continue;
			if (FoxPlayer.SHOWMODULE) logger.info(() -> "[" + t.tag + "] Downloading from " + getDomain(url) + "...");
			try {
				String etag = null;
				try { if (Files.exists(t.cachePath)) etag = readEtag(t.cachePath); } catch (Throwable ignored) {}
				java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15)).header("User-Agent", "FoxGate (" + FG.fg_api_type + ") - (API" + fgAPI + ") (v" + fgV + ")").header("Accept", "application/json, application/json5, text/plain, */*").GET();
				if (etag != null) b.header("If-None-Match", etag);
				java.util.concurrent.CompletableFuture<Void> f = FoxPlayer.client.sendAsync(b.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream()).thenAcceptAsync(r -> {
					try {
						int sc = r.statusCode();
						if (sc != 200) r.body().close();
						if (sc == 304) {
							if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] List already up-to-date (" + getDomain(url) + ").");
							updateLastUpdateInFile(t.cachePath);
							ok.set(true);
							return;
						}
						if (sc == 200) {
							parseStream(new java.io.InputStreamReader(r.body(), java.nio.charset.StandardCharsets.UTF_8), t.tag, all);
							ok.set(true);
							if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] Got entries from " + getDomain(url) + ".");
						} else {
							logger.warning(() -> "[" + t.tag + "] Source " + getDomain(url) + " returned status " + r.statusCode() + ".");
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (Throwable e) {
						logger.warning(() -> "[" + t.tag + "] Failed to download from source " + getDomain(url) + ": " + e.getMessage());
					}
				}).exceptionally(e -> {
					logger.warning(() -> "[" + t.tag + "] Error when tried to download from source: " + e.getMessage());
					return null;
				});
				futs.add(f);
			} catch (Throwable e) {
				logger.warning(() -> "[" + t.tag + "] Failed to reach " + getDomain(url) + ": " + e.getMessage());
			}
		}

		java.util.concurrent.CompletableFuture.allOf(futs.toArray(new java.util.concurrent.CompletableFuture[0])).join();
		// When no request succeeded, the failure flag is set. The method throws when errors are
		// allowed and otherwise loads the existing cache, which may itself be missing.
		if (!ok.get()) {
			t.majFail.v = true;
			if (ALLOW_ERRORS) throw new Exception("[" + t.tag + "] All sources failed.");
			try { loadRanges(t, true); } catch (Exception ignored) {}
			return;
		}
		// The file is written when something was downloaded or when no cache exists yet. When
		// every success was a 304 with no entries, the existing file is kept.
		if(!all.isEmpty() || Files.notExists(t.cachePath)) persistPlainList(t.cachePath, new java.util.ArrayList<>(all), t.tag);
		all.clear();
		// Entries are loaded from the file just written, so exclusions and pattern expansion apply
		// and the failure flag is cleared.
		loadRanges(t, false);
	}

	/**
	 * Fetches the external provider with a 10-second timeout and handles the answer on the plugin
	 * thread pool. It blocks until that handling is done, so callers see the trees filled or the
	 * fallback applied.
	 */
	private void download(KnownType t, String url, String fgAPI, String fgV, boolean ALLOW_ERRORS) throws Exception {
		FoxGateAPI FG = FoxGateAPI.INSTANCE;
		if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] Downloading from external provider...");
		String etag = null;
		try { if (Files.exists(t.cachePath)) etag = readEtag(t.cachePath); } catch (Throwable ignored) {}
		java.net.http.HttpRequest.Builder reqB = java.net.http.HttpRequest.newBuilder().uri(URI.create(url)).timeout(java.time.Duration.ofSeconds(10)).header("User-Agent", "FoxGate (" + FG.fg_api_type + ") - (API" + fgAPI + ") (v" + fgV + ")").header("Accept", "application/json, application/json5, */*").GET();
		if (etag != null) reqB.header("If-None-Match", etag);
		java.util.concurrent.CompletableFuture<Void> f = FoxPlayer.client.sendAsync(reqB.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream()).thenAcceptAsync(r -> {
			try {
				int sc = r.statusCode();
				if (sc != 200) r.body().close();
				// 304 refreshes the timestamp and loads the existing cache.
				if (sc == 304) {
					if (FoxPlayer.SHOWMODULE) logger.info("[" + t.tag + "] List already up-to-date (external provider).");
					t.majFail.v = false;
					updateLastUpdateInFile(t.cachePath);
					loadRanges(t, false);
					return;
				}
				if (sc != 200) {
					logger.warning(() -> "[" + t.tag + "] External provider returned status " + sc + ".");
					t.majFail.v = true;
					// With errors allowed, this exception passes on to exceptionally, which
					// rethrows it wrapped, so the join below throws.
					if (ALLOW_ERRORS) throw new RuntimeException(String.valueOf(sc));
					try { loadRanges(t, true); } catch (Exception ignored) {}
					return;
				}
				final java.util.Set<String> downloaded = new java.util.TreeSet<>(java.lang.String.CASE_INSENSITIVE_ORDER);
				parseStream(new java.io.InputStreamReader(r.body(), java.nio.charset.StandardCharsets.UTF_8), t.tag, downloaded);
				// An empty parse counts as a failure and leaves the previous cache file in place.
				if (downloaded.isEmpty()) {
					logger.warning("[" + t.tag + "] External provider response is empty or invalid.");
					t.majFail.v = true;
					if (ALLOW_ERRORS) throw new RuntimeException("500");
					try { loadRanges(t, true); } catch (Exception ignored) {}
					return;
				}
				persistPlainList(t.cachePath, new java.util.ArrayList<>(downloaded), t.tag);
				downloaded.clear();
				t.majFail.v = false;
				loadRanges(t, false);
			} catch (RuntimeException e) { throw e; } catch (Throwable e) {
				logger.warning(() -> "[" + t.tag + "] Failed to process external provider response: " + e.getMessage());
				t.majFail.v = true;
				try { loadRanges(t, true); } catch (Exception ignored) {}
			}
		}, FoxGateAPI.THREAD).exceptionally(e -> {
			// Failures from the asynchronous stage arrive wrapped, so the cause's message is
			// logged when there is one.
			logger.warning(() -> "[" + t.tag + "] External provider request failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			t.majFail.v = true;
			if (ALLOW_ERRORS) throw new java.util.concurrent.CompletionException(e.getCause() != null ? e.getCause() : e);
			try { loadRanges(t, true); } catch (Exception ignored) {}
			return null;
		});
		f.join();
	}

	private void mergeIntoBlocker(KnownType t) {
		mergeTreeIntoBlocker(t.ipv4Tree, t.ipv6Tree);
	}

	// Merges each interval into the blocker trees, joining overlapping or adjacent intervals
	private void mergeTreeIntoBlocker(ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		// Each interval is merged into the blocker tree first with the interval just below it, if
		// that one reaches s-1, and then with every following interval starting at or before e+1.
		// Example: with [10,20] and [25,30] present, adding [21,24] joins the floor entry to give
		// [10,24], then absorbs [25,30], leaving one [10,30].
		ipv4Tree.forEach((start, end) -> {
			long s = start, e = end;
			Map.Entry<Long, Long> f = IPV4_BLOCKER_TREE.floorEntry(s);
			if (f != null && f.getValue() >= s - 1) {
				s = Math.min(s, f.getKey()); e = Math.max(e, f.getValue());
				IPV4_BLOCKER_TREE.remove(f.getKey());
			}
			Map.Entry<Long, Long> ne;
			while ((ne = IPV4_BLOCKER_TREE.ceilingEntry(s)) != null && ne.getKey() <= e + 1) { e = Math.max(e, ne.getValue()); IPV4_BLOCKER_TREE.remove(ne.getKey()); }
			IPV4_BLOCKER_TREE.put(s, e);
		});
		ipv6Tree.forEach((start, end) -> {
			BigInteger s = start, e = end;
			Map.Entry<BigInteger, BigInteger> f = IPV6_BLOCKER_TREE.floorEntry(s);
			// Same merge for IPv6; adding one to the floor entry's end makes touching intervals
			// join as in the IPv4 case.
			if (f != null && f.getValue().add(BigInteger.ONE).compareTo(s) >= 0) {
				s = s.min(f.getKey()); e = e.max(f.getValue());
				IPV6_BLOCKER_TREE.remove(f.getKey());
			}
			Map.Entry<BigInteger, BigInteger> ne;
			while ((ne = IPV6_BLOCKER_TREE.ceilingEntry(s)) != null && ne.getKey().compareTo(e.add(BigInteger.ONE)) <= 0) { e = e.max(ne.getValue()); IPV6_BLOCKER_TREE.remove(ne.getKey()); }
			IPV6_BLOCKER_TREE.put(s, e);
		});
	}

	// Accepts either a JSON array of strings or a plain text list with '#' comments
	private void parseStream(java.io.InputStreamReader isr, String tag, java.util.Set<String> out) {
		// Only '[' as the very first character selects JSON. Anything else, including leading
		// whitespace, is read line by line. mark and reset put that character back for either
		// reader.
		try(BufferedReader br = new BufferedReader(isr)) {
			br.mark(1);
			int first = br.read();
			br.reset();
			if (first == '[') {
				try(JsonReader jr = new JsonReader(br)) {
					jr.setLenient(true);
					jr.beginArray();
					while (jr.hasNext()) {
						// Non-string array elements are skipped instead of failing the whole list.
						if (jr.peek() == JsonToken.STRING) {
							String val = extractIP(jr.nextString().trim());
							if (!val.isEmpty()) {
								// Several download callbacks can add to the same TreeSet at the
								// same time, so each add is synchronized on it.
								synchronized (out) { out.add(val); }
							}
						} else { jr.skipValue(); }
					}
					jr.endArray();
				} catch (Throwable e) {
					logger.warning("[" + tag + "] Failed to parse JSON stream: " + e.getMessage());
				}
				return;
			}
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				// Lines made only of '-', '=', '*' and '_' are treated as separators and skipped.
				if (line.chars().allMatch(c -> c == '-' || c == '=' || c == '*' || c == '_')) continue;
				int inlineComment = line.indexOf('#');
				if (inlineComment > 0) line = line.substring(0, inlineComment).trim();
				if (line.isEmpty()) continue;
				String val = extractIP(line);
				if (!val.isEmpty()) {
					synchronized (out) { out.add(val); }
				}
			}
		} catch (Throwable e) {
			logger.warning("[" + tag + "] Failed to parse stream: " + e.getMessage());
		}
	}

	// Strips a URL scheme, IPv6 brackets and a trailing IPv4 port
	private static String extractIP(String raw) {
		if (raw == null) return "";
		raw = raw.trim();
		if (raw.isEmpty()) return "";
		int scheme = raw.indexOf("://");
		if (scheme >= 0) raw = raw.substring(scheme + 3);
		if (raw.startsWith("[")) {
			int end = raw.indexOf(']');
			// An opening bracket without a closing one yields an empty string, which parseStream
			// drops.
			if (end < 0) return "";
			return raw.substring(1, end).trim();
		}
		if (raw.contains(":") && !raw.contains("/")) {
			long colonCount = raw.chars().filter(c -> c == ':').count();
			// Exactly one colon is read as host:port; two or more mean an IPv6 address, which is
			// kept whole.
			if (colonCount == 1) {
				return raw.substring(0, raw.indexOf(':')).trim();
			}
			return raw;
		}
		return raw;
	}

	/**
	 * Writes a cache file with no etag.
	 */
	private void persistPlainList(Path target, java.util.List<String> entries, String tag) throws Exception {
		persistPlainList(target, entries, tag, null);
	}

	/**
	 * Replaces the whole file: a few // comment lines, then the pretty-printed JSON with
	 * last_update set to now. The readers parse it in lenient mode to get past those comment
	 * lines.
	 */
	private void persistPlainList(Path target, java.util.List<String> entries, String tag, String etag) throws Exception {
		if (Files.notExists(CACHE_DIR)) Files.createDirectories(CACHE_DIR);
		String now = DATE_FORMAT.format(Instant.now());
		RangeMeta meta = new RangeMeta();
		meta.etag = etag;
		meta.last_update = now;
		RangeFile rf = new RangeFile();
		rf.meta = meta;
		rf.ranges = entries;
		try(BufferedWriter bw = Files.newBufferedWriter(target)) {
			bw.write("// FoxGate - " + tag + "\n// Join: https://community.example\n// Total entries: " + entries.size() + "\n// Last update: " + now + "\n\n");
			GSON_WRITE.toJson(rf, bw);
		}
	}

	/**
	 * Rewrites the cache file with last_update set to now. The // header lines are not written
	 * back. Any failure is ignored, so the old timestamp stays and the next check sees the file as
	 * stale again.
	 */
	private void updateLastUpdateInFile(Path cachePath) {
		try {
			if (Files.notExists(cachePath)) return;
			String content = Files.readString(cachePath);
			RangeFile rf = GSON.fromJson(content, RangeFile.class);
			if (rf == null) return;
			if (rf.meta == null) rf.meta = new RangeMeta();
			rf.meta.last_update = DATE_FORMAT.format(Instant.now());
			try(BufferedWriter bw = Files.newBufferedWriter(cachePath)) {
				GSON_WRITE.toJson(rf, bw);
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Answers the question selected by isBypass. For a bypass question, true means the address
	 * lies in a bypass interval. For a blocker question, true means the address passes: on a
	 * whitelist it is in the blocker trees, otherwise it is not. When the module is disabled or
	 * the address does not parse, the result is the negation of isBypass.
	 */
	public boolean isList(String ipRaw, String user, boolean isBypass) {
		if (!ENABLED) return !isBypass;
		BigInteger target;
		boolean isV6;
		try {
			byte[] ipBytes = InetAddresses.forString(ipRaw).getAddress();
			target = new BigInteger(1, ipBytes);
			isV6 = (ipBytes.length == 16);
		} catch (Exception e) {
			return !isBypass;
		}

		if (isBypass) {
			if (BYPASS_LIST_BN.contains(user) || BYPASS_LIST_BI.contains(ipRaw)) return false;
			if (!isV6) {
				// The value comes from four bytes, and the mask keeps it as an unsigned 32-bit
				// number matching the tree keys.
				long ip = target.longValue() & 0xFFFFFFFFL;
				var entry = live(IPV4_BYPASS_TREE).floorEntry(ip);
				return entry != null && ip <= entry.getValue();
			} else {
				var entry = live(IPV6_BYPASS_TREE).floorEntry(target);
				return entry != null && target.compareTo(entry.getValue()) <= 0;
			}
		}

		// Listed users and IPs pass the blocker question before any tree is consulted, whatever
		// the blocker type.
		if (BLOCKER_LIST_WN.contains(user) || BLOCKER_LIST_WI.contains(ipRaw)) return true;

		boolean isMatch = matchTree(target, isV6, live(IPV4_BLOCKER_TREE), live(IPV6_BLOCKER_TREE));
		return BLOCKER_TYPE.equalsIgnoreCase("whitelist") ? isMatch : !isMatch;
	}

	/**
	 * Returns true only when the module and Tor checks are enabled and the address lies in a Tor
	 * interval. Users and IPs in the blocker exact lists are exempt.
	 */
	public boolean isTor(String ipRaw, String user) {
		if (BLOCKER_LIST_WN.contains(user) || BLOCKER_LIST_WI.contains(ipRaw)) return false;
		return ENABLED && TORS_ENABLED && matchIP(ipRaw, live(IPV4_TORS_TREE), live(IPV6_TORS_TREE));
	}
	/**
	 * Same rule as isTor, applied to the proxy trees and the proxy setting.
	 */
	public boolean isProxy(String ipRaw, String user) {
		if (BLOCKER_LIST_WN.contains(user) || BLOCKER_LIST_WI.contains(ipRaw)) return false;
		return ENABLED && PROXIES_ENABLED && matchIP(ipRaw, live(IPV4_PROXIES_TREE), live(IPV6_PROXIES_TREE));
	}
	public boolean isResidentialProxy(String ipRaw, String user) { return false; }

	@SuppressWarnings("unchecked")
	private static <T> T live(T tree) { return (T) FROZEN.getOrDefault(tree, tree); }

	/**
	 * An address that does not parse counts as no match.
	 */
	private boolean matchIP(String ipRaw, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		try {
			byte[] ipBytes = InetAddresses.forString(ipRaw).getAddress();
			BigInteger target = new BigInteger(1, ipBytes);
			boolean isV6 = (ipBytes.length == 16);
			return matchTree(target, isV6, ipv4Tree, ipv6Tree);
		} catch (Throwable e) {
			return false;
		}
	}

	private boolean matchTree(BigInteger target, boolean isV6, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		if (!isV6) {
			long ip = target.longValue() & 0xFFFFFFFFL;
			var entry = ipv4Tree.floorEntry(ip);
			return entry != null && ip <= entry.getValue();
		} else {
			var entry = ipv6Tree.floorEntry(target);
			return entry != null && target.compareTo(entry.getValue()) <= 0;
		}
	}

	/**
	 * Expands pattern entries before storing them. Alternation is handled first, then bracket
	 * ranges on entries without ':', then '*' wildcards. Each expanded piece comes back through
	 * this method, so forms can combine.
	 */
	private void addRange(String entry, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		if (entry == null || entry.isEmpty()) return;

		// "(a|b)" alternatives and "[x-y]" numeric ranges expand into separate entries
		if (entry.contains("(") && entry.contains(")") && entry.contains("|")) {
			expandOrRange(entry, ipv4Tree, ipv6Tree);
			return;
		}

		if (entry.contains("[") && entry.contains("]") && !entry.contains(":")) {
			if (entry.contains("*")) {
				int start = entry.indexOf('['); int end = entry.indexOf(']');
				String prefix = entry.substring(0, start);
				String suffix = entry.substring(end + 1);
				String content = entry.substring(start + 1, end);
				String[] parts = content.split("-");
				try {
					int first = Integer.parseInt(parts[0]);
					int last = Integer.parseInt(parts[1]);
					for (int i = first; i <= last; i++)
						addRange(prefix + i + suffix, ipv4Tree, ipv6Tree);
				} catch (Exception e) {
					logger.warning(() -> "[IPR] Failed to add range to tree: " + entry);
				}
			} else {
				expandRange(entry, ipv4Tree, ipv6Tree);
			}
			return;
		}

		String finalEntry = entry.contains("*") ? wildcardToCIDR(entry) : entry;
		if (!finalEntry.contains(":") && finalEntry.chars().filter(c -> c == '.').count() == 2)
			finalEntry += ".0/24";

		addToTree(finalEntry, ipv4Tree, ipv6Tree);
	}

	/**
	 * Inserts one address or CIDR, merging it with any overlapping or adjacent interval as
	 * mergeTreeIntoBlocker does. Entries with ':' are parsed by IPRangeEntry; others are parsed
	 * here. A parse failure is logged and the entry skipped.
	 */
	private void addToTree(String entry, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		try {
			if (entry.contains(":")) {
				IPRangeEntry ipr = new IPRangeEntry(entry);
				BigInteger start = ipr.getStart();
				BigInteger end = ipr.getEnd();
				Map.Entry<BigInteger, BigInteger> fEntry = ipv6Tree.floorEntry(start);
				if (fEntry != null && fEntry.getValue().add(BigInteger.ONE).compareTo(start) >= 0) {
					start = start.min(fEntry.getKey());
					end = end.max(fEntry.getValue());
					ipv6Tree.remove(fEntry.getKey());
				}
				Map.Entry<BigInteger, BigInteger> nEntry;
				while ((nEntry = ipv6Tree.ceilingEntry(start)) != null && nEntry.getKey().compareTo(end.add(BigInteger.ONE)) <= 0) {
					end = end.max(nEntry.getValue());
					ipv6Tree.remove(nEntry.getKey());
				}
				ipv6Tree.put(start, end);
			} else {
				String ip; int prefix;
				if (entry.contains("/")) {
					String[] parts = entry.split("/", 2);
					ip = parts[0]; prefix = Integer.parseInt(parts[1]);
				} else {
					ip = entry; prefix = 32;
				}
				// An IPv4 prefix outside 0 to 32 is dropped without a log line.
				if (prefix < 0 || prefix > 32) return;

				long start = ipv4ToLong(ip);
				long mask = (prefix == 0) ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
				start = start & mask;
				long end = start | (~mask & 0xFFFFFFFFL);

				Map.Entry<Long, Long> fEntry = ipv4Tree.floorEntry(start);
				if (fEntry != null && fEntry.getValue() >= start - 1) {
					start = Math.min(start, fEntry.getKey());
					end = Math.max(end, fEntry.getValue());
					ipv4Tree.remove(fEntry.getKey());
				}
				Map.Entry<Long, Long> nEntry;
				while ((nEntry = ipv4Tree.ceilingEntry(start)) != null && nEntry.getKey() <= end + 1) {
					end = Math.max(end, nEntry.getValue());
					ipv4Tree.remove(nEntry.getKey());
				}
				ipv4Tree.put(start, end);
			}
		} catch (Throwable e) {
			logger.warning(() -> "[IPR] Failed to add range to tree: " + entry);
		}
	}

	/**
	 * Expands only the first parenthesised group. Each result goes back through addRange, so later
	 * groups expand in turn. Example: "1.(2|3).(4|5).0/24" yields four /24 ranges. Empty
	 * alternatives are skipped.
	 */
	private void expandOrRange(String entry, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		try {
			int start = entry.indexOf('('); int end = entry.indexOf(')');
			String prefix = entry.substring(0, start);
			String suffix = entry.substring(end + 1);
			String content = entry.substring(start + 1, end);
			String[] parts = content.split("\\|");
			for (String part : parts)
				if (!part.isEmpty())
					addRange(prefix + part + suffix, ipv4Tree, ipv6Tree);
		} catch (Throwable e) {
			logger.warning(() -> "[IPR] Failed to expand OR range: " + entry);
		}
	}

	/**
	 * Substitutes every integer from the first bracket's lower bound to its upper bound,
	 * inclusive. Example: "10.0.[1-3].0/24" adds three /24 ranges. A reversed range adds nothing,
	 * and a malformed one is logged.
	 */
	private void expandRange(String entry, ConcurrentSkipListMap<Long, Long> ipv4Tree, ConcurrentSkipListMap<BigInteger, BigInteger> ipv6Tree) {
		try {
			int start = entry.indexOf('['); int end = entry.indexOf(']');
			String prefix = entry.substring(0, start);
			String suffix = entry.substring(end + 1);
			String range = entry.substring(start + 1, end);
			String[] parts = range.split("-");
			int first = Integer.parseInt(parts[0]);
			int last = Integer.parseInt(parts[1]);
			for (int i = first; i <= last; i++)
				addRange(prefix + i + suffix, ipv4Tree, ipv6Tree);
		} catch (Exception e) {
			logger.warning(() -> "[IPR] Failed to expand range: " + entry);
		}
	}

	private String wildcardToCIDR(String ip) {
		String[] parts = ip.split("\\.", -1);
		int wildcards = 0; StringBuilder base = new StringBuilder();
		for (String p : parts) { if (p.equals("*")) wildcards++; else { if (base.length() > 0) base.append("."); base.append(p); } }
		StringBuilder full = new StringBuilder(base);
		for (int i = 0; i < wildcards; i++) full.append(".0");
		return full + "/" + (32 - wildcards * 8);
	}

	public static List<String> compressIPv4(List<String> ips) {

		if (ips == null || ips.isEmpty()) return List.of();

		List<Long> sorted = ips.stream().map(IPRange::ipv4ToLong).sorted().toList();

		List<String> cidrs = new ArrayList<>();

		long start = sorted.get(0);
		long prev = start;

		for (int i = 1; i < sorted.size(); i++) {
			long current = sorted.get(i);
			if (current != prev + 1) {
				cidrs.addAll(rangeToCIDR(start, prev));
				start = current;
			}
			prev = current;
		}

		cidrs.addAll(rangeToCIDR(start, prev));
		return cidrs;
	}

	public static long ipv4ToLong(String ip) {
		String[] parts = ip.split("\\.");
		long result = 0;
		for (String p : parts) result = (result << 8) | (Long.parseLong(p) & 0xFF);
		return result & 0xFFFFFFFFL;
	}

	/**
	 * Inverse of ipv4ToLong for values from 0 to 0xFFFFFFFF; only the low 32 bits are printed.
	 */
	public static String longToIPv4(long value) {
		return ((value >> 24) & 0xFF) + "." +
				((value >> 16) & 0xFF) + "." +
				((value >> 8) & 0xFF) + "." +
				(value & 0xFF);
	}
	/**
	 * Covers the inclusive range with CIDR blocks, taking at each step the largest block that is
	 * aligned at start and does not pass end.
	 */
	public static List<String> rangeToCIDR(long start, long end) {

		List<String> result = new ArrayList<>();

		while (start <= end) {

			// largest block aligned at start; address 0 is aligned to every block size
			long maxSize = start == 0 ? 1L << 32 : start & -start;

			long maxDiff = end - start + 1;

			while (maxSize > maxDiff) {
				maxSize >>= 1;
			}

			// A block of 2^k addresses has prefix 32-k. Example: 256 gives /24.
			int prefix = 32 - Long.numberOfTrailingZeros(maxSize);

			result.add(longToIPv4(start) + "/" + prefix);

			start += maxSize;
		}

		return result;
	}

	/**
	 * Deletes only the cache files; the trees keep their contents. On the next check a missing
	 * file triggers a download, and for proxies this happens only when their refresh time is
	 * positive.
	 */
	public static void clear() {
		try { Files.deleteIfExists(CACHE_RANGES);  } catch (Throwable ignored) {}
		try { Files.deleteIfExists(CACHE_TORS);    } catch (Throwable ignored) {}
		try { Files.deleteIfExists(CACHE_PROXIES); } catch (Throwable ignored) {}
	}

	/**
	 * Empties every set and tree and stops the scheduler, waiting up to ten seconds before forcing
	 * it. Setting the scheduler to null lets loadCache create a new one when the module is enabled
	 * again.
	 */
	public static void shutdown() {
		// The warning appears only when the shutdown flag is set and another thread is in the
		// middle of a check; that check may refill the trees cleared below.
		if (SHUTDOWN && CHECK.isLocked() && !CHECK.isHeldByCurrentThread()) {
			logger.warning("[IPR] Shutdown requested while IPRanges check is running.");
		}
		try { BYPASS_LIST_BN.clear();       } catch (Throwable ignored) {}
		try { BYPASS_LIST_BI.clear();       } catch (Throwable ignored) {}
		try { BLOCKER_LIST_WN.clear();      } catch (Throwable ignored) {}
		try { BLOCKER_LIST_WI.clear();      } catch (Throwable ignored) {}
		try { IPV4_BYPASS_TREE.clear();     } catch (Throwable ignored) {}
		try { IPV6_BYPASS_TREE.clear();     } catch (Throwable ignored) {}
		try { IPV4_BLOCKER_TREE.clear();    } catch (Throwable ignored) {}
		try { IPV6_BLOCKER_TREE.clear();    } catch (Throwable ignored) {}
		try { IPV4_RANGES_TREE.clear();     } catch (Throwable ignored) {}
		try { IPV6_RANGES_TREE.clear();     } catch (Throwable ignored) {}
		try { IPV4_TORS_TREE.clear();       } catch (Throwable ignored) {}
		try { IPV6_TORS_TREE.clear();       } catch (Throwable ignored) {}
		try { IPV4_PROXIES_TREE.clear();    } catch (Throwable ignored) {}
		try { IPV6_PROXIES_TREE.clear();    } catch (Throwable ignored) {}

		if (INSTANCE != null && INSTANCE.scheduler != null) {
			INSTANCE.scheduler.shutdown();
			try {
				if (!INSTANCE.scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
					INSTANCE.scheduler.shutdownNow();
				}
			} catch (Throwable e) {
				INSTANCE.scheduler.shutdownNow();
			}
			INSTANCE.scheduler = null;
		}
	}

}
