/*
 * Keeps each username's last known IP and connection time in a bounded Caffeine cache, with a
 * reverse index from IP to usernames for alt lookups. The constructor loads saved entries in the
 * background from a JSON file or a database table, chosen by configuration, and schedules a flush
 * every ten seconds. cacheIP records a connection and marks the name dirty. flushDirty then
 * persists those names through saveCache, upserting only them into the database or rewriting the
 * whole file. cacheIP and the removal listener together keep ipIndex in step with the cache.
 */
package valvolix.foxgate.utils;

import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Cache;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.Caffeine;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.RemovalCause;
import valvolix.foxgate.libs.com.github.benmanes.caffeine.cache.RemovalListener;
import valvolix.foxgate.libs.com.google.gson.Gson;
import valvolix.foxgate.libs.com.google.gson.reflect.TypeToken;

public class CacheManager extends SharedFunctions {

	/**
	 * Last IP seen for a user and the epoch-millisecond time it was recorded.
	 */
	public record UserConnectionData(String ip, long lastConnection) {
	}

	private FoxGateAPI api = FoxGateAPI.INSTANCE;

	private final Gson gson = new Gson();
	private Path path = null;
	private Path cacheFile = null;
	/**
	 * Set by load from configuration, and stays false until the background load has read it;
	 * saveCache, flushDirty and purge pick database or file storage by it.
	 */
	private boolean useDB = false;

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Usernames changed by cacheIP since the last flush; it is concurrent because callers and the
	 * flush thread use it at the same time.
	 */
	private final Set<String> dirty = ConcurrentHashMap.newKeySet();
	/**
	 * Reverse index from IP to the usernames whose cached entry holds that IP. cacheIP and the
	 * loaded entries add to it, and cacheIP and onRemoval take names out.
	 */
	private final Map<String, Set<String>> ipIndex = new ConcurrentHashMap<>();

	private final RemovalListener<String, UserConnectionData> onEvict = (username, data, cause) -> {
		onRemoval(username, data, cause);
	};

	/**
	 * Holds at most 15,000 users and drops any not read or written for seven days; each such
	 * removal reaches onRemoval, which updates ipIndex.
	 */
	private final Cache<String, UserConnectionData> cache = Caffeine.newBuilder()
		.maximumSize(15_000)
		.expireAfterAccess(7 , TimeUnit.DAYS)
		.removalListener(onEvict)
		.build();

	protected CacheManager() {
		// The load runs off the constructor's thread, so lookups made right after construction may
		// find nothing until it completes.
		loadAsync().thenAccept(loaded -> {
			// An entry cached by a connection while the load ran is newer than the loaded one
			for (var entry : loaded.entrySet()) {
				if (cache.asMap().putIfAbsent(entry.getKey(), entry.getValue()) != null) continue;
				ipIndex.computeIfAbsent(entry.getValue().ip(), k -> ConcurrentHashMap.newKeySet())
					.add(entry.getKey());
			}
		});
		// The first flush runs ten seconds after construction, then each one ten seconds after the
		// previous one finishes.
		scheduler.scheduleWithFixedDelay(this::flushDirty, 10, 10, TimeUnit.SECONDS);
		SharedFunctions.cache = this;
	}

	private CompletableFuture<Map<String, UserConnectionData>> loadAsync() {
		return CompletableFuture.supplyAsync(this::load);
	}

