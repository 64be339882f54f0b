/*
 * Builds tab-completion suggestions for the command's arguments and passes each candidate to a
 * consumer supplied by the caller. tabBuilder picks one branch from the number of words typed and
 * the first word. It filters either a fixed list or live data (cached IPs and names, online
 * players, whitelist entries, service files, config lists) against the lowercased last word. Each
 * branch first checks that command's permission through hasPermission, which asks the loader of
 * the running platform. getValues reads the current config lists so that setconfig remove can
 * offer entries that already exist.
 */
package valvolix.foxgate.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import valvolix.foxgate.proxy.bukkit.Loader;
import valvolix.foxgate.utils.configuration.GeoLocationConfig;
import valvolix.foxgate.utils.configuration.IPLimiterConfig;
import valvolix.foxgate.utils.configuration.ISPFilterConfig;

public class CommandTabBuild extends FoxPlayer {

    /**
     * Captured once at construction. Cached IPs, cached names, online players and the whitelist
     * all come through it, while config lists and service files come from SharedFunctions.file.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    /**
     * Pairs a top-level subcommand with the permission node the user must hold for it to be
     * suggested.
     */
    private record CommandPermission(String command, String permission) {
    }

    /**
     * Suggestions appear in this order. debug, dwdebug, tgdebug and vkdebug share one node, so one
     * grant shows all four.
     */
    private static final List<CommandPermission> MAIN_COMMANDS = Arrays.asList(
            new CommandPermission("help", "foxav.command.help"),
            new CommandPermission("reload", "foxav.command.reload"),
            new CommandPermission("verbose", "foxav.command.verbose"),
            new CommandPermission("add", "foxav.command.add"),
            new CommandPermission("alts", "foxav.command.alts"),
            new CommandPermission("remove", "foxav.command.remove"),
            new CommandPermission("db", "foxav.command.db"),
            new CommandPermission("setconfig", "foxav.command.setconfig"),
            new CommandPermission("status", "foxav.command.status"),
            new CommandPermission("check", "foxav.command.check"),
            new CommandPermission("clearcache", "foxav.command.clearcache"),
            new CommandPermission("whitelist", "foxav.command.whitelist"),
            new CommandPermission("debug", "foxav.command.debug"),
            new CommandPermission("update", "foxav.command.update"),
            new CommandPermission("dwdebug", "foxav.command.debug"),
            new CommandPermission("tgdebug", "foxav.command.debug"),
            new CommandPermission("vkdebug", "foxav.command.debug")
    );

    /**
     * Offered as the third word of add, with the same entries as DEBUG_OPTIONS kept in a separate
     * list.
     */
    private static final List<String> ADD_OPTIONS = List.of(
            "allow",
            "deny",
            "country",
            "asn",
            "isp",
            "ipr",
            "ipr_tor",
            "ipr_proxy",
            "ipr_residential"
    );
    private static final List<String> CHECK_OPTION = List.of(
            "--modules"
    );
    private static final List<String> FORCE_OPTION = List.of(
            "--force"
    );
    private static final List<String> DB_OPTIONS = List.of(
            "purge",
            "reconnect"
    );
    private static final List<String> WHITELIST_ACTIONS = List.of(
            "add",
            "remove",
            "info",
            "purge"
    );
    /**
     * Each entry carries its own double quotes, so it matches only once the typed word starts with
     * a quote; typing "t offers "Trusted user.".
     */
    private static final List<String> WHITELIST_REASONS = List.of(
            "\"Reason\"",
            "\"Trusted user.\"",
            "\"Wrongly detection.\"",
            "\"Dynamic IP.\"",
            "\"N/A\""
    );
    /**
     * Offered for the fifth word of whitelist add and for every word after it, because that branch
     * matches on args.length >= 5.
     */
    private static final List<String> DURATION_OPTIONS = List.of(
            "30d",
            "7d",
            "3d",
            "1d",
            "3h",
            "15m",
            "30s",
            "permanent"
    );
    private static final List<String> DEBUG_OPTIONS = List.of(
            "allow",
            "deny",
            "country",
            "asn",
            "isp",
            "ipr",
            "ipr_tor",
            "ipr_proxy",
            "ipr_residential"
    );
    private static final List<String> UPDATE_OPTIONS = List.of(
            "asn",
            "plugin",
            "ranges",
            "hostnames"
    );

