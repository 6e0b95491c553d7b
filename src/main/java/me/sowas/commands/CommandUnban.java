/*
 * Lifts a ban by name. When the given name is banned, BanHandler.unbanName removes the ban and
 * every online player is told who lifted it; otherwise the sender is told the name is not banned.
 * Player senders need the server.unban permission, while other senders such as the console skip
 * that check.
 */
package me.sowas.commands;

import me.sowas.ban.BanHandler;
import me.sowas.main.BanManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CommandUnban extends Command {

	public CommandUnban(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			if (sender.hasPermission("server.unban")) {
				// Exactly one argument is accepted; extra words make the command show its usage
				// line rather than being ignored.
				if (args.length == 1) {
					final String playername = args[0];
					// The check and the removal both go by name only, so the target need not be
					// online and no UUID is looked up.
					if (BanHandler.isBannedName(playername)) {
						BanHandler.unbanName(playername);
						for (final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
							if (sender instanceof ProxiedPlayer) {
								all.sendMessage(
										BanManager.getInstance().prefix + "§4§lUNBAN§r §7| §8" + sender.getName() + " §7§l> §r§8"
												+ playername);
							} else {
								all.sendMessage(
										BanManager.getInstance().prefix + "§l§4UNBAN§r §7| §8Console §7§l> §r§8"
												+ playername);
							}
						}
					} else {
						sender.sendMessage(BanManager.getInstance().prefix + "§cDieser Spieler ist nicht gebannt!");
					}
				} else {
					sender.sendMessage(BanManager.getInstance().prefix + "§c/unban <Spieler> ");
				}
			} else {
				sender.sendMessage(BanManager.instance.noperm);
			}
		} else {
			// Console and other non-player senders run the same steps without a permission check,
			// and the announcement names Console as the issuer.
			if (args.length == 1) {
				final String playername = args[0];
				if (BanHandler.isBannedName(playername)) {
					BanHandler.unbanName(playername);
					for (final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
						if (sender instanceof ProxiedPlayer) {
							all.sendMessage(
									BanManager.getInstance().prefix + "§4§lUNBAN§r §7| §8" + sender.getName() + " §7§l> §r§8"
											+ playername);
						} else {
							all.sendMessage(
									BanManager.getInstance().prefix + "§l§4UNBAN§r §7| §8Console §7§l> §r§8"
											+ playername);
						}
					}
				} else {
					sender.sendMessage(BanManager.getInstance().prefix + "§cDieser Spieler ist nicht gebannt!");
				}
			} else {
				sender.sendMessage(BanManager.getInstance().prefix + "§c/unban <Spieler> ");
			}
		}
	}
}