	/**
	 * Reads the saved entries and sets useDB, path and cacheFile as a side effect. It never
	 * throws; on failure it returns an empty or partial map.
	 */
	protected Map<String, UserConnectionData> load() {
		String cached = null;
		try {
			useDB = file.getDB().getConfiguration().getCache();

			if (!useDB) {
				Path path = file.path.resolve("cache");
				if (Files.notExists(path)) {
					// A failed create is ignored here; createFile below then fails, and the outer
					// catch returns an empty map.
					try { Files.createDirectory(path); } catch (Exception ignored) {}
				}
				this.path = path;
				cacheFile = this.path.resolve(".cache");
				if (Files.notExists(cacheFile)) {
					Files.createFile(cacheFile);
					saveCache(new HashMap<>());
					return new HashMap<>();
				}
				cached = Files.readString(cacheFile, StandardCharsets.UTF_8).trim();
				// A file that is empty or holds only whitespace counts as no entries.
				if (cached.isEmpty()) return new HashMap<>();
				try {
					Type tokens = new TypeToken<Map<String, UserConnectionData>>() {}.getType();
					Map<String, UserConnectionData> loaded = gson.fromJson(cached, tokens);
					return loaded != null ? loaded : new HashMap<>();
				} catch (Throwable e) {
					logger.info("[CACHE] Migrating cache from old format to new format...");
					try {
						// The old format mapped each username straight to its IP
						Type tokens = new TypeToken<Map<String, String>>() {}.getType();
						Map<String, String> oldCache = gson.fromJson(cached, tokens);

						if (oldCache != null) {
							Map<String, UserConnectionData> newCache = new HashMap<>();
							// Old entries carry no time, so each one is stamped with the migration
							// time, and all users migrated together share one lastConnection.
							long current = System.currentTimeMillis();
							for (var entry : oldCache.entrySet()) {
								newCache.put(entry.getKey(), new UserConnectionData(entry.getValue(), current));
							}
							saveCache(newCache);
							logger.info(() -> "[CACHE] Successfully migrated " + newCache.size() + " cache entries.");
							return newCache;
						}
					} catch (Exception ex) {
						logger.warning(() -> "[CACHE] Failed to migrate cache: " + ex.getMessage());
						// Replaces the unreadable file with an empty one so the next start does
						// not try the migration again.
						Files.delete(cacheFile);
						Files.createFile(cacheFile);
						saveCache(new HashMap<>());
					}
					return new HashMap<>();
				}
			}

			// The table name comes from the configured table, e.g. a configured PlayerData gives
			// playerdata_cache.
			api.getDatabase().cacheTable = file.getDB().getConfiguration().getTable().toLowerCase() + "_cache";
			Map<String, UserConnectionData> rows = new HashMap<>();

			try (Connection connection = api.getDatabase().connection()) {
				api.getDatabase().createCacheTable();
				String sql = "SELECT username, ip, last_connection FROM " + api.getDatabase().cacheTable;

				try (PreparedStatement ps = connection.prepareStatement(sql);
					 ResultSet result = ps.executeQuery()) {

					while (result.next()) {
						String username = result.getString("username");
						String ip = result.getString("ip");
						long lastConnection = result.getLong("last_connection");
						// Rows with a null name or IP are skipped; a zero time is treated as
						// missing and replaced by the current time.
						if (username == null || ip == null) continue;
						if (lastConnection == 0) lastConnection = System.currentTimeMillis();
						rows.put(username, new UserConnectionData(ip, lastConnection));
					}
				}
				return Map.copyOf(rows);
			} catch (Throwable e) {
				logger.warning(() -> "Failed to get cache to database: " + e.getMessage());
				// If the query fails partway, the rows read before the failure are still returned.
				return rows;
			}
		} catch (Throwable e) {
			logger.warning(() -> "[FILES] Failed to get cache content: " + e.getMessage());
			return new HashMap<>();
		}
	}

