// Stand-in for the BungeeCord proxy (the implementation of the served net.md_5.bungee.api.ProxyServer), for running
// FoxGate outside a proxy. Only what FoxGate, the real PluginManager and the host example/tests call; the rest throws.
package net.md_5.bungee;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;

/**
 * The proxy: the real PluginManager (plugins, event bus, commands), the console and the connected players.
 */
public class StandInProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final File pluginsFolder;

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /**
     * Stand-in: a client logs in. The pre-login event is called as the proxy's InitialHandler does, and this waits
     * until every intent registered on it is completed; when it ends not cancelled, the player is connected.
     *
     * @return the event, holding the cancelled state and the reason.
     */
    public PreLoginEvent login(String name, String ip, UUID uuid) throws Exception {
        // The socket address always carries port 0 here, unlike a real proxy connection, which
        // reports the client's remote port.
        Client client = new Client(name, new InetSocketAddress(InetAddress.getByName(ip), 0), uuid);
        CompletableFuture<PreLoginEvent> done = new CompletableFuture<>();
        pluginManager.callEvent(new PreLoginEvent(client.as(PendingConnection.class), (event, error) -> done.complete(event)));
        PreLoginEvent event = done.join();
        if (!event.isCancelled()) players.put(name.toLowerCase(Locale.ROOT), client.as(ProxiedPlayer.class));
        return event;
    }

    /**
     * Stand-in: a connected player disconnects.
     */
    public void quit(String name) {
        ProxiedPlayer player = players.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) pluginManager.callEvent(new PlayerDisconnectEvent(player));
    }

    @Override
    public String getVersion() {
        // A fixed string in this stub, whereas BungeeCord reports the implementation version of
        // its own build.
        return "StandIn:1.21-R0.4";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has a message text here, and any other name is formatted as given,
        // whereas BungeeCord looks every name up in its messages bundle.
        String text = name.equals("no_permission") ? "\u00a7cYou do not have permission to execute this command!" : name;
        return MessageFormat.format(text, args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, whereas BungeeCord returns the disabled_commands list from its
        // config.
        return List.of();
    }

    /**
     * Only log_commands is read (by PluginManager.dispatchCommand); it is off, as in BungeeCord's default config.
     */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (proxy, method, args) -> {
            if (method.getName().equals("isLogCommands")) return false;
            throw new UnsupportedOperationException(method.getName());
        });
    }

    // ================================= not used by FoxGate ==============================
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

    /**
     * One client connection, seen as a PendingConnection during login and as a ProxiedPlayer once connected:
     * answers permission checks from the permissions granted to it and keeps (and prints) the messages it is sent.
     */
    public static final class Client implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private final UUID uuid;
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();
        private final List<String> messages = new CopyOnWriteArrayList<>();

        Client(String name, InetSocketAddress address, UUID uuid) {
            this.name = name;
            this.address = address;
            this.uuid = uuid;
        }

        /**
         * Stand-in: the client a PendingConnection or ProxiedPlayer of this proxy stands for.
         */
        public static Client of(Object connection) {
            return (Client) Proxy.getInvocationHandler(connection);
        }

        /**
         * Stand-in: the messages this client has been sent, as plain text.
         */
        public List<String> getMessages() {
            return messages;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getSocketAddress":
                    return address;
                case "getUniqueId":
                    return uuid;
                case "hasPermission":
                    // Answered from the granted set alone, whereas a BungeeCord player also fires
                    // a PermissionCheckEvent that plugins can use to change the answer.
                    return permissions.contains((String) args[0]);
                case "setPermission":
                    if ((Boolean) args[1]) permissions.add((String) args[0]);
                    else permissions.remove((String) args[0]);
                    return null;
                case "sendMessage":
                    messages.add(text(args[0]));
                    System.out.println("[to " + name + "] " + text(args[0]));
                    return null;
                case "disconnect":
                    // only FoxGate's kick calls it, during pre-login: login() reports the event's cancel reason
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        private static String text(Object message) {
            if (message instanceof BaseComponent[] components) return BaseComponent.toPlainText(components);
            return ChatColor.stripColor(String.valueOf(message));
        }
    }
}
