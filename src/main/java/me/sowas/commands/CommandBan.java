package me.sowas.commands;

import me.sowas.ban.BanHandler;
import me.sowas.main.BanManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /ban, the permanent ban. Player senders need the permission "server.ban", the console
 * runs the same steps without a check.
 */
public class CommandBan extends Command {

	public CommandBan(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer && !sender.hasPermission("server.ban")) {
			sender.sendMessage(BanManager.instance.noperm);
		} else if (args.length < 2) {
			sender.sendMessage(BanManager.getInstance().prefix + "§c/ban <Spieler> <Grund>");
		} else {
			final String playername = args[0];
			final String reason = args[1];
			final String admin = sender instanceof ProxiedPlayer ? sender.getName() : "Console";
			final ProxiedPlayer target = ProxyServer.getInstance().getPlayer(playername);
			// An online player is banned by UUID, an offline name by name only.
			if (target != null ? BanHandler.isBanned(target.getUniqueId().toString()) : BanHandler.isBannedName(playername)) {
				sender.sendMessage(BanManager.getInstance().prefix + "§cDieser Spieler wurde bereits gebannt!");
			} else {
				if (target != null) {
					BanHandler.ban(target.getUniqueId().toString(), playername, reason, -1, admin);
				} else {
					BanHandler.banName(playername, reason, -1, admin);
				}
				for (final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
					all.sendMessage(BanManager.getInstance().prefix + "§4§lBAN§r §7| §8" + admin + " §7§l> §r§8" + playername + " §7| §8" + reason);
				}
			}
		}
	}
}
