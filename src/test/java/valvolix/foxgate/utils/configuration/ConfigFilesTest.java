/*
 * Loads real FoxGate config classes through the bundled okaeri ConfigManager with a YAML
 * configurer and checks what reaches disk: the commented defaults, user edits and unknown keys
 * surviving a save, whitelist entries that load into a list that accepts additions, and a
 * migration that moves passive_mode under scanner.
 */
package valvolix.foxgate.utils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvolix.foxgate.libs.eu.okaeri.configs.ConfigManager;
import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;
import valvolix.foxgate.utils.migrations.C0004_Move_passivemode_to_scanner;

class ConfigFilesTest {

	@TempDir
	Path dir;

	/**
	 * Creates a config bound to one file and loads it, so each call reflects what is on disk now;
	 * removeOrphans(false) keeps keys the class does not declare, such as kept_by_user below, and
	 * saveDefaults writes the defaults before the load.
	 */
	private static <T extends OkaeriConfig> T open(Class<T> type, Path file) {
		return ConfigManager.create(type, it -> {
			it.configure(opt -> {
				opt.configurer(new YamlSnakeYamlConfigurer());
				opt.bindFile(file);
				opt.removeOrphans(false);
				opt.logger(Logger.getLogger("FoxGate"));
			});
			it.saveDefaults();
			it.load(true);
		});
	}

	@Test
	void fileIsWrittenWithCommentsAndUserEditsSurviveReload() throws Exception {
		Path file = dir.resolve("iplimiter.yml");
		open(IPLimiterConfig.class, file);
		String written = Files.readString(file);
		assertTrue(written.startsWith("#   _____  ___  __ _"), written);
		assertTrue(written.contains("\n\n# 📁 Enable this feature?\nenable: true\n"), written);
		assertTrue(written.contains("#\n# ⭐ Recommended: 3\nmaximum: 3\n"), written);
		assertTrue(written.contains("whitelist_ip:\n- 127.0.0.1\n"), written);

		// Changes maximum, deletes the ignore_bogon line and appends an unknown key, so the next
		// open shows that the edit is read, the missing default is written back and the unknown
		// key is kept.
		Files.writeString(file, written.replace("maximum: 3", "maximum: 7").replace("ignore_bogon: false\n", "") + "kept_by_user: 5\n");
		IPLimiterConfig config = open(IPLimiterConfig.class, file);
		assertEquals(7, config.getMaximum());
		// The list returned by getWI must accept additions, and save must write them after the
		// default entry.
		config.getWI().add("10.0.0.1");
		config.save();

		String reloaded = Files.readString(file);
		assertTrue(reloaded.contains("maximum: 7\n") && reloaded.contains("ignore_bogon: false\n") && reloaded.contains("kept_by_user: 5"), reloaded);
		assertEquals(List.of("127.0.0.1", "10.0.0.1"), open(IPLimiterConfig.class, file).getWI());
	}

	@Test
	void whitelistEntriesLoadIntoAMutableList() throws Exception {
		Path file = dir.resolve("whitelist.yml");
		// A timestamp above the int range checks that the full long value survives a round trip.
		Files.writeString(file, "names:\n- subject: Steve\n  reason: Friend\n  timestamp: 9999999999999\nips: []\n");
		WhitelistConfig config = open(WhitelistConfig.class, file);
		config.getIps().add(new WhitelistConfig.WhitelistEntry("127.0.0.1", "LocalHost", 1L));
		config.save();

		WhitelistConfig reloaded = open(WhitelistConfig.class, file);
		assertEquals("Steve", reloaded.getNames().get(0).getIpOrName());
		assertEquals(9999999999999L, reloaded.getNames().get(0).getTimestamp());
		assertEquals("LocalHost", reloaded.getIps().get(0).getReason());
	}

	@Test
	void migrationRewritesAnOldFile() throws Exception {
		Path file = dir.resolve("config.yml");
		Files.writeString(file, "configuration:\n  passive_mode: true\n  old_key: 1\n");
		FoxGateConfig config = open(FoxGateConfig.class, file);
		// The moved key must show both in memory and in a fresh load from disk, while old_key,
		// which the class does not declare, stays in place.
		config.migrate(new C0004_Move_passivemode_to_scanner());

		assertTrue(config.getConfiguration().getScanner().getPassiveMode());
		assertTrue(open(FoxGateConfig.class, file).getConfiguration().getScanner().getPassiveMode());
		String written = Files.readString(file);
		assertTrue(written.contains("\n    passive_mode: true\n") && !written.contains("\n  passive_mode:"), written);
		assertTrue(written.contains("\n  old_key: 1\n"), written);
	}
}
