/*
 * Runs the plugin's admin command: it caches the language texts as ready-made message components,
 * then routes each call by its first argument to a branch that checks a permission and carries out
 * that action. Every call is handed to the FoxGateAPI.THREAD executor. Branches share the static
 * LANG_* fields, which loadCache fills and the reload branch refills. They also share two atomic
 * flags, which keep reloads from overlapping and keep downloads from overlapping. Many branches
 * read caches and settings inherited from FoxPlayer, such as blocks, player_inanalyzing and
 * SERVICES_CONFIG. Helpers at the end parse and format times for whitelist expiry and for the alts
 * listing. When no branch takes the call, or the sender lacks the permission for the branch it
 * named, the help listing is sent.
 */
package valvolix.foxgate.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.event.ClickEvent;
import valvolix.foxgate.libs.net.kyori.adventure.text.event.HoverEvent;
import valvolix.foxgate.proxy.bukkit.Loader;
import valvolix.foxgate.utils.configuration.GeoLocationConfig;
import valvolix.foxgate.utils.configuration.IPLimiterConfig;
import valvolix.foxgate.utils.configuration.ISPFilterConfig;
import valvolix.foxgate.utils.configuration.ServiceEntryConfig;
import valvolix.foxgate.utils.firewalls.FirewallModule;

/**
 * Inherits from FoxPlayer the shared caches and settings used below without qualification: blocks,
 * player_inanalyzing, de_hash, ude_hash, SERVICES_CONFIG, the bogon and block-cache switches,
 * maxFlags, verify, loadService and a boolean loadCache overload. Changing these in FoxPlayer
 * changes every branch here.
 */
@SuppressWarnings("deprecation")
public class CommandBuild extends FoxPlayer {