    /**
     * Second word of setconfig. The module chosen here selects the action list for the third word
     * and the target handling for the fourth.
     */
    private static final List<String> SETCONFIG_MODULES = List.of(
            "geolocation",
            "ispfilter",
            "service",
            "iplimiter"
    );
    private static final List<String> SETCONFIG_ACTIONS_LISTS = List.of(
            "add",
            "remove"
    );
    private static final List<String> SETCONFIG_ACTIONS_SERVICE = List.of(
            "enable",
            "disable",
            "setkey",
            "setvls",
            "seterrors",
            "setmodel",
            "seturl"
    );
    /**
     * Written in upper case, so the setmodel branch lowercases each entry before comparing it with
     * the lowercased typed text.
     */
    private static final List<String> SETCONFIG_SERVICE_SETMODEL_VALUES = List.of(
            "JSON",
            "HTML",
            "CONTAINS"
    );
    private static final List<String> SETCONFIG_SERVICE_SETERRORS_VALUES = List.of(
            "true",
            "false"
    );
    /**
     * These strings must match the geolocation case labels in getValues, or remove completion at
     * the fifth word finds no existing values.
     */
    private static final List<String> SETCONFIG_GEO_TARGETS = List.of(
            "country.list",
            "country.bypass",
            "asn.list",
            "asn.excluded",
            "asn.bypass"
    );
    /**
     * These strings must match the ispfilter case labels in getValues, or remove completion at the
     * fifth word finds no existing values.
     */
    private static final List<String> SETCONFIG_ISP_TARGETS = List.of(
            "isp.list",
            "isp.bypass",
            "hostname.list",
            "hostname.excluded",
            "hostname.bypass"
    );
    /**
     * Third word of setconfig iplimiter. Which entry was chosen decides what the fourth word
     * offers.
     */
    private static final List<String> SETCONFIG_IPL_ACTIONS = List.of(
            "enable",
            "maximum",
            "ignore_bogon",
            "time",
            "whitelist.name",
            "whitelist.ip"
    );
    private static final List<String> SETCONFIG_IPL_ACTIONS_LISTS = List.of(
            "add",
            "remove"
    );
    private static final List<String> SETCONFIG_IPL_BOOLEAN_VALUES = List.of(
            "true",
            "false"
    );

