package me.sowas.commands;

import me.sowas.ban.BanHandler;
import me.sowas.main.BanManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /check. Player senders need the permission "server.check", the console runs the same
 * steps without a check. Bans are looked up by player name only.
 */
public class CommandCheck extends Command {

	public CommandCheck(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer && !sender.hasPermission("server.check")) {
			sender.sendMessage(BanManager.instance.noperm);
		} else if (args.length != 1) {
			sender.sendMessage(BanManager.getInstance().prefix + "§c/check <Spieler>");
		} else if (BanHandler.isBannedName(args[0])) {
			final String playername = args[0];
			sender.sendMessage(BanManager.getInstance().prefix + "§cGrund: §e" + BanHandler.getReasonName(playername));
			sender.sendMessage(BanManager.getInstance().prefix + "§cGebannt von: §e" + BanHandler.getBannedByName(playername));
			sender.sendMessage(BanManager.getInstance().prefix + "§cDauer: §e" + BanHandler.getRemaningTimeName(playername));
		} else {
			sender.sendMessage(BanManager.getInstance().prefix + "§cDieser Spieler ist nicht gebannt!");
		}
	}
}