    /**
     * Every reply and every database, whitelist, cache and ISP lookup goes through this singleton.
     * Each instance keeps its own reference, but they all point at the same object.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private static final String version = SharedFunctions.ver;
    /**
     * Set by the update branch with compareAndSet and cleared on every exit path of that branch,
     * including inside the async completion handlers. While it is set, a second update request
     * gets the already-downloading message.
     */
    private static final AtomicBoolean fileDownloading = new AtomicBoolean(false);
    /**
     * Lets only one reload run at a time. A second reload sent while one is running returns
     * silently, with no reply to the sender.
     */
    private static final AtomicBoolean reloading = new AtomicBoolean(false);
    /**
     * Shared configuration manager. getLang() supplies the language tree that loadCache reads,
     * getComp turns a language string into a component, and getISP, getGeo and getIPL give the
     * config objects that setconfig edits and saves.
     */
    private static final FilesManager file = SharedFunctions.file;
    /**
     * Help entries in display order. loadCache rebuilds the list, and sendHelp walks it and shows
     * only entries whose permission the sender holds.
     */
    private static final List<cmdEntries> CMDS = new ArrayList<>();
    /**
     * One help line: the markup shown, a supplier that fetches the hover text when help is sent,
     * and the permission required to see the line.
     */
    record cmdEntries(String syntax, Supplier<Component> hover, String permission) {}
    /**
     * Unit constants for the time helpers: a minute is 60_000 ms, an hour 3_600_000 ms and a day
     * 86_400_000 ms.
     */
    private static final long MILLIS_PER_SECOND = 1_000;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    /**
     * Fallback formatter for formatEpochToDate, used when the pattern is blank or invalid. It has
     * an English locale and the JVM's default zone, so the output depends on the server's time
     * zone.
     */
    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.systemDefault());
    /**
     * Blank line component. It is always sent with the extra true argument of sendMessage, unlike
     * the other header lines.
     */
    private static final Component HELP_HEADER_EMPTY = ColorAPI.component("");
    private static final Component HELP_HEADER_1 = ColorAPI.component(" <gold><bold>FoxGate</bold></gold> by <green><bold>Ember</bold></green>");
    private static final Component HELP_HEADER_2 = ColorAPI.component(" <gray>#1 AntiVPN Plugin - <underlined>foxgate.example</underlined></gray>");
    private static final Component HELP_HEADER_3 = ColorAPI.component(" <blue><click:open_url:'https://marketplace-a.example/'><bold>BuiltByBit</bold></click></blue> <dark_gray>▪</dark_gray> <green><click:open_url:'https://marketplace-b.example/'><bold>voxel</bold>.<bold>shop</bold></click></green> <dark_gray>▪</dark_gray> <yellow><click:open_url:'https://marketplace-c.example/'><bold>SpigotMC</bold></click></yellow>");
    /**
     * Built once when the class loads, so the version text shown in help never changes during a
     * reload.
     */
    private static final Component HELP_HEADER_VERSION = ColorAPI.component("              <dark_gray>[v" + version + "]</dark_gray>");
    /**
     * Language components stay null until loadCache runs. The constructor calls it, so any
     * instance finds them filled. Static methods reading them before an instance exists see null.
     */
    private static Component LANG_BLOCKED_ISP;
    private static Component LANG_BLOCKED_IPR;
    private static Component LANG_BLOCKED_IPR_TOR;
    private static Component LANG_BLOCKED_IPR_PROXY;
    private static Component LANG_BLOCKED_IPR_RESIDENTIAL;
    private static Component LANG_BLOCKED_BOGON;
    private static Component LANG_BLOCKED_COUNTRY;
    private static Component LANG_BLOCKED_ASN;
    private static Component LANG_HELP_ADD;
    private static Component LANG_HELP_ALTS;
    private static Component LANG_HELP_CHECK;
    private static Component LANG_HELP_CLEARCACHE;
    private static Component LANG_HELP_DB;
    private static Component LANG_HELP_DEBUG;
    private static Component LANG_HELP_RELOAD;
    private static Component LANG_HELP_REMOVE;
    private static Component LANG_HELP_SETCONFIG;
    private static Component LANG_HELP_STATUS;
    private static Component LANG_HELP_UPDATE;
    private static Component LANG_HELP_VERBOSE;
    private static Component LANG_HELP_WHITELIST;
    private static Component LANG_ALTS_INVALIDIP;
    private static Component LANG_ALTS_INVALIDCHECK;
    private static Component LANG_ALTS_CHECKING;
    private static Component LANG_ALTS_OUTPUT;
    private static Component LANG_ALTS_INFO;
    /**
     * Kept as raw strings rather than components. LANG_ALTS_FORMAT is a date pattern, the unit
     * words are passed to formatTimeAgo, and LANG_ALTS_ONLINE gets its {IP} replaced by
     * String.replace before it is parsed.
     */
    private static String LANG_ALTS_FORMAT = null;
    private static String LANG_ALTS_DAY = null;
    private static String LANG_ALTS_HOUR = null;
    private static String LANG_ALTS_MINUTE = null;
    private static String LANG_ALTS_SECOND = null;
    private static String LANG_ALTS_PLURAL_DAY = null;
    private static String LANG_ALTS_PLURAL_HOUR = null;
    private static String LANG_ALTS_PLURAL_MINUTE = null;
    private static String LANG_ALTS_PLURAL_SECOND = null;
    private static String LANG_ALTS_ONLINE = null;
    private static Component LANG_ADDREMOVE_INVALIDIP;
    private static Component LANG_ADDREMOVE_ALREADY;
    private static Component LANG_ADDREMOVE_ADD;
    private static Component LANG_ADDREMOVE_REMOVE;
    private static Component LANG_CHECK_INVALIDIP;
    private static Component LANG_CHECK_CACHED;
    private static Component LANG_CHECK_CHECKING;
    private static Component LANG_CHECK_SAVING;
    private static Component LANG_CHECK_CHECKED;
    private static Component LANG_CHECK_PRECHECKING;
    private static Component LANG_CLEARCACHE_PURGING;
    private static Component LANG_CLEARCACHE_PURGINGCORRECTLY;
    private static Component LANG_CLEARCACHE_PURGINGPROBLEM;
    private static Component LANG_DB_INVALIDUSAGE;
    private static Component LANG_DB_RECONNECTING;
    private static Component LANG_DB_RECONNECTCORRECTLY;
    private static Component LANG_DB_RECONNECTPROBLEM;
    private static Component LANG_DB_PURGING;
    private static Component LANG_DB_PURGINGCORRECTLY;
    private static Component LANG_DB_PURGINGPROBLEM;
    private static Component LANG_DEBUG_ENABLE;
    private static Component LANG_DEBUG_DISABLE;
    private static Component LANG_RELOAD_MESSAGE;
    private static Component LANG_RELOAD_PROBLEM;
    private static Component LANG_SETCONFIG_INVALIDUSAGE;
    private static Component LANG_SETCONFIG_INVALID_ACTION;
    private static Component LANG_SETCONFIG_ALREADY_EXISTS;
    private static Component LANG_SETCONFIG_NOT_FOUND;
    private static Component LANG_SETCONFIG_NOARGS;
    private static Component LANG_SETCONFIG_INVALIDARGS;
    private static Component LANG_SETCONFIG_EMPTYSERVICES;
    private static Component LANG_SETCONFIG_INVALIDARGS_SERVICES;
    private static Component LANG_SETCONFIG_NOFOUND_SERVICES;
    private static Component LANG_SETCONFIG_INVALID_VALUE_VLS;
    private static Component LANG_SETCONFIG_INVALID_VALUE_ERRORS;
    private static Component LANG_SETCONFIG_INVALID_VALUE_MODEL;
    private static Component LANG_SETCONFIG_INVALID_VALUE_URL;
    private static Component LANG_SETCONFIG_SUCCESS;
    private static Component LANG_STATUS_INVALIDIP;
    /**
     * The detected and undetected texts are prefixes joined to service names as plain strings. The
     * whole list is parsed into one component only at the end of the status branch, so their
     * markup tags reach the final text.
     */
    private static String LANG_STATUS_DETECTED;
    private static String LANG_STATUS_UNDETECTED;
    private static String LANG_STATUS_NONE;
    private static Component LANG_STATUS_NOCACHED;
    private static Component LANG_STATUS_ALLOW;
    private static Component LANG_STATUS_DENY;
    /**
     * Contains a {VLS} placeholder that the status branch replaces with a service's configured
     * weight before the text is parsed.
     */
    private static String LANG_STATUS_MOREVLS;
    private static Component LANG_STATUS_SAVED;
    private static Component LANG_STATUS_INFO;
    private static Component LANG_UPDATE_INVALIDUSAGE;
    private static Component LANG_UPDATE_ALREADY;
    private static Component LANG_UPDATE_BACKENDDOWN;
    private static Component LANG_UPDATE_LICENSE;
    private static Component LANG_UPDATE_DASN;
    private static Component LANG_UPDATE_DRANGES;
    private static Component LANG_UPDATE_DHOSTNAMES;
    private static Component LANG_UPDATE_DJAR;
    private static Component LANG_UPDATE_DLRANGES;
    private static Component LANG_UPDATE_DLHOSTNAMES;
    private static Component LANG_UPDATE_DLJAR;
    private static Component LANG_VERBOSE_ENABLE;
    private static Component LANG_VERBOSE_DISABLE;
    private static Component LANG_WHITELIST_INVALIDUSAGE;
    private static Component LANG_WHITELIST_ALREADY;
    private static Component LANG_WHITELIST_WHITELISTING;
    private static Component LANG_WHITELIST_WHITELISTED;
    private static Component LANG_WHITELIST_UNWHITELISTING;
    private static Component LANG_WHITELIST_UNWHITELISTED;
    private static Component LANG_WHITELIST_TYPEIP;
    private static Component LANG_WHITELIST_TYPENAME;
    private static Component LANG_WHITELIST_PROBLEM;
    private static Component LANG_WHITELIST_INVALIDTIME;
    private static Component LANG_WHITELIST_PURGING;
    private static Component LANG_WHITELIST_PURGINGCORRECTLY;
    private static Component LANG_WHITELIST_PURGINGPROBLEM;
    private static Component LANG_WHITELIST_INFO;
    /**
     * Handed directly to SimpleDateFormat in whitelist info. If the pattern is invalid, the
     * exception reaches that branch's catch, and the sender gets the whitelist problem message.
     */
    private static String LANG_WHITELIST_FORMAT = null;
    private static Component LANG_WHITELIST_PERMANENT;
    private static Component LANG_WHITELIST_NOREASON;
    private static Component LANG_WHITELIST_NOWHITELIST;


    /**
     * Fills the static language fields before commandBuilder can use them.
     */
    public CommandBuild() {
        loadCache();
    }

    /**
     * Copies every language string the command needs into static fields and rebuilds the help
     * list. Only the prefix has a fallback: when no language is loaded, a built-in prefix is used.
     * The assignments after it read file.getLang() with no null check, so a language tree must be
     * loaded before the rest can run. Calling it again, as reload does, replaces every field with
     * the current language texts.
     */
    public static void loadCache() {

        // The prefix is filled only while it is null, so once set, later calls here leave both the
        // string and its component as they are.
        if (file.PREFIX_STR == null) {
            file.PREFIX_STR = file.getLang() != null ? file.getLang().message.prefix : "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>";
            file.PREFIX_COMP = ColorAPI.component(file.PREFIX_STR);
        }
        LANG_BLOCKED_ISP = file.getComp(file.getLang().message.blocked.isp);
        LANG_BLOCKED_IPR = file.getComp(file.getLang().message.blocked.iprange);
        LANG_BLOCKED_IPR_TOR = file.getComp(file.getLang().message.blocked.iprange_tors);
        LANG_BLOCKED_IPR_PROXY = file.getComp(file.getLang().message.blocked.iprange_proxy);
        LANG_BLOCKED_IPR_RESIDENTIAL = file.getComp(file.getLang().message.blocked.iprange_residential);
        LANG_BLOCKED_BOGON = file.getComp(file.getLang().message.blocked.bogon);
        LANG_BLOCKED_COUNTRY = file.getComp(file.getLang().message.blocked.country);
        LANG_BLOCKED_ASN = file.getComp(file.getLang().message.blocked.asn);
        LANG_HELP_ADD = file.getComp(file.getLang().message.help.add);
        LANG_HELP_ALTS = file.getComp(file.getLang().message.help.alts);
        LANG_HELP_CHECK = file.getComp(file.getLang().message.help.check);
        LANG_HELP_CLEARCACHE = file.getComp(file.getLang().message.help.clearcache);
        LANG_HELP_DB = file.getComp(file.getLang().message.help.db);
        LANG_HELP_DEBUG = file.getComp(file.getLang().message.help.debug);
        LANG_HELP_RELOAD = file.getComp(file.getLang().message.help.reload);
        LANG_HELP_REMOVE = file.getComp(file.getLang().message.help.remove);
        LANG_HELP_SETCONFIG = file.getComp(file.getLang().message.help.setconfig);
        LANG_HELP_STATUS = file.getComp(file.getLang().message.help.status);
        LANG_HELP_UPDATE = file.getComp(file.getLang().message.help.update);
        LANG_HELP_VERBOSE = file.getComp(file.getLang().message.help.verbose);
        LANG_HELP_WHITELIST = file.getComp(file.getLang().message.help.whitelist);
        LANG_ALTS_INVALIDIP = file.getComp(file.getLang().message.alts.invalidip);
        LANG_ALTS_INVALIDCHECK = file.getComp(file.getLang().message.alts.invalidcheck);
        LANG_ALTS_CHECKING = file.getComp(file.getLang().message.alts.checking);
        LANG_ALTS_OUTPUT = file.getComp(file.getLang().message.alts.output);
        LANG_ALTS_INFO = file.getComp(file.getLang().message.alts.info);
        LANG_ALTS_FORMAT = file.getLang().message.alts.format;
        LANG_ALTS_DAY = file.getLang().message.alts.day;
        LANG_ALTS_HOUR = file.getLang().message.alts.hour;
        LANG_ALTS_MINUTE = file.getLang().message.alts.minute;
        LANG_ALTS_SECOND = file.getLang().message.alts.second;
        LANG_ALTS_PLURAL_DAY = file.getLang().message.alts.plural_day;
        LANG_ALTS_PLURAL_HOUR = file.getLang().message.alts.plural_hour;
        LANG_ALTS_PLURAL_MINUTE = file.getLang().message.alts.plural_minute;
        LANG_ALTS_PLURAL_SECOND = file.getLang().message.alts.plural_second;
        LANG_ALTS_ONLINE = file.getLang().message.alts.online;
        LANG_ADDREMOVE_INVALIDIP = file.getComp(file.getLang().message.add_remove.invalidip);
        LANG_ADDREMOVE_ALREADY = file.getComp(file.getLang().message.add_remove.already);
        LANG_ADDREMOVE_ADD = file.getComp(file.getLang().message.add_remove.add);
        LANG_ADDREMOVE_REMOVE = file.getComp(file.getLang().message.add_remove.remove);
        LANG_CHECK_INVALIDIP = file.getComp(file.getLang().message.check.invalidip);
        LANG_CHECK_CACHED = file.getComp(file.getLang().message.check.cached);
        LANG_CHECK_CHECKING = file.getComp(file.getLang().message.check.checking);
        LANG_CHECK_SAVING = file.getComp(file.getLang().message.check.saving);
        LANG_CHECK_CHECKED = file.getComp(file.getLang().message.check.checked);
        LANG_CHECK_PRECHECKING = file.getComp(file.getLang().message.check.pre_checking);
        LANG_CLEARCACHE_PURGING = file.getComp(file.getLang().message.clearcache.purging);
        LANG_CLEARCACHE_PURGINGCORRECTLY = file.getComp(file.getLang().message.clearcache.purging_correctly);
        LANG_CLEARCACHE_PURGINGPROBLEM = file.getComp(file.getLang().message.clearcache.purging_problem);
        LANG_DB_INVALIDUSAGE = file.getComp(file.getLang().message.db.invalid_usage);
        LANG_DB_RECONNECTING = file.getComp(file.getLang().message.db.reconnecting);
        LANG_DB_RECONNECTCORRECTLY = file.getComp(file.getLang().message.db.reconnect_correctly);
        LANG_DB_RECONNECTPROBLEM = file.getComp(file.getLang().message.db.reconnect_problem);
        LANG_DB_PURGING = file.getComp(file.getLang().message.db.purging);
        LANG_DB_PURGINGCORRECTLY = file.getComp(file.getLang().message.db.purging_correctly);
        LANG_DB_PURGINGPROBLEM = file.getComp(file.getLang().message.db.purging_problem);
        LANG_DEBUG_ENABLE = file.getComp(file.getLang().message.debug.enable);
        LANG_DEBUG_DISABLE = file.getComp(file.getLang().message.debug.disable);
        LANG_RELOAD_MESSAGE = file.getComp(file.getLang().message.reload.message);
        LANG_RELOAD_PROBLEM = file.getComp(file.getLang().message.reload.problem);
        LANG_SETCONFIG_INVALIDUSAGE = file.getComp(file.getLang().message.setconfig.invalid_usage);
        LANG_SETCONFIG_INVALID_ACTION = file.getComp(file.getLang().message.setconfig.invalid_action);
        LANG_SETCONFIG_ALREADY_EXISTS = file.getComp(file.getLang().message.setconfig.already_exists);
        LANG_SETCONFIG_NOT_FOUND = file.getComp(file.getLang().message.setconfig.not_found);
        LANG_SETCONFIG_NOARGS = file.getComp(file.getLang().message.setconfig.noargs);
        LANG_SETCONFIG_INVALIDARGS = file.getComp(file.getLang().message.setconfig.invalid_args);
        LANG_SETCONFIG_EMPTYSERVICES = file.getComp(file.getLang().message.setconfig.empty_services);
        LANG_SETCONFIG_INVALIDARGS_SERVICES = file.getComp(file.getLang().message.setconfig.invalid_args_services);
        LANG_SETCONFIG_NOFOUND_SERVICES = file.getComp(file.getLang().message.setconfig.nofound_services);
        LANG_SETCONFIG_INVALID_VALUE_VLS = file.getComp(file.getLang().message.setconfig.invalid_value_vls);
        LANG_SETCONFIG_INVALID_VALUE_ERRORS = file.getComp(file.getLang().message.setconfig.invalid_value_errors);
        LANG_SETCONFIG_INVALID_VALUE_MODEL = file.getComp(file.getLang().message.setconfig.invalid_value_model);
        LANG_SETCONFIG_INVALID_VALUE_URL = file.getComp(file.getLang().message.setconfig.invalid_value_url);
        LANG_SETCONFIG_SUCCESS = file.getComp(file.getLang().message.setconfig.success);
        LANG_STATUS_INVALIDIP = file.getComp(file.getLang().message.status.invalidip);
        LANG_STATUS_DETECTED = file.getLang().message.status.detected;
        LANG_STATUS_UNDETECTED = file.getLang().message.status.undetected;
        LANG_STATUS_NONE = file.getLang().message.status.none;
        LANG_STATUS_NOCACHED = file.getComp(file.getLang().message.status.no_cached);
        LANG_STATUS_ALLOW = file.getComp(file.getLang().message.status.allow);
        LANG_STATUS_DENY = file.getComp(file.getLang().message.status.deny);
        LANG_STATUS_MOREVLS = file.getLang().message.status.morevls;
        LANG_STATUS_SAVED = file.getComp(file.getLang().message.status.saved);
        LANG_STATUS_INFO = file.getComp(file.getLang().message.status.info);
        LANG_UPDATE_INVALIDUSAGE = file.getComp(file.getLang().message.update.invalid_usage);
        LANG_UPDATE_ALREADY = file.getComp(file.getLang().message.update.already_downloading);
        LANG_UPDATE_BACKENDDOWN = file.getComp(file.getLang().message.update.backend_down);
        LANG_UPDATE_LICENSE = file.getComp(file.getLang().message.update.invalid_license);
        LANG_UPDATE_DASN = file.getComp(file.getLang().message.update.downloading_asn);
        LANG_UPDATE_DRANGES = file.getComp(file.getLang().message.update.downloading_ranges);
        LANG_UPDATE_DHOSTNAMES = file.getComp(file.getLang().message.update.downloading_hostnames);
        LANG_UPDATE_DJAR = file.getComp(file.getLang().message.update.downloading_jar);
        LANG_UPDATE_DLRANGES = file.getComp(file.getLang().message.update.downloaded_ranges);
        LANG_UPDATE_DLHOSTNAMES = file.getComp(file.getLang().message.update.downloaded_hostnames);
        LANG_UPDATE_DLJAR = file.getComp(file.getLang().message.update.downloaded_jar);
        LANG_VERBOSE_ENABLE = file.getComp(file.getLang().message.verbose.enable);
        LANG_VERBOSE_DISABLE = file.getComp(file.getLang().message.verbose.disable);
        LANG_WHITELIST_INVALIDUSAGE = file.getComp(file.getLang().message.whitelist.invalid_usage);
        LANG_WHITELIST_ALREADY = file.getComp(file.getLang().message.whitelist.already);
        LANG_WHITELIST_WHITELISTING = file.getComp(file.getLang().message.whitelist.whitelisting);
        LANG_WHITELIST_WHITELISTED = file.getComp(file.getLang().message.whitelist.whitelisted);
        LANG_WHITELIST_UNWHITELISTING = file.getComp(file.getLang().message.whitelist.unwhitelisting);
        LANG_WHITELIST_UNWHITELISTED = file.getComp(file.getLang().message.whitelist.unwhitelisted);
        LANG_WHITELIST_TYPEIP = file.getComp(file.getLang().message.whitelist.type_ip);
        LANG_WHITELIST_TYPENAME = file.getComp(file.getLang().message.whitelist.type_name);
        LANG_WHITELIST_PROBLEM = file.getComp(file.getLang().message.whitelist.problem);
        LANG_WHITELIST_INVALIDTIME = file.getComp(file.getLang().message.whitelist.invalid_time);
        LANG_WHITELIST_PURGING = file.getComp(file.getLang().message.whitelist.purging);
        LANG_WHITELIST_PURGINGCORRECTLY = file.getComp(file.getLang().message.whitelist.purging_correctly);
        LANG_WHITELIST_PURGINGPROBLEM = file.getComp(file.getLang().message.whitelist.purging_problem);
        LANG_WHITELIST_INFO = file.getComp(file.getLang().message.whitelist.info);
        LANG_WHITELIST_FORMAT = file.getLang().message.whitelist.format;
        LANG_WHITELIST_PERMANENT = file.getComp(file.getLang().message.whitelist.permanent);
        LANG_WHITELIST_NOREASON = file.getComp(file.getLang().message.whitelist.noreason);
        LANG_WHITELIST_NOWHITELIST = file.getComp(file.getLang().message.whitelist.nowhitelist);

        // Cleared first so that each reload replaces the entries instead of appending a second
        // copy. The order of the entries is the order in which help prints them.
        CMDS.clear();
        // Each hover is a supplier returning the current LANG_HELP_* field. It is read when help
        // is sent, so it shows whatever text the last loadCache stored.
        CMDS.addAll(Arrays.asList(
                new cmdEntries("<gray>/foxgate</gray> <white>add <green><name/ip></green> <yellow>[allow/deny/...]</yellow> <aqua>[--force]</aqua>", () -> LANG_HELP_ADD, "foxav.command.add"),
                new cmdEntries("<gray>/foxgate</gray> <white>alts <green><name/ip></green>", () -> LANG_HELP_ALTS, "foxav.command.alts"),
                new cmdEntries("<gray>/foxgate</gray> <white>check <green><ip></green> <aqua>[--modules]</aqua>", () -> LANG_HELP_CHECK, "foxav.command.check"),
                new cmdEntries("<gray>/foxgate</gray> <white>clearcache", () -> LANG_HELP_CLEARCACHE, "foxav.command.clearcache"),
                new cmdEntries("<gray>/foxgate</gray> <white>db <green><purge/reconnect></green>", () -> LANG_HELP_DB, "foxav.command.db"),
                new cmdEntries("<gray>/foxgate</gray> <white>debug", () -> LANG_HELP_DEBUG, "foxav.command.debug"),
                new cmdEntries("<gray>/foxgate</gray> <white>reload", () -> LANG_HELP_RELOAD, "foxav.command.reload"),
                new cmdEntries("<gray>/foxgate</gray> <white>remove <green><name/ip></green>", () -> LANG_HELP_REMOVE, "foxav.command.remove"),
                new cmdEntries("<gray>/foxgate</gray> <white>setconfig <green><ispfilter/iplimiter/geolocation/services></green> <aqua>[...]</aqua>", () -> LANG_HELP_SETCONFIG, "foxav.command.setconfig"),
                new cmdEntries("<gray>/foxgate</gray> <white>status <green><name/ip></green>", () -> LANG_HELP_STATUS, "foxav.command.status"),
                new cmdEntries("<gray>/foxgate</gray> <white>update <green><asn/ranges/hostnames/plugin></green>", () -> LANG_HELP_UPDATE, "foxav.command.update"),
                new cmdEntries("<gray>/foxgate</gray> <white>verbose", () -> LANG_HELP_VERBOSE, "foxav.command.verbose"),
                new cmdEntries("<gray>/foxgate</gray> <white>whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple>", () -> LANG_HELP_WHITELIST, "foxav.command.whitelist")));
    }

    /**
     * Queues the whole dispatch on FoxGateAPI.THREAD and returns at once, so every reply reaches
     * the sender later. Each branch tests the subcommand name and its permission together. A
     * sender without the permission does not get an error: the check just fails, control moves on
     * through the later tests, and it ends at sendHelp. For example, "reload" from a user without
     * foxav.command.reload shows the help list. Names are matched case-insensitively.
     */
    public void commandBuilder(Object sender, String[] args) {
        CompletableFuture.runAsync(() -> {
            final int length = args.length;

            // The length test comes first, so args[0] is read only when it exists. No arguments
            // and an explicit "help" both list commands.
            if (length < 1 || args[0].equalsIgnoreCase("help")) { sendHelp(sender); return; }

            // Reload
            if (args[0].equalsIgnoreCase("reload") && hasPermission(sender, "foxav.command.reload")) {
                // Loses the race when another reload holds the flag and returns without a message.
                if (!reloading.compareAndSet(false, true)) return;
                // Only a failure of file.reload marks the reload as failed. The cache reloads
                // after it are each wrapped on their own, so one throwing does not skip the rest,
                // and their errors change only the log.
                boolean failed = false;
                // Runs first so that every cache rebuilt below reads the freshly loaded files.
                try { file.reload(); } catch (Throwable ex) { ex.printStackTrace(); failed = true; }
                // Calls the inherited boolean overload of loadCache, then this class's own
                // loadCache, which re-reads the language fields and the help list.
                try { loadCache(true); } catch (Throwable ex) { ex.printStackTrace(); }
                try { loadCache(); } catch (Throwable ex) { ex.printStackTrace(); }
                // The CFLog4J cache is refreshed only while the api's CFLog switch is on.
                if (api.CFLog) { try { CFLog4J.loadCache(); } catch (Throwable ex) { ex.printStackTrace(); } }
                try { DatabaseManager.loadCache(); } catch (Throwable ex) { ex.printStackTrace(); }
                try { ISPFilter.loadCache(true); } catch (Throwable ex) { ex.printStackTrace(); }
                try { IPRange.loadCache(true); } catch (Throwable ex) { ex.printStackTrace(); }
                try { FirewallModule.loadCache(); } catch (Throwable ex) { ex.printStackTrace(); }
                try { api.getCache().load(); } catch (Throwable ex) { ex.printStackTrace(); }
                // Reached after every step, because each step catches Throwable. The flag is
                // cleared before the reply is sent.
                reloading.set(false);
                api.sendMessage(sender, failed ? LANG_RELOAD_PROBLEM : LANG_RELOAD_MESSAGE);
                return;
            }

            // Debug
            if (args[0].equalsIgnoreCase("debug") && hasPermission(sender, "foxav.command.debug")) {
                // Flips the global debug switch in SharedFunctions, which affects all users, not
                // just this sender.
                if (!SharedFunctions.DEBUG) {
                    SharedFunctions.DEBUG = true;
                    api.sendMessage(sender, LANG_DEBUG_ENABLE);
                } else {
                    SharedFunctions.DEBUG = false;
                    api.sendMessage(sender, LANG_DEBUG_DISABLE);
                }
                return;
            }

            // Verbose
            if (args[0].equalsIgnoreCase("verbose") && hasPermission(sender, "foxav.command.verbose")) {
                // The reply is chosen from the state before the toggle: a sender with verbose
                // currently off gets the enable message, then toggleVerbose switches it on.
                if (!api.getVerbose(sender)) api.sendMessage(sender, LANG_VERBOSE_ENABLE);
                else api.sendMessage(sender, LANG_VERBOSE_DISABLE);
                api.toggleVerbose(sender);
                return;
            }

            // Clear cache
            if (args[0].equalsIgnoreCase("clearcache") && hasPermission(sender, "foxav.command.clearcache")) {
                // The purging notice goes out before the cache is checked. If the cache is
                // missing, the sender sees purging followed by the problem message.
                api.sendMessage(sender, LANG_CLEARCACHE_PURGING);
                SharedFunctions.logger.info("Purging the information of the cache file...");
                if (api.getCache() == null) {
                    SharedFunctions.logger.severe("Tried to purge cache, but isn't loaded.");
                    api.sendMessage(sender, LANG_CLEARCACHE_PURGINGPROBLEM);
                    return;
                }
                // The purge runs asynchronously. The branch returns at once, and the completion
                // handler sends either success or failure when the purge finishes.
                api.getCache().purge().whenComplete((result, error) -> {
                    if (error != null) {
                        api.sendMessage(sender, LANG_CLEARCACHE_PURGINGPROBLEM);
                        SharedFunctions.logger.severe("Cache purge failed: " + error.getMessage());
                        error.printStackTrace();
                    } else {
                        SharedFunctions.logger.info("Purged all data from the cache file!");
                        api.sendMessage(sender, LANG_CLEARCACHE_PURGINGCORRECTLY);
                    }
                });
                return;
            }

            // Alts
            if (args[0].equalsIgnoreCase("alts") && hasPermission(sender, "foxav.command.alts")) {
                // With no target, the invalid-IP message shows N/A in place of the address.
                if (length < 2) {
                    api.sendMessage(sender, LANG_ALTS_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                    return;
                }
                String ip = args[1];
                // Convert IP/Name if it's exists
                String address = api.getAddress(ip); if (address != null) ip = address;
                // Unlike add and remove, an unresolvable target here still shows N/A rather than
                // the text the sender typed.
                if (!InetAddresses.isInetAddress(ip) ) {
                    api.sendMessage(sender, LANG_ALTS_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                    return;
                }
                // IP To Check
                String finalIP = ip;
                api.sendMessage(sender, LANG_ALTS_CHECKING.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                // Runs in this worker thread: getAlts reads the cache and formats each entry, then
                // buildAlts wraps them in the info message.
                List<Component> found = getAlts(ip);
                Component alts = buildAlts(ip, found);
                api.sendMessage(sender, alts);
                return;
            }

            // Add
            if (args[0].equalsIgnoreCase("add") && hasPermission(sender, "foxav.command.add")) {
                // Usage is "add <name/ip> [type] [--force]". The target is resolved to an address
                // the same way as in the alts branch.
                if (length < 2) {
                    api.sendMessage(sender, LANG_ADDREMOVE_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                    return;
                }
                String ip = args[1];
                // Convert IP/Name if it's exists
                String address = api.getAddress(ip); if (address != null) ip = address;
                if (!InetAddresses.isInetAddress(ip) ) {
                    String finalIP = ip;
                    api.sendMessage(sender, LANG_ADDREMOVE_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                    return;
                }
                String type = "deny";
                boolean force = false;
                if (length >= 3) {
                    type = args[2].toLowerCase();
                    if (!(type.equals("allow") || type.equals("deny") || type.equals("isp") || type.equals("ipr") || type.equals("ipr_tor") || type.equals("ipr_proxy") || type.equals("ipr_residential") || type.equals("bogon") || type.equals("asn") || type.equals("country"))) type = "deny";
                    try { if (args[3].equals("--force")) force = true; } catch (Throwable ignored) {}
                }

                // Without force, an address already in the database stops here with the already
                // message. A database error is only logged, and the add below still goes ahead.
                if (!force) {
                    try {
                        // Check if it's cached
                        if (api.getDatabase().isCached(ip)) {
                            String finalIP1 = ip;
                            api.sendMessage(sender, LANG_ADDREMOVE_ALREADY.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP1)));
                            return;
                        }
                    } catch (Throwable e) {
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // With force, any existing record is removed first. join waits for that, so
                    // the new record is written only after the old one is gone.
                    try {
                        // Check if it's cached
                        if (api.getDatabase().isCached(ip))
                            api.getDatabase().removeDatabase(ip).join();
                    } catch (Throwable e) {
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // Add to database
                CFLog4J.blockeds.put(ip, true);
                if (blocks.getIfPresent(ip) != null) blocks.invalidate(ip);
                String finalIP2 = ip;
                // The success message is sent only after the write completes. A failed write is
                // only logged, so the sender gets no reply in that case.
                api.getDatabase().addDatabase(ip, type).whenComplete((result, error) -> {
                    if (error != null) {
                        SharedFunctions.logger.severe("Database returned a problem! Error: " + error.getMessage());
                        error.printStackTrace();
                    } else {
                        api.sendMessage(sender, LANG_ADDREMOVE_ADD.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP2)));
                    }
                });
                return;
            }

            // Remove
            if (args[0].equalsIgnoreCase("remove") && hasPermission(sender, "foxav.command.remove")) {
                // Usage is "remove <name/ip>", with the target resolved the same way as for add.
                if (length < 2) {
                    api.sendMessage(sender, LANG_ADDREMOVE_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                    return;
                }
                String ip = args[1];
                // Convert IP/Name if it's exists
                String address = api.getAddress(ip); if (address != null) ip = address;
                if (!InetAddresses.isInetAddress(ip) ) {
                    String finalIP = ip;
                    api.sendMessage(sender, LANG_ADDREMOVE_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                    return;
                }
                // An address not in the database gets the same already message that add uses.
                // Unlike add, a database error here ends the branch after logging.
                try {
                    // Check if it's cached
                    if (!api.getDatabase().isCached(ip)) {
                        String finalIP = ip;
                        api.sendMessage(sender, LANG_ADDREMOVE_ALREADY.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                        return;
                    }
                } catch (Throwable e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                // Both block caches are cleared before the database removal starts, so a check
                // made during the removal does not use a cached block.
                CFLog4J.blockeds.invalidate(ip);
                blocks.invalidate(ip);
                String finalIP2 = ip;
                api.getDatabase().removeDatabase(ip).whenComplete((result, error) -> {
                    if (error != null) {
                        SharedFunctions.logger.severe("Database returned a problem! Error: " + error.getMessage());
                        error.printStackTrace();
                    } else
                        api.sendMessage(sender, LANG_ADDREMOVE_REMOVE.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP2)));
                });
                return;
            }

            // Check
            if (args[0].equalsIgnoreCase("check") && hasPermission(sender, "foxav.command.check")) {
                // Usage is "check <name/ip> [--modules]". An invalid target is reported as the
                // sender typed it, not as the resolved value.
                if (length < 2) {
                    api.sendMessage(sender, LANG_CHECK_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                    return;
                }
                String ip = args[1];
                // Convert IP/Name if it's exists
                String address = api.getAddress(ip); if (address != null) ip = address;
                if (!InetAddresses.isInetAddress(ip) ) {
                    String finalIP1 = args[1];
                    api.sendMessage(sender, LANG_CHECK_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP1)));
                    return;
                }
                // player_inanalyzing marks addresses with a check in progress. A second check of
                // the same address is refused with the pre-checking message until the running one
                // clears the mark.
                if (player_inanalyzing.getIfPresent(ip) != null) {
                    String finalIP = ip;
                    api.sendMessage(sender, LANG_CHECK_PRECHECKING.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                    return;
                }
                // An existing record counts as cached only when its lowercase status does not
                // contain "na". A record with status "NA" is checked again. A database error is
                // logged, and the check still runs.
                try {
                    // Check if it's cached
                    if (api.getDatabase() != null &&
                            api.getDatabase().isCached(ip) &&
                            !api.getDatabase().getStatus(ip).toLowerCase().contains("na")) {
                        String finalIP1 = ip;
                        api.sendMessage(sender, LANG_CHECK_CACHED.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP1)));
                        return;
                    }
                } catch (Throwable e) {
                    SharedFunctions.logger.severe("Database cannot be connected! Check the error or contact to support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }

                // --modules is accepted only as the third argument, in any letter case.
                boolean modules = false;
                if (length >= 3) {
                    try { if (args[2].equalsIgnoreCase("--modules")) modules = true; } catch (Throwable ignored) {}
                }

                boolean finalModules = modules;
                String finalIP = ip;
                api.sendMessage(sender, LANG_CHECK_CHECKING.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                // The in-progress mark is set before the task is queued. The whenComplete stage
                // removes it whether the task ends normally or throws.
                player_inanalyzing.put(ip, true);
                try {
                    // The check runs as a second task on the same executor. This worker only
                    // schedules it and goes on to return, and the outer catch covers only errors
                    // raised while scheduling.
                    CompletableFuture.runAsync(() -> {
                        // A bogon address, when bogon blocking is on, is stored as "bogon" with
                        // BOG_TIME if BOG_DB allows it, and the task returns early. It skips
                        // verify and the saving notice, but the checked message still follows.
                        if (BLOCK_BOGON && InetAddresses.isBogon(finalIP)) {
                            if (BOG_DB && api.getDatabase() != null) {
                                api.getDatabase().addDatabase(finalIP, "bogon", String.valueOf(BOG_TIME));
                            }
                            return;
                        }

                        // verify gives the overall verdict: true is stored as deny and false as
                        // allow, unless a module below replaces it.
                        boolean isVPN = verify("Checker", finalIP, null, false, true);
                        String vpn = isVPN ? "deny" : "allow";

                        // With --modules, the first module that matches decides the stored type,
                        // in this order: ISP filter, Tor ranges, proxy ranges, residential proxy
                        // ranges, then the general range list. The ISP and general range cases
                        // apply when their isList call returns false.
                        if (finalModules) {
                            if (ISPFilter.ENABLED && !api.getISP().isList(finalIP, api.getISP().getHostname(finalIP), false, "N/A", finalIP)) {
                                vpn = "isp"; }
                            else if (IPRange.ENABLED && api.getIPR().isTor(finalIP, "N/A")) { vpn = "ipr_tor"; }
                            else if (IPRange.ENABLED && api.getIPR().isProxy(finalIP, "N/A")) { vpn = "ipr_proxy"; }
                            else if (IPRange.ENABLED && api.getIPR().isResidentialProxy(finalIP, "N/A")) { vpn = "ipr_residential"; }
                            else if (IPRange.ENABLED && !api.getIPR().isList(finalIP, "N/A", false)) { vpn = "ipr"; }
                        }
                        api.sendMessage(sender, LANG_CHECK_SAVING.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                        if (api.getDatabase() != null) {
                            try {
                                // join holds the task until the write finishes, so the checked
                                // message cannot arrive before the record is saved. A failed save
                                // is logged and the task carries on.
                                api.getDatabase().addDatabase(finalIP, vpn).join();
                            } catch (Throwable e) {
                                SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                                SharedFunctions.logger.severe("Error: " + e.getMessage());
                                e.printStackTrace();
                                SharedFunctions.logger.severe("Can't save result to the database, continuing...");
                            }
                        }
                    }, FoxGateAPI.THREAD)
                            .whenComplete((result, error) -> player_inanalyzing.invalidate(finalIP))
                            .thenRun(() -> api.sendMessage(sender, LANG_CHECK_CHECKED.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))));
                } catch (Throwable e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }
                return;
            }

            // Status
            if (args[0].equalsIgnoreCase("status") && hasPermission(sender, "foxav.command.status")) {
                // Usage is "status <name/ip>". The outer try only prints a stack trace. Database
                // problems inside are logged by the inner catch.
                try {
                    if (length < 2) {
                        api.sendMessage(sender, LANG_STATUS_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement("N/A")));
                        return;
                    }
                    String ip = args[1];

                    // Convert IP/Name if it's exists
                    String address = api.getAddress(ip); if (address != null) ip = address;
                    if (!InetAddresses.isInetAddress(ip) ) {
                        String finalIP = args[1];
                        api.sendMessage(sender, LANG_STATUS_INVALIDIP.replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                        return;
                    }
                    try {
                        // Get list of the IP detected/undetected and set both
                        int detectedCount;
                        int undetectedCount;
                        // Read-through caches. The database is queried only when de_hash or
                        // ude_hash has no list for the address, and a null result is not cached.
                        List<String> detected = de_hash.getIfPresent(ip);
                        if (detected == null) {
                            detected = api.getDatabase().getLists(ip, "detected");
                            if (detected != null) de_hash.put(ip, detected);
                        }
                        List<String> undetected = ude_hash.getIfPresent(ip);
                        if (undetected == null) {
                            undetected = api.getDatabase().getLists(ip, "undetected");
                            if (undetected != null) ude_hash.put(ip, undetected);
                        }

                        // The detected summary appends each service's configured weight when it is
                        // above 1. A service whose config holds "3" shows as "name (+3)". No
                        // config or an unparsable value shows just the name. The summary is built
                        // before the sort below, so it keeps the stored order.
                        String detectedFormat = detected.isEmpty() ? LANG_STATUS_NONE : detected.stream().map(service -> {
                            int vlsCount = 1;
                            ServiceEntryConfig config = SERVICES_CONFIG.get(service);
                            if (config != null) {
                                try {
                                    vlsCount = Integer.parseInt(config.getVls());
                                } catch (Throwable ignored) {
                                    vlsCount = 1;
                                }
                            }
                            return vlsCount > 1 ? service + " (+" + vlsCount + ")" : service;
                        }).collect(Collectors.joining(", "));
                        String undetectedFormat = undetected.isEmpty() ? LANG_STATUS_NONE : String.join(", ", undetected);

                        // Sorting happens in place, on the same list objects held in de_hash and
                        // ude_hash, so later reads from those caches return the sorted order.
                        Collections.sort(detected);
                        Collections.sort(undetected);
                        // The detected count weighs each service by its configured value, with
                        // anything missing, unparsable, zero or negative counting as 1. For
                        // example, one service set to 3 plus one with no config gives 4. The
                        // undetected count is just the number of entries.
                        detectedCount = detected.stream().mapToInt(service -> {
                            ServiceEntryConfig config = SERVICES_CONFIG.get(service);
                            if (config != null) {
                                try {
                                    int vls = Integer.parseInt(config.getVls());
                                    return vls > 0 ? vls : 1;
                                } catch (Throwable ex) {
                                    return 1;
                                }
                            }
                            return 1;
                        }).sum();
                        undetectedCount = undetected.size();

                        // The combined list puts undetected services first, then detected ones,
                        // each in sorted order and each led by its language prefix.
                        List<String> completeList = new ArrayList<>();
                        completeList.addAll(undetected.stream()
                                .map(service -> LANG_STATUS_UNDETECTED + service)
                                .collect(Collectors.toList()));

                        completeList.addAll(detected.stream()
                                .map(service -> {
                                    int vlsCount = 1;
                                    ServiceEntryConfig config = SERVICES_CONFIG.get(service);
                                    if (config != null) {
                                        try {
                                            vlsCount = Integer.parseInt(config.getVls());
                                        } catch (Throwable ignored) {
                                            vlsCount = 1;
                                        }
                                    }
                                    // Weights above 1 add the MOREVLS text with {VLS} filled in,
                                    // padded with a space on both sides.
                                    String suffix = vlsCount > 1 ?
                                            " " + LANG_STATUS_MOREVLS.replace("{VLS}", String.valueOf(vlsCount)) + " " :
                                            "";
                                    return LANG_STATUS_DETECTED + service + suffix;
                                })
                                .collect(Collectors.toList()));
                        // Joined with a reset tag between entries, so styling from one entry does
                        // not carry into the next once the list is parsed as a component.
                        String list = completeList.isEmpty() ? LANG_STATUS_NONE : String.join("<reset>, ", completeList);
                        String storedStatus = api.getDatabase().getStatus(ip);
                        Component status;
                        try {
                            // Check if it's cached
                            if (!storedStatus.equalsIgnoreCase("na")) {
                                status = switch (storedStatus.contains(" ") ? storedStatus.split(" ")[0].toLowerCase() : storedStatus.toLowerCase()) {
                                    case "ipr" -> LANG_BLOCKED_IPR;
                                    case "ipr_tor" -> LANG_BLOCKED_IPR_TOR;
                                    case "ipr_proxy" -> LANG_BLOCKED_IPR_PROXY;
                                    case "ipr_residential" -> LANG_BLOCKED_IPR_RESIDENTIAL;
                                    case "bogon" -> LANG_BLOCKED_BOGON;
                                    case "country" -> LANG_BLOCKED_COUNTRY;
                                    case "asn" -> LANG_BLOCKED_ASN;
                                    case "isp" -> LANG_BLOCKED_ISP;
                                    // An allow record shows the allow text only while the scanner
                                    // bypass is on. Otherwise it shows the saved text.
                                    case "allow" -> DatabaseManager.SCANNER_BYPASS_ENABLE ? LANG_STATUS_ALLOW : LANG_STATUS_SAVED;
                                    case "deny" -> LANG_STATUS_DENY;
                                    default -> LANG_STATUS_NOCACHED;
                                };
                            } else status = LANG_STATUS_NOCACHED;
                        } catch (Throwable ignored) {
                            // Any failure while reading the status replaces it with a plain error
                            // text, and the rest of the report is still sent.
                            status = ColorAPI.component("Database Error!");
                        }
                        // In memory mode, a marker is appended to the status so the sender can
                        // tell the data is not from the database.
                        if (DatabaseManager.MEMORY_MODE) status = status.append(ColorAPI.component("(CACHE)"));
                        String isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
                        String hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
                        // Country and ASN are always N/A in this report, and they are stored as
                        // such by setStats.
                        String geoC = "N/A";
                        String geoA = "N/A";
                        String finalIP = ip;
                        if (api.getDatabase() != null) {
                            // Stats are stored in the background on the shared executor. Errors
                            // are ignored, and the reply below does not wait for the write.
                            CompletableFuture.runAsync(() -> {
                                try {
                                    api.getDatabase().setStats(finalIP, "N/A", "N/A", isp);
                                } catch (Throwable ignored) {
                                    // Ignore
                                }
                            }, FoxGateAPI.THREAD);
                        }

                        Component finalStatus = status;
                        // Fills the placeholders. {LIST} and {STATUS} take components so their
                        // markup renders, while the rest take plain text. {MAX} reads the current
                        // value of maxFlags.
                        api.sendMessage(sender, LANG_STATUS_INFO
                                .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                .replaceText(config -> config.matchLiteral("{DETECTED}").replacement(detectedFormat))
                                .replaceText(config -> config.matchLiteral("{UNDETECTED}").replacement(undetectedFormat))
                                .replaceText(config -> config.matchLiteral("{LIST}").replacement(ColorAPI.component(list)))
                                .replaceText(config -> config.matchLiteral("{COUNT_DETECTED}").replacement(String.valueOf(detectedCount)))
                                .replaceText(config -> config.matchLiteral("{COUNT_UNDETECTED}").replacement(String.valueOf(undetectedCount)))
                                .replaceText(config -> config.matchLiteral("{MAX}").replacement(String.valueOf(maxFlags.get())))
                                .replaceText(config -> config.matchLiteral("{STATUS}").replacement(finalStatus))
                                .replaceText(config -> config.matchLiteral("{ISP}").replacement(isp))
                                .replaceText(config -> config.matchLiteral("{HOSTNAME}").replacement(hostname))
                                .replaceText(config -> config.matchLiteral("{GEO_COUNTRY}").replacement(geoC))
                                .replaceText(config -> config.matchLiteral("{GEO_ASN}").replacement(geoA)));
                    } catch (Throwable e) {
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            }

            // Database
            if (args[0].equalsIgnoreCase("db") && hasPermission(sender, "foxav.command.db")) {
                // Usage is "db reconnect" or "db purge". Any other second word gets the usage
                // message.
                if (length < 2) {
                    api.sendMessage(sender, LANG_DB_INVALIDUSAGE);
                    return;
                }
                if (args[1].equalsIgnoreCase("reconnect")) {
                    api.sendMessage(sender, LANG_DB_RECONNECTING);
                    SharedFunctions.logger.info("[POOL] Disconnecting from the database now...");
                    // Errors from closing are ignored, including the case where there is no
                    // database object yet.
                    try { api.getDatabase().closeConnection(); } catch (Throwable ignored) {}
                    try {
                        // An existing manager reopens its pool. Otherwise a new DatabaseManager is
                        // created and stored in both the api and SharedFunctions, so both
                        // references point to the same instance.
                        if (api.getDatabase() != null) {
                            SharedFunctions.logger.info("[POOL] Trying to connect to the database...");
                            api.getDatabase().initPool();
                        } else {
                            SharedFunctions.logger.info("[POOL] Trying to connect to the database... (new instance)");
                            api.databaseManager = new DatabaseManager();
                            SharedFunctions.database = api.databaseManager;
                        }
                        SharedFunctions.logger.info("[POOL] Connected to the database, working with it now.");
                        api.sendMessage(sender, LANG_DB_RECONNECTCORRECTLY);
                    } catch (Throwable e) {
                        api.sendMessage(sender, LANG_DB_RECONNECTPROBLEM);
                        SharedFunctions.logger.severe("[POOL] Database cannot be connected! Check the error or contact to support.");
                        SharedFunctions.logger.severe("[POOL] Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                    return;
                }
                if (!args[1].equalsIgnoreCase("purge")) {
                    api.sendMessage(sender, LANG_DB_INVALIDUSAGE);
                    return;
                }
                // As with clearcache, the purging notice comes before the null check. The result
                // arrives later through the purge's completion handler.
                api.sendMessage(sender, LANG_DB_PURGING);
                SharedFunctions.logger.info("[POOL] Purging the information of database...");
                if (api.getDatabase() == null) {
                    SharedFunctions.logger.severe("Tried to purge database, but isn't loaded.");
                    api.sendMessage(sender, LANG_DB_PURGINGPROBLEM);
                    return;
                }
                api.getDatabase().purge().whenComplete((result, error) -> {
                    if (error != null) {
                        api.sendMessage(sender, LANG_DB_PURGINGPROBLEM);
                        SharedFunctions.logger.severe("[POOL] Database purge failed: " + error.getMessage());
                        error.printStackTrace();
                    } else {
                        SharedFunctions.logger.info("[POOL] Purged all data from the database!");
                        api.sendMessage(sender, LANG_DB_PURGINGCORRECTLY);
                    }
                });
                return;
            }

            // Whitelist
            if (args[0].equalsIgnoreCase("whitelist") && hasPermission(sender, "foxav.command.whitelist")) {
                if (args.length < 2) {
                    api.sendMessage(sender, LANG_WHITELIST_INVALIDUSAGE);
                    return;
                }
                String mode = args[1].toLowerCase();
                // Minimum argument counts for each mode. An unknown mode sends the usage message
                // and yields 0. It then passes the count check and matches none of the mode
                // branches below, so the sender gets exactly one usage message.
                int requiredArgs = switch (mode) {
                    case "add" -> 3; // /foxgate whitelist add <IP/name> <time/reason>
                    case "remove" -> 3; // /foxgate whitelist remove <IP/name>
                    case "purge" -> 2; // /foxgate whitelist purge
                    case "info" -> 3; // /foxgate whitelist info <IP/name>
                    default -> {
                        api.sendMessage(sender, LANG_WHITELIST_INVALIDUSAGE);
                        yield 0;
                    }
                };
                if (length < requiredArgs) {
                    api.sendMessage(sender, LANG_WHITELIST_INVALIDUSAGE);
                    return;
                }
                // Purge clears the whole whitelist asynchronously and reports the result from its
                // completion handler.
                if (mode.equalsIgnoreCase("purge")) {
                    api.sendMessage(sender, LANG_WHITELIST_PURGING);
                    SharedFunctions.logger.info("Purging the information of whitelist...");
                    api.getWhitelist().purge().whenComplete((result, error) -> {
                        if (error != null) {
                            api.sendMessage(sender, LANG_WHITELIST_PURGINGPROBLEM);
                            SharedFunctions.logger.severe("Whitelist purge failed: " + error.getMessage());
                            error.printStackTrace();
                        } else {
                            SharedFunctions.logger.info("Purged all data from the whitelist!");
                            api.sendMessage(sender, LANG_WHITELIST_PURGINGCORRECTLY);
                        }
                    });
                    return;
                }
                if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("remove") || mode.equalsIgnoreCase("info")) {
                    // The count check above guarantees three arguments for these modes, so ip is
                    // never null here.
                    String ip = args.length >= 3 ? args[2] : null;
                    // Only sets the type label shown to the sender. Whitelist lookups use the raw
                    // argument either way.
                    boolean isIP = isIP(ip);
                    String finalIP = ip;
                    Component type = isIP ? LANG_WHITELIST_TYPEIP : LANG_WHITELIST_TYPENAME;
                    try {
                        if (mode.equalsIgnoreCase("add")) {
                            if (api.getWhitelist().isWhitelisted(ip)) {
                                api.sendMessage(sender, LANG_WHITELIST_ALREADY
                                        .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                        .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                                return;
                            }
                            // Parses "add <name/ip> [reason words] [time]". The last word is tried
                            // as a time and the remaining words become the reason. "2d" expires
                            // two days from now. "permanent" means no expiry. A last word that
                            // does not parse makes the whole text the reason, with no expiry. For
                            // example, "friend" ends in d, but "frien" is not a number, so the
                            // reason becomes "friend".
                            String reason = "N/A";
                            Long temp_timestamp = null;
                            StringJoiner joiner = new StringJoiner(" ");
                            for (int i = 3; i < args.length; i++) joiner.add(args[i]);
                            String reasonArgs = joiner.toString().trim();
                            if (!reasonArgs.isEmpty()) {
                                String[] params = reasonArgs.split(" ");
                                String lastArg = params[params.length - 1].toLowerCase();
                                boolean parsedTime = false;
                                if (lastArg.equals("permanent")) {
                                    temp_timestamp = null;
                                    parsedTime = true;
                                    // The time word's length is cut from the end of the joined
                                    // text, so the reason keeps the sender's original letter case.
                                    String reasonPart = reasonArgs.substring(0, reasonArgs.length() - lastArg.length()).trim();
                                    reason = reasonPart.isEmpty() ? "N/A" : reasonPart;
                                } else {
                                    try {
                                        long parsed = parseTimeToEpoch(lastArg);
                                        // A time that is not in the future is rejected. "0s"
                                        // resolves to the moment of parsing, which is no later
                                        // than the current time read here, so it gets the
                                        // invalid-time message.
                                        if (parsed <= System.currentTimeMillis()) {
                                            String finalLastArg = lastArg;
                                            api.sendMessage(sender, LANG_WHITELIST_INVALIDTIME
                                                    .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                                    .replaceText(config -> config.matchLiteral("{time}").replacement(finalLastArg)));
                                            return;
                                        }
                                        temp_timestamp = parsed;
                                        parsedTime = true;
                                        String reasonPart = reasonArgs.substring(0, reasonArgs.length() - lastArg.length())
                                                .trim();
                                        reason = reasonPart.isEmpty() ? "N/A" : reasonPart;
                                    } catch (Exception e) {
                                        parsedTime = false;
                                    }
                                }
                                if (!parsedTime) {
                                    reason = reasonArgs;
                                    temp_timestamp = null;
                                }
                            }
                            // Remove the blocked entry and continue
                            if (SCANNER_BLOCK_CACHE) {
                                String ip_to_unblock = null;
                                if (!isIP) {
                                    String address = api.getAddress(ip);
                                    if (address != null) ip_to_unblock = address;
                                } else ip_to_unblock = ip;
                                if (ip_to_unblock != null) {
                                    blocks.invalidate(ip_to_unblock);
                                    CFLog4J.blockeds.invalidate(ip_to_unblock);
                                }
                            }
                            // A final copy of the expiry for the completion lambda. A null value
                            // is shown as "permanent" by formatRemainingTime.
                            Long timestamp = temp_timestamp;
                            api.sendMessage(sender, LANG_WHITELIST_WHITELISTING
                                    .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                            // The entry is written asynchronously. The whitelisted message, with
                            // the remaining time, is sent only on success. A failure sends the
                            // problem message and prints the stack trace.
                            api.getWhitelist().addEntry(ip, reason, timestamp).whenComplete((result, error) -> {
                                if (error != null) {
                                    api.sendMessage(sender, LANG_WHITELIST_PROBLEM
                                            .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                            .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                                    error.printStackTrace();
                                } else api.sendMessage(sender, LANG_WHITELIST_WHITELISTED
                                        .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                        .replaceText(config -> config.matchLiteral("{type}").replacement(type))
                                        .replaceText(config -> config.matchLiteral("{time}").replacement(formatRemainingTime(timestamp))));
                            });
                            return;
                        }
                        if (mode.equalsIgnoreCase("remove")) {
                            // Removing a target that is not whitelisted reuses the already
                            // message.
                            if (!api.getWhitelist().isWhitelisted(ip)) {
                                api.sendMessage(sender, LANG_WHITELIST_ALREADY
                                        .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                        .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                                return;
                            }
                            // Unlike add, removal clears only the blocks cache and leaves
                            // CFLog4J.blockeds as it is.
                            if (SCANNER_BLOCK_CACHE) {
                                String ip_to_unblock = null;
                                if (!isIP) {
                                    String address = api.getAddress(ip);
                                    if (address != null) ip_to_unblock = address;
                                } else
                                    ip_to_unblock = ip;
                                if (ip_to_unblock != null) blocks.invalidate(ip_to_unblock);
                            }
                            api.sendMessage(sender, LANG_WHITELIST_UNWHITELISTING
                                    .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP)));
                            api.getWhitelist().removeEntry(ip).whenComplete((result, error) -> {
                                if (error != null) {
                                    api.sendMessage(sender, LANG_WHITELIST_PROBLEM
                                            .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                            .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                                    error.printStackTrace();
                                } else api.sendMessage(sender, LANG_WHITELIST_UNWHITELISTED
                                        .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                        .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                            });
                            return;
                        }
                        if (mode.equalsIgnoreCase("info")) {
                            if (!api.getWhitelist().isWhitelisted(ip)) {
                                api.sendMessage(sender, LANG_WHITELIST_NOWHITELIST
                                        .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                        .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                                return;
                            }
                            String reason = api.getWhitelist().getReason(ip);
                            // A stored reason of N/A or null shows the no-reason text. Any other
                            // reason is parsed as markup.
                            Component reasonComponent = reason != null && !reason.equalsIgnoreCase("N/A") ? ColorAPI.component(reason) : LANG_WHITELIST_NOREASON;
                            Long expiration = api.getWhitelist().getExpiration(ip);
                            Component expirationComponent;
                            // No expiry shows the permanent text. Otherwise the epoch milliseconds
                            // are formatted with the language's pattern in a SimpleDateFormat made
                            // fresh for each call.
                            if (expiration == null) {
                                expirationComponent = LANG_WHITELIST_PERMANENT;
                            } else {
                                Date date = new Date(expiration);
                                String format = LANG_WHITELIST_FORMAT;
                                expirationComponent = ColorAPI.component(new SimpleDateFormat(format)
                                        .format(date));
                            }
                            String isp;
                            String hostname;
                            String geoC;
                            String geoA;
                            // Name entries look up ISP and hostname through the address the name
                            // resolves to. If it does not resolve, all four fields stay N/A.
                            if (!isIP) {
                                String address = api.getAddress(ip);
                                if (address != null) {
                                    isp = ISPFilter.ENABLED ? api.getISP().getISP(address) : "N/A";
                                    hostname = ISPFilter.ENABLED ? api.getISP().getHostname(address) : "N/A";
                                    geoC = "N/A";
                                    geoA = "N/A";
                                } else {
                                    isp = "N/A";
                                    hostname = "N/A";
                                    geoC = "N/A";
                                    geoA = "N/A";
                                }
                            } else {
                                isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
                                hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
                                geoC = "N/A";
                                geoA = "N/A";
                            }
                            // Stats are saved in the background under the raw argument, which is
                            // the name for name entries, with errors ignored.
                            if (api.getDatabase() != null) {
                                CompletableFuture.runAsync(() -> {
                                    try {
                                        api.getDatabase().setStats(finalIP, geoC, geoA, isp);
                                    } catch (Throwable ignored) {
                                        // Ignore
                                    }
                                }, FoxGateAPI.THREAD);
                            }
                            api.sendMessage(sender, LANG_WHITELIST_INFO
                                    .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                    .replaceText(config -> config.matchLiteral("{TYPE}").replacement(type))
                                    .replaceText(config -> config.matchLiteral("{REASON}").replacement(reasonComponent))
                                    .replaceText(config -> config.matchLiteral("{EXPIRATION}").replacement(expirationComponent))
                                    .replaceText(config -> config.matchLiteral("{ISP}").replacement(isp))
                                    .replaceText(config -> config.matchLiteral("{HOSTNAME}").replacement(hostname))
                                    .replaceText(config -> config.matchLiteral("{GEO_COUNTRY}").replacement(geoC))
                                    .replaceText(config -> config.matchLiteral("{GEO_ASN}").replacement(geoA)));
                        }
                    } catch (Throwable e) {
                        api.sendMessage(sender, LANG_WHITELIST_PROBLEM
                                .replaceText(config -> config.matchLiteral("{IP}").replacement(finalIP))
                                .replaceText(config -> config.matchLiteral("{type}").replacement(type)));
                        SharedFunctions.logger.severe("Error in the configuration when trying to interact in whitelist a user/IP.");
                        SharedFunctions.logger.severe("Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                return;
            }

            // SetConfig
            if (args[0].equalsIgnoreCase("setconfig") && hasPermission(sender, "foxav.command.setconfig")) {
                // At least three arguments are required, so module and action are never null
                // below. The target and value may still be missing. For ispfilter, geolocation and
                // services the layout is "<module> <action> <target> <value>". For iplimiter the
                // third argument names the setting and the fourth holds its value.
                if (length < 3) {
                    api.sendMessage(sender, LANG_SETCONFIG_INVALIDUSAGE);
                    return;
                }
                // Module, action and target are lowercased for matching. The value keeps its case,
                // so list entries and keys are stored as typed.
                final String module = length > 1 ? args[1].toLowerCase() : null;
                final String action = length > 2 ? args[2].toLowerCase() : null;
                final String target = length > 3 ? args[3].toLowerCase() : null;
                final String value = length > 4 ? args[4] : null;
                String finalValue;
                if (module == null) {
                    api.sendMessage(sender, LANG_SETCONFIG_INVALIDUSAGE);
                    return;
                }
                try {
                    switch (module) {
                        // ISPFilter Configuration
                        case "ispfilter" -> {
                            // ISP filter edits need a value before the target is examined.
                            if (value == null || value.isBlank()) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            ISPFilterConfig isp = file.getISP();
                            if (isp == null) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            // A final copy for the matching lambdas.
                            finalValue = value;
                            switch (target) {
                                // Edits a copy of the list and writes it back only when something
                                // changed. Add skips an entry that already exists in any letter
                                // case: with "ExampleNet" stored, adding "examplenet" reports
                                // already exists. Remove deletes every case-insensitive match. An
                                // unchanged list sends the already-exists or not-found message and
                                // saves nothing.
                                case "isp.list" -> {
                                    List<String> list = new ArrayList<>(isp.getBlocker().getList().getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(value);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    isp.getBlocker().getList().setList(list);
                                    // Persists the ISP filter config. The running filter reads it
                                    // again only when something reloads it.
                                    isp.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Same copy, compare and write-back steps, applied to the ISP
                                // bypass list.
                                case "isp.bypass" -> {
                                    List<String> list = new ArrayList<>(isp.getBypass().getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(value);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    isp.getBypass().setList(list);
                                    isp.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Same steps, applied to the blocked hostname list.
                                case "hostname.list" -> {
                                    List<String> list = new ArrayList<>(isp.getBlocker().getListHostname());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(value);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    isp.getBlocker().setListHostname(list);
                                    isp.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Same steps, applied to the hostnames excluded from the
                                // known-hostname blocker.
                                case "hostname.excluded" -> {
                                    List<String> list = new ArrayList<>(isp.getBlocker().getKnown().getExcluded());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(value);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    isp.getBlocker().getKnown().setExcluded(list);
                                    isp.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Same steps, applied to the hostname bypass list.
                                case "hostname.bypass" -> {
                                    List<String> list = new ArrayList<>(isp.getBypass().getListHostname());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(value);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    isp.getBypass().setListHostname(list);
                                    isp.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // An unknown target lists the five accepted ISP filter targets.
                                default -> api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                        .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<isp.list/isp.bypass/hostname.list/hostname.excluded/hostname.bypass>")));
                            }
                        }
                        // GeoLocation Configuration
                        case "geolocation" -> {
                            if (value == null || value.isBlank()) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            GeoLocationConfig geo = file.getGeo();
                            if (geo == null) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            // Country targets uppercase the value, so "us" is stored and compared
                            // as "US". ASN targets keep the value as typed.
                            finalValue = target.startsWith("country") ? value.toUpperCase() : value;
                            switch (target) {
                                // Blocked countries. The copy, compare and write-back steps match
                                // the ISP filter cases, but here the normalised value is what gets
                                // stored.
                                case "country.list" -> {
                                    GeoLocationConfig.CountryConfig.BlockerConfig blocker = geo.getCountry().getBlocker();
                                    List<String> list = new ArrayList<>(blocker.getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(finalValue);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    blocker.setList(list);
                                    geo.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Country bypass list, handled the same way.
                                case "country.bypass" -> {
                                    GeoLocationConfig.CountryConfig.BypassConfig bypass = geo.getCountry().getBypass();
                                    List<String> list = new ArrayList<>(bypass.getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(finalValue);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    bypass.setList(list);
                                    geo.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // Blocked ASN list, handled the same way.
                                case "asn.list" -> {
                                    GeoLocationConfig.ASNConfig.BlockerConfig blocker = geo.getASN().getBlocker();
                                    List<String> list = new ArrayList<>(blocker.getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(finalValue);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    blocker.setList(list);
                                    geo.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // ASNs excluded from the known-ASN blocker, handled the same way.
                                case "asn.excluded" -> {
                                    GeoLocationConfig.ASNConfig.BlockerConfig.KnownConfig known = geo.getASN().getBlocker().getKnown();
                                    List<String> list = new ArrayList<>(known.getExcluded());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(finalValue);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    known.setExcluded(list);
                                    geo.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                // ASN bypass list, handled the same way.
                                case "asn.bypass" -> {
                                    GeoLocationConfig.ASNConfig.BypassConfig bypass = geo.getASN().getBypass();
                                    List<String> list = new ArrayList<>(bypass.getList());
                                    boolean changed = false;
                                    if (action.equals("add")) {
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(finalValue));
                                        if (changed) list.add(finalValue);
                                    } else if (action.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(finalValue));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, action.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    bypass.setList(list);
                                    geo.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                default -> api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                        .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<country.list/country.bypass/asn.list/asn.excluded/asn.bypass>")));
                            }
                        }
                        // Here the action argument names the setting and the target argument holds
                        // its new value.
                        case "iplimiter" -> {
                            IPLimiterConfig ipl = file.getIPL();
                            if (ipl == null) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            switch (action) {
                                case "enable" -> {
                                    if (target == null || target.isBlank()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                        return;
                                    }
                                    // Only the words true and false, in any case, are accepted.
                                    // Anything else gets the invalid-value message with the
                                    // allowed options.
                                    if (!(target.equalsIgnoreCase("true") || target.equalsIgnoreCase("false"))) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_ERRORS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<true/false>")));
                                        return;
                                    }
                                    ipl.setEnabled(Boolean.parseBoolean(target));
                                    ipl.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "maximum" -> {
                                    if (target == null || target.isBlank()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                        return;
                                    }
                                    try {
                                        // The maximum must be a positive integer. "0" or "-2"
                                        // raises the same NumberFormatException as "abc" and gets
                                        // the integer hint.
                                        int parsed = Integer.parseInt(target);
                                        if (parsed <= 0) throw new NumberFormatException();
                                        ipl.setMaximum(parsed);
                                        ipl.save();
                                        api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                    } catch (NumberFormatException e) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_VLS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<integer>")));
                                    }
                                }
                                case "time" -> {
                                    if (target == null || target.isBlank()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                        return;
                                    }
                                    // The time is validated by running it through parseTimeToEpoch
                                    // and discarding the result, unless it is DISABLE. It is
                                    // stored uppercased, so "30m" is saved as "30M".
                                    if (!target.equalsIgnoreCase("DISABLE")) {
                                        try {
                                            parseTimeToEpoch(target);
                                        } catch (Throwable ex) {
                                            api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS
                                                    .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                    .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<time: 30m, 1h, 1d, DISABLE>")));
                                            return;
                                        }
                                    }
                                    ipl.setTime(target.toUpperCase());
                                    ipl.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "ignore_bogon" -> {
                                    if (target == null || target.isBlank()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                        return;
                                    }
                                    if (!(target.equalsIgnoreCase("true") || target.equalsIgnoreCase("false"))) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_ERRORS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<true/false>")));
                                        return;
                                    }
                                    ipl.setIgnoreBogon(Boolean.parseBoolean(target));
                                    ipl.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "whitelist.name", "whitelist.ip" -> {
                                    if (target == null) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALIDUSAGE);
                                        return;
                                    }
                                    if (value == null || value.isBlank()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                        return;
                                    }
                                    List<String> list = new ArrayList<>(action.equals("whitelist.name") ? ipl.getWN() : ipl.getWI());
                                    boolean changed = false;
                                    if (target.equals("add")) {
                                        // Duplicate and removal checks ignore letter case, as in
                                        // the other list edits.
                                        changed = list.stream().noneMatch(s -> s.equalsIgnoreCase(value));
                                        if (changed) list.add(value);
                                    } else if (target.equals("remove")) {
                                        changed = list.removeIf(s -> s.equalsIgnoreCase(value));
                                    } else {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_ACTION
                                                .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<add/remove>")));
                                        return;
                                    }
                                    if (!changed) {
                                        api.sendMessage(sender, target.equals("add") ? LANG_SETCONFIG_ALREADY_EXISTS : LANG_SETCONFIG_NOT_FOUND);
                                        return;
                                    }
                                    if (action.equals("whitelist.name")) ipl.setWN(list);
                                    else ipl.setWI(list);
                                    ipl.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                default -> api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module))
                                        .replaceText(config -> config.matchLiteral("{OPTIONS}").replacement("<enable/maximum/time/whitelist.name/whitelist.ip>")));
                            }
                        }
                        // Services Configuration
                        case "service", "services" -> {
                            // Enable and disable take a service name or "all" as the target and
                            // need no value.
                            if (action.equals("enable") || action.equals("disable")) {
                                if (target == null) {
                                    api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS_SERVICES);
                                    return;
                                }
                                boolean enable = action.equals("enable");
                                if (target.equals("all")) {
                                    if (SERVICES_CONFIG.isEmpty()) {
                                        api.sendMessage(sender, LANG_SETCONFIG_EMPTYSERVICES);
                                        return;
                                    }
                                    // Iterate all the services in the hashmap and enable/disable and save it
                                    for (Map.Entry<String, ServiceEntryConfig> entry : SERVICES_CONFIG.entrySet()) {
                                        entry.getValue().setEnabled(enable);
                                        entry.getValue().save();
                                    }
                                } else {
                                    // A service not yet loaded is looked up as
                                    // services/<target>.yml under the plugin folder and loaded on
                                    // demand. For example, target "alpha" reads
                                    // services/alpha.yml.
                                    ServiceEntryConfig config = SERVICES_CONFIG.get(target);
                                    if (config == null) {
                                        Path serviceFile = file.path.resolve("services").resolve(target + ".yml");
                                        if (Files.notExists(serviceFile)) {
                                            api.sendMessage(sender, LANG_SETCONFIG_NOFOUND_SERVICES);
                                            return;
                                        }
                                        loadService(target, serviceFile);
                                        config = SERVICES_CONFIG.get(target);
                                    }
                                    config.setEnabled(enable);
                                    config.save();
                                }
                                api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                return;
                            }
                            // The remaining service actions all need a value.
                            if (value == null || value.isBlank()) {
                                api.sendMessage(sender, LANG_SETCONFIG_NOARGS
                                        .replaceText(config -> config.matchLiteral("{TYPE}").replacement(module)));
                                return;
                            }
                            // Same on-demand loading as above, with a further check in case
                            // loading still leaves no entry.
                            ServiceEntryConfig config = SERVICES_CONFIG.get(target);
                            if (config == null) {
                                Path serviceFile = file.path.resolve("services").resolve(target + ".yml");
                                if (Files.notExists(serviceFile)) {
                                    api.sendMessage(sender, LANG_SETCONFIG_NOFOUND_SERVICES);
                                    return;
                                }
                                loadService(target, serviceFile);
                                config = SERVICES_CONFIG.get(target);
                                if (config == null) {
                                    api.sendMessage(sender, LANG_SETCONFIG_NOFOUND_SERVICES);
                                    return;
                                }
                            }
                            switch (action) {
                                case "setvls" -> {
                                    try {
                                        // The weight must parse as a positive integer. The
                                        // original string is stored, not a normalised form.
                                        int parsed = Integer.parseInt(value);
                                        if (parsed <= 0) throw new NumberFormatException();
                                        config.setVls(value);
                                        config.save();
                                        api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                    } catch (NumberFormatException e) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_VLS
                                                .replaceText(config2 -> config2.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config2 -> config2.matchLiteral("{OPTIONS}").replacement("<positive integer>")));
                                    }
                                }
                                case "seterrors" -> {
                                    if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_ERRORS
                                                .replaceText(config2 -> config2.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config2 -> config2.matchLiteral("{OPTIONS}").replacement("<true/false>")));
                                        return;
                                    }
                                    config.setErrors(Boolean.parseBoolean(value));
                                    config.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "setkey" -> {
                                    config.setKey(value);
                                    config.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "setmodel" -> {
                                    // The model must be JSON, HTML or CONTAINS in any case, and it
                                    // is saved uppercased.
                                    if (!(value.equalsIgnoreCase("JSON") || value.equalsIgnoreCase("HTML") || value.equalsIgnoreCase("CONTAINS"))) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_MODEL
                                                .replaceText(config2 -> config2.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config2 -> config2.matchLiteral("{OPTIONS}").replacement("<JSON/HTML/CONTAINS>")));
                                        return;
                                    }
                                    config.setModel(value.toUpperCase());
                                    config.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                case "seturl" -> {
                                    // Accepts an http or https scheme, a host of letters, digits,
                                    // dots and hyphens, an optional port of up to five digits and
                                    // an optional path. An https value with port 8443 and a path
                                    // passes. An ftp scheme, or a host containing an underscore,
                                    // fails.
                                    if (!value.matches("^(https?|http)://[a-zA-Z0-9.-]+(:[0-9]{1,5})?(/.*)?$")) {
                                        api.sendMessage(sender, LANG_SETCONFIG_INVALID_VALUE_URL
                                                .replaceText(config2 -> config2.matchLiteral("{TYPE}").replacement(module))
                                                .replaceText(config2 -> config2.matchLiteral("{OPTIONS}").replacement("<valid URL>")));
                                        return;
                                    }
                                    config.setUrl(value);
                                    config.save();
                                    api.sendMessage(sender, LANG_SETCONFIG_SUCCESS);
                                }
                                default -> {
                                    api.sendMessage(sender, LANG_SETCONFIG_INVALIDARGS_SERVICES);
                                }
                            }
                        }
                        default -> api.sendMessage(sender, LANG_SETCONFIG_INVALIDUSAGE);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return;
            }

            // Update
            if (args[0].equalsIgnoreCase("update") && hasPermission(sender, "foxav.command.update")) {
                if (length < 2) {
                    api.sendMessage(sender, LANG_UPDATE_INVALIDUSAGE);
                    return;
                }
                // Claims the download flag before the subcommand is even read. Every case below
                // must clear it, either directly or in its completion handler.
                if (!fileDownloading.compareAndSet(false, true)) {
                    api.sendMessage(sender, LANG_UPDATE_ALREADY);
                    return;
                }
                switch (args[1].toLowerCase()) {
                    case "asn" -> {
                        // ASN data is not downloaded: both messages are sent and the flag is
                        // cleared right away.
                        api.sendMessage(sender, LANG_UPDATE_DASN);
                        api.sendMessage(sender, LANG_UPDATE_LICENSE);
                        fileDownloading.set(false);
                        return;
                    }
                    case "ranges" -> {
                        api.sendMessage(sender, LANG_UPDATE_DRANGES);
                        // The loaded ranges are cleared before the download starts, so they stay
                        // empty until the check completes.
                        IPRange.clear();
                        // Allows ten seconds. A timeout completes exceptionally with no cause and
                        // no message, so it is reported as backend down. A failure whose unwrapped
                        // message is exactly "503" is reported as a license problem. finally
                        // clears the flag whatever the outcome.
                        api.getIPR().check(true, true).orTimeout(10, TimeUnit.SECONDS).whenComplete((response, error) -> {
                            try {
                                if (error != null) {
                                    String exception = error.getMessage();
                                    if (error.getCause() != null) exception = error.getCause().getMessage();
                                    api.sendMessage(sender, "503".equals(exception) ? LANG_UPDATE_LICENSE : LANG_UPDATE_BACKENDDOWN);
                                } else {
                                    api.sendMessage(sender, LANG_UPDATE_DLRANGES);
                                }
                            } finally {
                                fileDownloading.set(false);
                            }
                        });
                        return;
                    }
                    case "hostnames" -> {
                        api.sendMessage(sender, LANG_UPDATE_DHOSTNAMES);
                        // Same timeout and error mapping as the range download, applied to
                        // hostname data. The current hostnames are not cleared first.
                        api.getISP().check(true, true).orTimeout(10, TimeUnit.SECONDS).whenComplete((response, error) -> {
                            try {
                                if (error != null) {
                                    String exception = error.getMessage();
                                    if (error.getCause() != null) exception = error.getCause().getMessage();
                                    api.sendMessage(sender, "503".equals(exception) ? LANG_UPDATE_LICENSE : LANG_UPDATE_BACKENDDOWN);
                                } else {
                                    api.sendMessage(sender, LANG_UPDATE_DLHOSTNAMES);
                                }
                            } finally {
                                fileDownloading.set(false);
                            }
                        });
                        return;
                    }
                    case "plugin" -> {
                        api.sendMessage(sender, LANG_UPDATE_DJAR);
                        // Get latest version
                        AutoUpdater.update(true).orTimeout(10, TimeUnit.SECONDS).whenComplete((response, error) -> {
                            try {
                                if (error != null) {
                                    String exception = error.getMessage();
                                    if (error.getCause() != null) exception = error.getCause().getMessage();
                                    api.sendMessage(sender, "503".equals(exception) ? LANG_UPDATE_LICENSE : LANG_UPDATE_BACKENDDOWN);
                                } else {
                                    api.sendMessage(sender, LANG_UPDATE_DLJAR);
                                }
                            } finally {
                                fileDownloading.set(false);
                            }
                        });
                        return;
                    }
                    default -> {
                        // An unknown target releases the flag before the usage message.
                        fileDownloading.set(false);
                        api.sendMessage(sender, LANG_UPDATE_INVALIDUSAGE);
                        return;
                    }
                }
            }
            // Reached when no branch handled the call, including when the sender lacked the
            // permission for the named subcommand.
            sendHelp(sender);
        }, FoxGateAPI.THREAD);
    }

    /**
     * Asks the loader of the running platform. An unknown platform or any exception counts as no
     * permission.
     */
    private boolean hasPermission(Object user, String permission) {
        try {
            return switch (PlatformType.getPlatform()) {
                case BUKKIT -> Loader.INSTANCE.hasPermission(user, permission);
                case BUNGEECORD -> valvolix.foxgate.proxy.bungee.Loader.INSTANCE.hasPermission(user, permission);
                case NUKKIT -> valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.hasPermission(user, permission);
                case VELOCITY -> valvolix.foxgate.proxy.velocity.Loader.INSTANCE.hasPermission(user, permission);
                case WATERDOGPE -> valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.hasPermission(user, permission);
                case HYTALE -> valvolix.foxgate.proxy.hytale.Loader.INSTANCE.hasPermission(user, permission);
                default -> false;
            };
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Sends the help on a fresh virtual thread, in this order: a blank line and two header lines,
     * a blank line, each permitted command, then, only if at least one command was shown, a blank
     * line and the version, and finally the header with the links and a blank line.
     */
    public void sendHelp(Object sender) {
        Thread.startVirtualThread(() -> {
            api.sendMessage(sender, HELP_HEADER_EMPTY, true);
            api.sendMessage(sender, HELP_HEADER_1);
            api.sendMessage(sender, HELP_HEADER_2);
            api.sendMessage(sender, HELP_HEADER_EMPTY, true);

            boolean show_version = false;
            for (cmdEntries cmd : CMDS) {
                if (hasPermission(sender, cmd.permission())) {
                    String commandList = cmd.syntax();
                    // The click suggestion takes the first two space-separated tokens of the
                    // syntax with their tags stripped. For example, "<gray>/foxgate</gray>
                    // <white>add ..." suggests "/foxgate add".
                    String commandBuild = commandList.split(" ")[0] + " " + commandList.split(" ")[1];
                    Component message = ColorAPI.component(" <dark_gray>▪ " + commandList,
                            HoverEvent.showText(cmd.hover().get()),
                            ClickEvent.suggestCommand(ColorAPI.stripColor(commandBuild)));
                    api.sendMessage(sender, message);
                    show_version = true;
                }
            }

            if (show_version) {
                api.sendMessage(sender, HELP_HEADER_EMPTY, true);
                api.sendMessage(sender, HELP_HEADER_VERSION);
            }
            api.sendMessage(sender, HELP_HEADER_3);
            api.sendMessage(sender, HELP_HEADER_EMPTY, true);
        });
    }

    /**
     * Returns an absolute time: the current epoch milliseconds plus every part of the input. Each
     * part is a whole number followed by a lowercase unit, s, m, h or d. "1h 30m" gives now plus
     * 3_600_000 plus 1_800_000. An unknown unit, such as "30M" or "5", throws. A missing or
     * negative number also throws, after being rewrapped as an invalid-value error.
     */
    public long parseTimeToEpoch(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Time string cannot be null or blank");
        }
        long total = System.currentTimeMillis();
        for (String part : input.strip().split("\\s+")) {
            if (part.isEmpty()) continue;
            char unit = part.charAt(part.length() - 1);
            String numberPart = part.substring(0, part.length() - 1);
            long multiplier = switch (unit) {
                case 's' -> MILLIS_PER_SECOND;
                case 'm' -> MILLIS_PER_MINUTE;
                case 'h' -> MILLIS_PER_HOUR;
                case 'd' -> MILLIS_PER_DAY;
                default -> throw new IllegalArgumentException("Invalid time unit '" + unit + "' in: " + part);
            };
            try {
                long value = Long.parseLong(numberPart);
                if (value < 0) throw new IllegalArgumentException("Time value cannot be negative: " + part);
                total += value * multiplier;
            } catch (Throwable e) {
                throw new IllegalArgumentException("Invalid time value in: " + part, e);
            }
        }
        return total;
    }

    /**
     * A null or blank pattern uses the default formatter. An invalid pattern also falls back to
     * it, so the method always returns text.
     */
    public String formatEpochToDate(long epochMillis, String pattern) {
        try {
            DateTimeFormatter format = (pattern != null && !pattern.isBlank())
                    ? DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(ZoneId.systemDefault())
                    : DEFAULT_FORMATTER;
            return format.format(Instant.ofEpochMilli(epochMillis));
        } catch (Throwable e) {
            return DEFAULT_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
        }
    }

    /**
     * Returns the time left as "1d 1h 1m 1s"-style text, leaving out zero units. For example,
     * 90_061_000 ms gives 90061 s, which is 1 day, 1 hour, 1 minute and 1 second. A null or
     * already passed expiry returns "permanent". Less than one second left gives an empty string.
     */
    public String formatRemainingTime(Long expirationEpoch) {
        if (expirationEpoch == null) return "permanent";
        long remaining = expirationEpoch - System.currentTimeMillis();
        if (remaining <= 0) return "permanent";
        long totalSeconds = remaining / MILLIS_PER_SECOND;
        long seconds = totalSeconds % 60;
        long totalMinutes = totalSeconds / 60;
        long minutes = totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        long hours = totalHours % 24;
        long days = totalHours / 24;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(days).append("d ");
        if (hours > 0) builder.append(hours).append("h ");
        if (minutes > 0) builder.append(minutes).append("m ");
        if (seconds > 0) builder.append(seconds).append("s");
        return builder.toString().strip();
    }

    /**
     * Reports only the largest whole unit that has elapsed. 7_200_000 ms gives "2 hours", and
     * 3_599_000 ms gives "59 minutes". Future times are clamped to zero. The singular word is used
     * for both 0 and 1, so zero elapsed reads "0 second". A null word falls back to the English
     * unit name.
     */
    public String formatTimeAgo(long pastEpoch,
                                String daySingular, String dayPlural,
                                String hourSingular, String hourPlural,
                                String minuteSingular, String minutePlural,
                                String secondSingular, String secondPlural) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - pastEpoch);
        long seconds = elapsed / MILLIS_PER_SECOND;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        String dS = daySingular != null ? daySingular : "day";
        String dP = dayPlural != null ? dayPlural : "days";
        String hS = hourSingular != null ? hourSingular : "hour";
        String hP = hourPlural != null ? hourPlural : "hours";
        String mS = minuteSingular != null ? minuteSingular : "minute";
        String mP = minutePlural != null ? minutePlural : "minutes";
        String sS = secondSingular != null ? secondSingular : "second";
        String sP = secondPlural != null ? secondPlural : "seconds";
        if (days > 0) return days + " " + (days > 1 ? dP : dS);
        if (hours > 0) return hours + " " + (hours > 1 ? hP : hS);
        if (minutes > 0) return minutes + " " + (minutes > 1 ? mP : mS);
        return seconds + " " + (seconds > 1 ? sP : sS);
    }

    /**
     * Fills one alts line. An online user gets the online text with their current address instead
     * of a time-ago phrase. {SIMILAR} is always blanked.
     */
    public Component formatAltEntry(String user, long lastConnection, boolean online, Component text, String time) {
        String formattedTime = formatEpochToDate(lastConnection, time);
        String timeAgo = online ? LANG_ALTS_ONLINE.replace("{IP}", api.getAddress(user)) : formatTimeAgo(lastConnection, LANG_ALTS_DAY, LANG_ALTS_PLURAL_DAY, LANG_ALTS_HOUR, LANG_ALTS_PLURAL_HOUR, LANG_ALTS_MINUTE, LANG_ALTS_PLURAL_MINUTE, LANG_ALTS_SECOND, LANG_ALTS_PLURAL_SECOND);
        return text.replaceText(config -> config.matchLiteral("{NAME}").replacement(user))
                .replaceText(config -> config.matchLiteral("{TIME}").replacement(formattedTime))
                .replaceText(config -> config.matchLiteral("{TIME_AGO}").replacement(ColorAPI.component(timeAgo)))
                .replaceText(config -> config.matchLiteral("{SIMILAR}").replacement(""));
    }

    /**
     * Reads the user-to-last-connection map for the address and sorts it newest first. A user
     * counts as online when the name is in the current online set, and a null set counts as nobody
     * online.
     */
    public List<Component> getAlts(String ip) {
        Map<String, Long> alts = api.getCache().getAltsFromIP(ip);
        if (alts == null || alts.isEmpty()) return Collections.emptyList();
        Set<String> onlineUsers = api.getOnlinePlayers();
        if (onlineUsers == null) onlineUsers = Set.of();
        Set<String> onlinePlayers = onlineUsers;
        return alts.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .map(entry -> formatAltEntry(entry.getKey(), entry.getValue(), onlinePlayers.contains(entry.getKey()), CommandBuild.LANG_ALTS_OUTPUT, CommandBuild.LANG_ALTS_FORMAT))
                .collect(Collectors.toList());
    }

    /**
     * An empty list gives the invalid-check message for the address. Otherwise the entries are
     * joined with a line break and a space and placed into the info template, with country and ASN
     * fixed at N/A.
     */
    public Component buildAlts(String ip, List<Component> found) {
        if (found.isEmpty()) return LANG_ALTS_INVALIDCHECK.replaceText(b -> b.matchLiteral("{IP}").replacement(ip));
        String isp = ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A";
        String hostname = ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A";
        String geoC = "N/A";
        String geoA = "N/A";
        Component text = Component.empty();
        for (int i = 0; i < found.size(); i++) {
            if (i > 0) text = text.append(ColorAPI.component("\n "));
            text = text.append(found.get(i));
        }
        final Component finalText = text;
        return LANG_ALTS_INFO
                .replaceText(b -> b.matchLiteral("{IP}").replacement(ip))
                .replaceText(b -> b.matchLiteral("{ISP}").replacement(isp))
                .replaceText(b -> b.matchLiteral("{HOSTNAME}").replacement(hostname))
                .replaceText(b -> b.matchLiteral("{ALTS}").replacement(finalText))
                .replaceText(b -> b.matchLiteral("{GEO_ASN}").replacement(geoA))
                .replaceText(b -> b.matchLiteral("{GEO_COUNTRY}").replacement(geoC));
    }

    /**
     * Accepts a real address, or a pattern of two to four dot-separated groups of digits and
     * asterisks. "192.168.*.*" and "10.0" count as IPs. "Steve" and a lone "*" do not.
     */
    private boolean isIP(String s) {
        if (InetAddresses.isInetAddress(s)) return true;
        return s.matches("^[\\d*]+(?:\\.[\\d*]+){1,3}$");
    }
}