    // Unsupported platforms deny; a failing permission lookup denies
    private boolean hasPermission(Object user, String permission) {
        try {
            // Only the loader singleton of the platform that PlatformType reports is asked.
            return switch (PlatformType.getPlatform()) {
                case BUKKIT -> Loader.INSTANCE.hasPermission(user, permission);
                case BUNGEECORD -> valvolix.foxgate.proxy.bungee.Loader.INSTANCE.hasPermission(user, permission);
                case NUKKIT -> valvolix.foxgate.proxy.nukkit.Loader.INSTANCE.hasPermission(user, permission);
                case VELOCITY -> valvolix.foxgate.proxy.velocity.Loader.INSTANCE.hasPermission(user, permission);
                case WATERDOGPE -> valvolix.foxgate.proxy.waterdogpe.Loader.INSTANCE.hasPermission(user, permission);
                case HYTALE -> valvolix.foxgate.proxy.hytale.Loader.INSTANCE.hasPermission(user, permission);
                default -> false;
            };
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Candidates go straight to suggest as they are produced, so the caller receives them in
     * branch order. args holds the words after the command, and the last one may be partial.
     * Branches are tried top to bottom and the first one that matches decides, so an earlier
     * branch wins whenever two share a word count and a first word.
     */
    public void tabBuilder(Object user, String[] args, Consumer<String> suggest) {
        // Lowercased with a fixed English locale so matching does not depend on the server's
        // default locale. Candidates are lowercased the same way, so typing RE gives re and
        // matches reload and remove.
        final String lastArg = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ENGLISH);

        // Keeps insertion order and drops duplicates, so an entry found in two sources is offered
        // once, at the place it was first found.
        final Set<String> found = new LinkedHashSet<>();

        // With no words typed yet, every permitted subcommand is offered with no prefix filter.
        if (args.length == 0) {
            MAIN_COMMANDS.stream()
                    .filter(cmd -> hasPermission(user, cmd.permission))
                    .map(cmd -> cmd.command)
                    .forEach(suggest);
            return;
        }

        // 1 arg: first action (command)
        if (args.length <= 1) {
            // args.length is 1 here, so the prefix is the first word. Commands the user lacks
            // permission for are dropped before the prefix test.
            final String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ENGLISH);

            MAIN_COMMANDS.stream()
                    .filter(cmd -> hasPermission(user, cmd.permission))
                    .map(cmd -> cmd.command)
                    .filter(cmd -> cmd.toLowerCase(Locale.ENGLISH).startsWith(prefix))
                    .forEach(suggest);

            return;
        }

        // 2 args: [remove, alts, status] + <IP>/<name>
        else if (args.length == 2 && (
                args[0].equalsIgnoreCase("remove") && hasPermission(user, "foxav.command.remove") ||
                        args[0].equalsIgnoreCase("alts") && hasPermission(user, "foxav.command.alts") ||
                        args[0].equalsIgnoreCase("status") && hasPermission(user, "foxav.command.status")
        )) {
            // IPs and names are read in separate try blocks, so a failure in one source still lets
            // the other contribute.
            try {
                api.getDatabase().getCachedIPs().stream()
                        .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(found::add);
            } catch (final Throwable ignored) {
            }

            try {
                api.getCache().getName().stream()
                        .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(found::add);
            } catch (final Throwable ignored) {
            }

            // When neither source matches, an <IP> placeholder is offered instead of nothing.
            if (found.isEmpty()) {
                suggest.accept("<IP>");
            } else {
                found.forEach(suggest);
            }

            return;
        }

        // 3 args: [check] <name> + --modules
        else if (args.length == 3
                && args[0].equalsIgnoreCase("check")
                && hasPermission(user, "foxav.command.check")
        ) {
            // Reached only by check with exactly three words; check name --m offers --modules.
            CHECK_OPTION.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 3 args: [add] <IP> + {allow, deny, country, asn, isp, ipr, ...}
        else if (args.length == 3
                && args[0].equalsIgnoreCase("add")
                && hasPermission(user, "foxav.command.add")
        ) {
            // Only add with exactly three words gets these actions; add with two words is handled
            // by the player branch further down.
            ADD_OPTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 4 args: [add] <IP> {allow, deny, country, asn, isp, ipr, ...} + --force
        else if (args.length == 4
                && args[0].equalsIgnoreCase("add")
                && hasPermission(user, "foxav.command.add")
        ) {
            // The fourth word of add is always offered --force, whatever action the third word
            // named.
            FORCE_OPTION.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 2 args: [db] + [purge, reconnect]
        else if (args.length == 2
                && args[0].equalsIgnoreCase("db")
                && hasPermission(user, "foxav.command.db")
        ) {
            // Second word of db.
            DB_OPTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 2 args: [whitelist] + [add, remove, info, purge]
        else if (args.length == 2
                && args[0].equalsIgnoreCase("whitelist")
                && hasPermission(user, "foxav.command.whitelist")
        ) {
            // Second word of whitelist. Only remove, info and add lead to value completion at the
            // third word.
            WHITELIST_ACTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 3 args: [whitelist] [add, remove, info] + <IP>/<name>
        else if (args.length == 3
                && args[0].equalsIgnoreCase("whitelist")
                && hasPermission(user, "foxav.command.whitelist")
        ) {
            // If no whitelist is available, nothing is suggested, not even a placeholder.
            if (api.getWhitelist() == null) return;

            // Lowercased so REMOVE or Info take the same path. Other actions such as purge leave
            // this branch without returning and end at the <option> hint at the bottom.
            final String whitelistAction = args[1].toLowerCase();

            // Whitelist remove/info: complete whitelisted IPs and names
            if (whitelistAction.equals("remove") || whitelistAction.equals("info")) {
                // Both lists are read by key. Matches go into found, so an entry present in both
                // lists is offered once.
                final List<String> whitelistIps = api.getWhitelist().getWhitelist("ips");
                final List<String> whitelistNames = api.getWhitelist().getWhitelist("names");

                whitelistIps.stream()
                        .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(found::add);

                whitelistNames.stream()
                        .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(found::add);

                if (found.isEmpty()) {
                    suggest.accept("<IP>");
                } else {
                    found.forEach(suggest);
                }
                return;
            }

            // Whitelist add: suggest cached IPs and names not yet whitelisted
            if (whitelistAction.equals("add")) {
                final List<String> wlIps = api.getWhitelist().getWhitelist("ips");
                final List<String> wlNames = api.getWhitelist().getWhitelist("names");
                // Merging IPs and names into one set lets each candidate be checked against both
                // lists with a single exact, case-sensitive lookup.
                final Set<String> allWhitelisted = new HashSet<>(wlIps);
                allWhitelisted.addAll(wlNames);

                // IPs from db that are not yet whitelisted
                try {
                    api.getDatabase().getCachedIPs().stream()
                            .filter(ip -> !allWhitelisted.contains(ip))
                            .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                            .forEach(found::add);
                } catch (final Exception ignored) {
                }

                // Names that are not yet whitelisted
                try {
                    api.getCache().getName().stream()
                            .filter(n -> !allWhitelisted.contains(n))
                            .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                            .forEach(found::add);
                } catch (final Exception ignored) {
                }

                if (found.isEmpty()) {
                    suggest.accept("<IP>");
                } else {
                    found.forEach(suggest);
                }

                return;
            }
        }

        // 4 args: [whitelist] [add] <IP> <Reason>
        else if (args.length == 4
                && args[0].equalsIgnoreCase("whitelist")
                && args[1].equalsIgnoreCase("add")
                && hasPermission(user, "foxav.command.whitelist")
        ) {
            // Fourth word of whitelist add. The quoted entries match only once a quote has been
            // typed.
            WHITELIST_REASONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 5+ args: [whitelist] [add] <IP> <Reason> <Duration>
        else if (args.length >= 5
                && args[0].equalsIgnoreCase("whitelist")
                && args[1].equalsIgnoreCase("add")
                && hasPermission(user, "foxav.command.whitelist")
        ) {
            // Every word from the fifth onward gets the duration list again, because this branch
            // has no upper bound on the word count.
            DURATION_OPTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 2 args: [add, check] <player>
        else if (args.length == 2 && (
                args[0].equalsIgnoreCase("add") && hasPermission(user, "foxav.command.add") ||
                        args[0].equalsIgnoreCase("check") && hasPermission(user, "foxav.command.check")
        )) {

            // Reached by add or check with two words. Online players are collected first and
            // cached names second; the ordered set keeps that order and drops a name that appears
            // in both. Null entries are removed before lowercasing.
            api.getOnlinePlayers().stream()
                    .filter(Objects::nonNull)
                    .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(found::add);

            try {
                api.getCache().getName().stream()
                        .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(found::add);
            } catch (final Exception ignored) {
            }

            if (found.isEmpty()) {
                suggest.accept("<IP>");
            } else {
                found.forEach(suggest);
            }

            return;
        }

        // 2 args: [dwdebug, tgdebug, vkdebug] {allow, deny, country, asn, isp, ipr, ...}
        else if (args.length == 2 && (
                args[0].equalsIgnoreCase("dwdebug") ||
                        args[0].equalsIgnoreCase("tgdebug") ||
                        args[0].equalsIgnoreCase("vkdebug")
                ) && hasPermission(user, "foxav.command.debug")
        ) {
            // Second word of the three debug variants. All three require the shared debug node.
            DEBUG_OPTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // 2 args: [update] + {asn, plugin, ranges, hostnames}
        else if (args.length == 2
                && args[0].equalsIgnoreCase("update")
                && hasPermission(user, "foxav.command.update")
        ) {
            // Second word of update.
            UPDATE_OPTIONS.stream()
                    .filter(o -> o.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(suggest);
            return;
        }

        // ==================== SETCONFIG AUTOCOMPLETE ====================
        else if (args[0].equalsIgnoreCase("setconfig")
                && hasPermission(user, "foxav.command.setconfig")
        ) {
            // Arg 2: module
            if (args.length == 2) {
                // The module names are already lowercase, so they are compared with lastArg
                // without lowercasing them.
                SETCONFIG_MODULES.stream()
                        .filter(m -> m.startsWith(lastArg))
                        .forEach(suggest);
                return;
            }

            // Arg 3: module + action
            final String mod = args[1].toLowerCase();
            if (args.length == 3) {
                // mod is the lowercased second word. geolocation, ispfilter and any unknown module
                // all get the add/remove pair.
                final List<String> actions = switch (mod) {
                    case "service" -> SETCONFIG_ACTIONS_SERVICE;
                    case "iplimiter" -> SETCONFIG_IPL_ACTIONS;
                    default -> SETCONFIG_ACTIONS_LISTS;
                };
                actions.stream()
                        .filter(a -> a.startsWith(lastArg))
                        .forEach(suggest);
                return;
            }

            // Arg 4: target (for *.list/*.bypass/*.excluded), service name (for service) or list action (for iplimiter whitelists)
            if (args.length == 4) {
                // Each module reads the fourth word differently. An unknown module suggests
                // nothing, and the method still returns.
                switch (mod) {
                    case "geolocation" -> SETCONFIG_GEO_TARGETS.stream()
                            .filter(t -> t.startsWith(lastArg))
                            .forEach(suggest);
                    case "ispfilter" -> SETCONFIG_ISP_TARGETS.stream()
                            .filter(t -> t.startsWith(lastArg))
                            .forEach(suggest);
                    case "service" -> {
                        // Lists the .yml files in the services folder under the configured path
                        // and offers each name with .yml removed, so example.yml becomes example.
                        // A missing folder or a read error only skips these suggestions. The
                        // try-with-resources closes the directory stream.
                        try (final Stream<Path> stream = Files.list(SharedFunctions.file.path.resolve("services"))) {
                            stream.filter(p -> p.toString().endsWith(".yml"))
                                    .map(p -> p.getFileName().toString().replace(".yml", ""))
                                    .filter(n -> n.startsWith(lastArg))
                                    .forEach(suggest);
                        } catch (final Throwable ignored) {
                        }

                        // all is added after the file names, for enable and disable only, and it
                        // is not filtered by prefix.
                        final String action = args[2].toLowerCase();
                        if (action.equals("enable") || action.equals("disable")) {
                            suggest.accept("all");
                        }
                    }
                    case "iplimiter" -> {
                        final String iplAction = args[2].toLowerCase();
                        // iplimiter actions not listed here, and unknown ones, add nothing.
                        switch (iplAction) {
                            case "enable", "ignore_bogon" -> SETCONFIG_IPL_BOOLEAN_VALUES.stream()
                                    .filter(v -> v.startsWith(lastArg))
                                    .forEach(suggest);
                            // Only a placeholder is offered here; no concrete values are listed.
                            case "maximum", "time" -> suggest.accept("<time>");
                            case "whitelist.name", "whitelist.ip" -> SETCONFIG_IPL_ACTIONS_LISTS.stream()
                                    .filter(t -> t.startsWith(lastArg))
                                    .forEach(suggest);
                        }
                    }
                }
                return;
            }

            // Arg 5: value hint
            if (args.length == 5) {
                // service actions missing from this switch, such as enable and disable, suggest
                // nothing at the fifth word.
                if (mod.equals("service")) {
                    final String action = args[2].toLowerCase();
                    switch (action) {
                        case "setkey", "setvls", "seturl" -> suggest.accept("<value>");
                        case "seterrors" -> SETCONFIG_SERVICE_SETERRORS_VALUES.stream()
                                .filter(v -> v.startsWith(lastArg))
                                .forEach(suggest);
                        // Each entry is lowercased before the comparison, so typing js offers JSON
                        // in its original case.
                        case "setmodel" -> SETCONFIG_SERVICE_SETMODEL_VALUES.stream()
                                .filter(v -> v.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                                .forEach(suggest);
                    }
                } else {
                    // iplimiter: whitelist.name/whitelist.ip <add/remove> <value>
                    final String target = args[mod.equals("iplimiter") ? 2 : 3].toLowerCase();
                    // Word order differs by module. For iplimiter the target is the third word and
                    // the action the fourth, as in setconfig iplimiter whitelist.ip remove. For
                    // other modules the action is third and the target fourth, as in setconfig
                    // geolocation remove country.list.
                    final String action = args[mod.equals("iplimiter") ? 3 : 2].toLowerCase();
                    // Only remove lists existing entries, since only those can be removed. add and
                    // any other action get a <value> placeholder.
                    if (action.equals("remove")) {
                        final List<String> existing = getValues(mod, target, action);
                        // An empty list, from an unknown target or a config list with nothing in
                        // it, gets a placeholder. When entries exist but none match the prefix,
                        // nothing is suggested.
                        if (existing.isEmpty()) {
                            suggest.accept("<value>");
                        } else {
                            existing.stream()
                                    .filter(v -> v.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                                    .forEach(suggest);
                        }
                    } else {
                        suggest.accept("<value>");
                    }
                }
                return;
            }

            // Arg 6: value hint for 6-arg iplimiter commands
            if (args.length == 6) {
                // Only iplimiter has a sixth-word hint, with the target read from the fourth word
                // and the action from the fifth. Other modules suggest nothing and return.
                if (mod.equals("iplimiter")) {
                    final String target = args[3].toLowerCase();
                    final String action = args[4].toLowerCase();
                    if (action.equals("remove")) {
                        final List<String> existing = getValues("iplimiter", target, action);
                        if (existing.isEmpty()) {
                            suggest.accept("<value>");
                        } else {
                            existing.stream()
                                    .filter(v -> v.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                                    .forEach(suggest);
                        }
                    } else {
                        suggest.accept("<value>");
                    }
                }
                return;
            }
        }

        // Reached when no branch returned. Examples are whitelist purge with three words, an
        // unknown first word, a subcommand whose permission check failed, or setconfig with seven
        // or more words.
        if (found.isEmpty()) {
            suggest.accept("<option>");
        } else {
            found.forEach(suggest);
        }
    }

    /**
     * Returns a list of the entries stored under the given module and target. It returns an empty
     * list when the module or target is unknown or when that module's config is not loaded.
     */
    private List<String> getValues(final String module, final String target, final String action) {
        try {
            return switch (module) {
                case "geolocation" -> {
                    // The config is fetched on every call, so suggestions follow whatever
                    // configuration is loaded at that moment.
                    final GeoLocationConfig geo = SharedFunctions.file.getGeo();
                    if (geo == null)
                        yield List.of();
                    yield switch (target) {
                        // Each list is copied into a new ArrayList, so the caller streams a
                        // snapshot rather than the config's own collection.
                        case "country.list" -> new ArrayList<>(geo.getCountry().getBlocker().getList());
                        case "country.bypass" -> new ArrayList<>(geo.getCountry().getBypass().getList());
                        case "asn.list" -> new ArrayList<>(geo.getASN().getBlocker().getList());
                        case "asn.excluded" -> new ArrayList<>(geo.getASN().getBlocker().getKnown().getExcluded());
                        case "asn.bypass" -> new ArrayList<>(geo.getASN().getBypass().getList());
                        default -> List.of();
                    };
                }
                case "ispfilter" -> {
                    final ISPFilterConfig isp = SharedFunctions.file.getISP();
                    if (isp == null)
                        yield List.of();
                    yield switch (target) {
                        case "isp.list" -> new ArrayList<>(isp.getBlocker().getList().getList());
                        case "isp.bypass" -> new ArrayList<>(isp.getBypass().getList());
                        case "hostname.list" -> new ArrayList<>(isp.getBlocker().getListHostname());
                        case "hostname.excluded" -> new ArrayList<>(isp.getBlocker().getKnown().getExcluded());
                        case "hostname.bypass" -> new ArrayList<>(isp.getBypass().getListHostname());
                        default -> List.of();
                    };
                }
                case "iplimiter" -> {
                    final IPLimiterConfig ipl = SharedFunctions.file.getIPL();
                    if (ipl == null)
                        yield List.of();
                    yield switch (target) {
                        case "whitelist.name" -> new ArrayList<>(ipl.getWN());
                        case "whitelist.ip" -> new ArrayList<>(ipl.getWI());
                        default -> List.of();
                    };
                }
                default -> List.of();
            };
        } catch (final Throwable ignored) {
            // Any exception or error along a config getter chain gives an empty list, which
            // tabBuilder turns into a <value> placeholder.
            return List.of();
        }
    }
}
