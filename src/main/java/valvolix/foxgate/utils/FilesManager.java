/*
 * Reads every plugin YAML file into typed config objects and hands them out through getters.
 * initializeAndWait builds an instance, fills it with reload and publishes it as
 * SharedFunctions.file; reload can later be called again to re-read all files into the same
 * object. Each file goes through load, which writes defaults for a missing file and reads it; some
 * configs then run their migration steps. get and getComp fill {prefix} in message texts from
 * PREFIX_STR or, while that is null, from the messages file.
 */
package valvolix.foxgate.utils;

import java.nio.file.Path;

import valvolix.foxgate.libs.eu.okaeri.configs.ConfigManager;
import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;
import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.utils.configuration.DatabaseConfig;
import valvolix.foxgate.utils.configuration.FirewallConfig;
import valvolix.foxgate.utils.configuration.FoxGateConfig;
import valvolix.foxgate.utils.configuration.GeoLocationConfig;
import valvolix.foxgate.utils.configuration.IPLimiterConfig;
import valvolix.foxgate.utils.configuration.IPRangeConfig;
import valvolix.foxgate.utils.configuration.ISPFilterConfig;
import valvolix.foxgate.utils.configuration.LangConfig;
import valvolix.foxgate.utils.configuration.WhitelistConfig;
import valvolix.foxgate.utils.firewalls.FirewallModule;
import valvolix.foxgate.utils.migrations.C0001_Rename_knowed_to_known;
import valvolix.foxgate.utils.migrations.C0003_Move_printconsole_to_consolefilter;
import valvolix.foxgate.utils.migrations.C0004_Move_passivemode_to_scanner;
import valvolix.foxgate.utils.migrations.C0005_Update_to_new_structure;
import valvolix.foxgate.utils.migrations.C0006_Rename_suspecious_to_suspicious;
import valvolix.foxgate.utils.migrations.C0007_Ranges_to_new_structure;
import valvolix.foxgate.utils.migrations.C0008_ResidentialProxy_new_structure;
import valvolix.foxgate.utils.migrations.C0009_New_ISPFilter_list_format;

/**
 * Loads and saves the configuration files of the plugin, each bound to its
 * own file in the data folder.
 */
public class FilesManager {

    /* Data folder */
    public Path path = SharedFunctions.path;

    /* Prefix of the messages (filled by CommandBuild) */
    public String PREFIX_STR = null;
    /**
     * Component form of the prefix; reload resets both prefix fields to null, so they must be
     * filled again after each reload.
     */
    public Component PREFIX_COMP = null;

    /**
     * Null until the first reload; the getters below return these fields as they are, so a getter
     * called before reload yields null.
     */
    private FoxGateConfig config;
    private LangConfig lang;
    private DatabaseConfig db;
    private WhitelistConfig wl;
    private ISPFilterConfig isp;
    private IPRangeConfig ipr;
    private IPLimiterConfig ipl;
    private GeoLocationConfig geo;
    private FirewallConfig fw;

    /**
     * Needs SharedFunctions.path set beforehand, because the path field copies it when the object
     * is created.
     */
    public static FilesManager initializeAndWait() {
        FilesManager files = new FilesManager();
        files.reload();

        // Assigned before FirewallModule.loadCache runs, so anything reading SharedFunctions.file
        // during that call sees the configs just loaded.
        SharedFunctions.file = files;
        FirewallModule.loadCache();

        return files;
    }

    /**
     * (Re)loads every configuration file into this same object.
     */
    public void reload() {
        config = load(FoxGateConfig.class, "config.yml");
        // Migrations run on the object after load has filled it from config.yml, in the order they
        // are passed here.
        config.migrate(new C0003_Move_printconsole_to_consolefilter(), new C0004_Move_passivemode_to_scanner(), new C0005_Update_to_new_structure());

        lang = load(LangConfig.class, "messages.yml");
        db = load(DatabaseConfig.class, "database.yml");

        wl = load(WhitelistConfig.class, "whitelist.yml");
        wl.convertLegacyFormat();

        isp = load(ISPFilterConfig.class, "modules/ispfilter.yml");
        isp.migrate(new C0009_New_ISPFilter_list_format());

        ipr = load(IPRangeConfig.class, "modules/iprange.yml");
        ipr.migrate(new C0007_Ranges_to_new_structure(), new C0008_ResidentialProxy_new_structure());

        ipl = load(IPLimiterConfig.class, "modules/iplimiter.yml");

        geo = load(GeoLocationConfig.class, "modules/geolocation.yml");
        geo.migrate(new C0001_Rename_knowed_to_known(), new C0006_Rename_suspecious_to_suspicious());

        fw = load(FirewallConfig.class, "modules/firewall.yml");

        // Cleared so get falls back to the prefix of the freshly loaded messages file until the
        // prefix fields are set again.
        PREFIX_STR = null;
        PREFIX_COMP = null;
    }

    private <T extends OkaeriConfig> T load(Class<T> cls, String name) {
        return ConfigManager.create(cls, it -> {
            it.configure(opt -> {
                opt.configurer(new YamlSnakeYamlConfigurer());
                opt.bindFile(path.resolve(name));
                // Keys present in the file but not declared in the class are kept instead of being
                // dropped.
                opt.removeOrphans(false);
                opt.logger(SharedFunctions.logger);
            });
            // saveDefaults writes the declared defaults when the file does not exist yet;
            // load(true) then reads the file and writes it back, so keys missing from an older
            // file are added with their defaults.
            it.saveDefaults();
            it.load(true);
        });
    }

    /**
     * Returns the text with {prefix} filled.
     */
    public String get(String text, Object user) {
        // PREFIX_STR wins over the messages file; with it null and a messages prefix of '&6FG',
        // the text '{prefix} Done' becomes '&6FG Done'. Every occurrence is replaced, and the user
        // argument is not read.
        return text.replace("{prefix}", PREFIX_STR != null ? PREFIX_STR : lang.message.prefix);
    }

    /**
     * Returns the text with {prefix} filled, as a component.
     */
    public Component getComp(String text) {
        // Fills the prefix through get first, then hands the resulting string to
        // ColorAPI.component.
        return ColorAPI.component(get(text, null));
    }

    public FoxGateConfig getConfig() { return config; }
    public LangConfig getLang() { return lang; }
    public DatabaseConfig getDB() { return db; }
    public WhitelistConfig getWL() { return wl; }
    public ISPFilterConfig getISP() { return isp; }
    public IPRangeConfig getIPR() { return ipr; }
    public IPLimiterConfig getIPL() { return ipl; }
    public GeoLocationConfig getGeo() { return geo; }
    public FirewallConfig getFW() { return fw; }
}