	/**
	 * Writes c asynchronously on FoxGateAPI.THREAD. Database mode upserts each entry, while file
	 * mode replaces the whole file with c, so file-mode callers must pass every entry.
	 */
	protected CompletableFuture<Void> saveCache(Map<String, UserConnectionData> c) {
		return CompletableFuture.runAsync(() -> {
			if (useDB) {
				String sql = null;
				// Each case builds that dialect's upsert keyed on username, with parameters in the
				// order username, ip, last_connection; an unrecognised model skips the save.
				switch (DatabaseManager.model) {
					case "mysql", "mariadb" -> sql = "INSERT INTO " + api.getDatabase().cacheTable +
						" (username, ip, last_connection) VALUES (?, ?, ?) " +
						"ON DUPLICATE KEY UPDATE ip = VALUES(ip), last_connection = VALUES(last_connection)";
					case "postgresql" -> sql = "INSERT INTO " + api.getDatabase().cacheTable +
						" (username, ip, last_connection) VALUES (?, ?, ?) " +
						"ON CONFLICT (username) DO UPDATE SET ip = EXCLUDED.ip, last_connection = EXCLUDED.last_connection";
					case "jaybird" -> sql = "MERGE INTO " + api.getDatabase().cacheTable +
						" t USING (SELECT ? AS username, ? AS ip, ? AS last_connection FROM RDB$DATABASE) " +
						"s ON (t.username = s.username) " +
						"WHEN MATCHED THEN UPDATE SET t.ip = s.ip, t.last_connection = s.last_connection " +
						"WHEN NOT MATCHED THEN INSERT (username, ip, last_connection) " +
						"VALUES (s.username, s.ip, s.last_connection)";
					case "sqlite" -> sql = "INSERT INTO " + api.getDatabase().cacheTable +
						" (username, ip, last_connection) VALUES (?, ?, ?) " +
						"ON CONFLICT(username) DO UPDATE SET ip = excluded.ip, last_connection = excluded.last_connection";
					case "h2" -> sql = "MERGE INTO " + api.getDatabase().cacheTable +
						" (username, ip, last_connection) KEY(username) VALUES (?, ?, ?)";
					case "custom" -> sql = "MERGE INTO " + api.getDatabase().cacheTable +
						" AS t USING (VALUES (CAST(? AS VARCHAR(50)), CAST(? AS VARCHAR(45)), CAST(? AS BIGINT))) " +
						"AS s(username, ip, last_connection) ON t.username = s.username " +
						"WHEN MATCHED THEN UPDATE SET t.ip = s.ip, t.last_connection = s.last_connection " +
						"WHEN NOT MATCHED THEN INSERT (username, ip, last_connection) " +
						"VALUES (s.username, s.ip, s.last_connection)";
					default -> {
						return;
					}
				}

				try (Connection connection = api.getDatabase().connection();
					 PreparedStatement ps = connection.prepareStatement(sql)) {
					// Autocommit is off so all the batches are committed together by the single
					// commit below.
					connection.setAutoCommit(false);
					int i = 0;
					for (var entry : c.entrySet()) {
						ps.setString(1, entry.getKey());
						ps.setString(2, entry.getValue().ip());
						ps.setLong(3, entry.getValue().lastConnection());
						ps.addBatch();
						// Sends the batch every 500 rows to bound its size, e.g. 1,200 entries go
						// out as 500, 500, then 200 from the final executeBatch.
						if (++i % 500 == 0) ps.executeBatch();
					}
					ps.executeBatch();
					connection.commit();
				} catch (Throwable e) {
					logger.warning(() -> "Failed to save cache to database: " + e.getMessage());
				}
				return;
			}

			// Without CREATE this needs the file to exist, which load ensures; the old contents
			// are truncated before the JSON is written.
			try (Writer writer = Files.newBufferedWriter(cacheFile, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)) {
				gson.toJson(c, writer);
			} catch (Throwable e) {
				logger.warning("[FILES] Failed to save cache content.");
			}
		}, FoxGateAPI.THREAD);
	}

	/**
	 * Stamps the connection with the current time. The username is moved out of its previous IP's
	 * set here because onRemoval ignores REPLACED removals.
	 */
	protected void cacheIP(String username, String ip) {
		UserConnectionData data = new UserConnectionData(ip, System.currentTimeMillis());
		UserConnectionData old = cache.asMap().put(username, data);

		if (old != null) {
			Set<String> oldSet = ipIndex.get(old.ip());
			if (oldSet != null) oldSet.remove(username);
		}
		ipIndex.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(username);
		dirty.add(username);
	}

