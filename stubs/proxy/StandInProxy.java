/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It loads the plugin jars in the
 * plugins folder with the API's own PluginManager and plays the console and the players from lines
 * of text: "join <name> [permission ...]", "as <name> <command line>", "end", or a console command.
 * It does only what the plugins and the PluginManager call; every other method throws.
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final File pluginsFolder;
	private final Logger logger = Logger.getLogger("Proxy");
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
	private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
			new Class<?>[] { ProxyConfig.class }, (self, method, args) -> {
				// Only isLogCommands answers here, with false, and every other ProxyConfig getter
				// throws, whereas BungeeCord returns values from its config.yml.
				if (method.getName().equals("isLogCommands")) {
					return false;
				}
				throw new UnsupportedOperationException(method.getName());
			});
	private PluginManager pluginManager;

	public StandInProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
	}

	public static void main(String[] args) throws IOException {
		StandInProxy proxy = start(new File(args.length > 0 ? args[0] : "plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = in.readLine();
		} while (proxy.run(line == null ? "end" : line));
		System.exit(0);
	}

	/** Loads and enables the plugins in the folder, as the proxy does on its start. */
	public static StandInProxy start(File pluginsFolder) {
		pluginsFolder.mkdirs();
		StandInProxy proxy = new StandInProxy(pluginsFolder);
		ProxyServer.setInstance(proxy);
		proxy.pluginManager = new PluginManager(proxy);
		proxy.pluginManager.detectPlugins(pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	/** Runs one console line; returns false after "end" has disabled the plugins. */
	public boolean run(String line) {
		String[] words = line.trim().split(" +");
		if (words[0].equals("end")) {
			pluginManager.getPlugins().forEach(Plugin::onDisable);
			return false;
		} else if (words[0].equals("join") && words.length > 1) {
			ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
			players.put(words[1].toLowerCase(), player);
			// A join fires only ServerConnectEvent, with a null target server, whereas BungeeCord
			// first fires LoginEvent and PostLoginEvent and passes a real server.
			if (pluginManager.callEvent(new ServerConnectEvent(player, null, ServerConnectEvent.Reason.JOIN_PROXY, null)).isCancelled()) {
				players.remove(words[1].toLowerCase());
			}
		} else if (words[0].equals("as") && words.length > 2) {
			ProxiedPlayer player = getPlayer(words[1]);
			if (player == null) {
				System.out.println(words[1] + " is not online.");
			} else {
				dispatch(player, line.trim().split(" +", 3)[2]);
			}
		} else {
			dispatch(console, line.trim());
		}
		return true;
	}

	private void dispatch(CommandSender sender, String commandLine) {
		if (!pluginManager.dispatchCommand(sender, commandLine)) {
			System.out.println("Unknown command: " + commandLine);
		}
	}

	/** A player with the offline-mode UUID and these permissions, or with none given the console. */
	private <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		String prefix = permissions == null ? "" : "[" + name + "] ";
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "sendMessage":
				System.out.println(prefix + args[0]);
				return null;
			case "disconnect":
				players.remove(name.toLowerCase());
				System.out.println(prefix + "kicked: " + args[0]);
				return null;
			case "hashCode":
				return System.identityHashCode(self);
			case "equals":
				return self == args[0];
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// This is always empty here, whereas BungeeCord lists the commands disabled in its config.
		return List.of();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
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
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	/**
	 * The scheduler throws here instead of returning BungeeCord's scheduler, so no plugin task can
	 * be scheduled.
	 */
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	/**
	 * Broadcasts throw here, whereas BungeeCord sends them to every player.
	 */
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