	/**
	 * Copies and clears the dirty set before reading the cache, so names marked during the flush
	 * stay dirty for the next run; names no longer cached are skipped.
	 */
	private void flushDirty() {
		if (dirty.isEmpty()) return;
		Set<String> snapshot = new HashSet<>(dirty);
		dirty.removeAll(snapshot);
		HashMap<String, UserConnectionData> toSave = new HashMap<>();
		for (String username : snapshot) {
			UserConnectionData data = cache.asMap().get(username);
			if (data != null) {
				toSave.put(username, data);
			}
		}
		if (!toSave.isEmpty()) {
			// The cache file is rewritten as a whole, so it needs every entry
			saveCache(useDB ? toSave : new HashMap<>(cache.asMap()));
		}
	}

	public String getIP(String user) {
		UserConnectionData cached = cache.asMap().get(user);
		return cached != null ? cached.ip() : null;
	}

	public long getLastConnection(String user) {
		UserConnectionData cached = cache.asMap().get(user);
		return cached != null ? cached.lastConnection() : 0L;
	}

	/**
	 * The containsKey filter drops names the index still holds after the cache removed them, since
	 * removal notices arrive after the removal itself.
	 */
	public Map<String, Long> getAltsFromIP(String ip) {
		Set<String> users = ipIndex.get(ip);
		if (users == null) {
			return Map.of();
		}
		return users.stream()
			.filter(u -> cache.asMap().containsKey(u))
			.collect(Collectors.toMap(u -> u, u -> getLastConnection(u)));
	}

	/**
	 * Clears persistent storage first; if that throws, the future completes exceptionally and the
	 * cache and index stay as they were.
	 */
	protected CompletableFuture<Void> purge() {
		return CompletableFuture.runAsync(() -> {
			if (useDB) {
				try (Connection connection = api.getDatabase().connection();
					 Statement statement = connection.createStatement()) {
					statement.executeUpdate("DELETE FROM " + api.getDatabase().cacheTable);
				} catch (Throwable e) {
					throw new CompletionException(e);
				}
			} else {
				try {
					if (Files.exists(cacheFile)) Files.delete(cacheFile);
					Files.createFile(cacheFile);
					try (Writer writer = Files.newBufferedWriter(cacheFile, StandardCharsets.UTF_8)) {
						writer.write("{}");
					}
				} catch (Exception e) {
					throw new CompletionException(e);
				}
			}
			cache.cleanUp();
			cache.invalidateAll();
			dirty.clear();
			ipIndex.clear();
			FoxPlayer.blocks.cleanUp();
			FoxPlayer.blocks.invalidateAll();
		}, FoxGateAPI.THREAD);
	}

	/**
	 * Picks the user on this IP with the latest lastConnection. A user no longer cached scores 0,
	 * e.g. alice at 5000 and an uncached bob gives alice.
	 */
	public String getName(String ip) {
		Set<String> users = ipIndex.get(ip);
		if (users == null || users.isEmpty()) return null;
		return users.stream()
			.max(Comparator.comparingLong(u -> getLastConnection(u)))
			.orElse(null);
	}

	/**
	 * Lists cached keys, leaving out any that InetAddresses.isInetAddress accepts.
	 */
	public List<String> getName() {
		return cache.asMap().keySet().stream()
			.filter(k -> !InetAddresses.isInetAddress(k))
			.toList();
	}

	/**
	 * Queues the dirty entries, then writes every cached entry and waits for it before stopping
	 * the scheduler for up to 30 seconds; any exception forces shutdownNow.
	 */
	public void shutdown() {
		try {
			flushDirty();
			saveCache(new HashMap<>(cache.asMap())).join();
			scheduler.shutdown();
			scheduler.awaitTermination(30, TimeUnit.SECONDS);
		} catch (Throwable e) {
			scheduler.shutdownNow();
		}
	}

	/**
	 * An emptied set is removed from ipIndex by returning null from computeIfPresent.
	 */
	private void onRemoval(String username, UserConnectionData data, RemovalCause cause) {
		if (username == null || data == null || cause == RemovalCause.REPLACED) return;
		ipIndex.computeIfPresent(data.ip(), (ip, set) -> {
			set.remove(username);
			return set.isEmpty() ? null : set;
		});
	}

}
