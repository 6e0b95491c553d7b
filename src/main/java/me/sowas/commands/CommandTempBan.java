/*
 * Handles a temporary-ban command on the proxy. It checks a target name, an integer amount, a unit
 * and a reason, then multiplies the amount by the unit's seconds factor to get the ban length. The
 * ban is stored through BanHandler and announced to every online player. A target who is online is
 * checked and banned by the UUID the proxy reports, while an absent one is checked and banned by
 * name only. Player senders need the server.tban permission; any other sender, such as the
 * console, skips that check but otherwise runs the same steps.
 */
package me.sowas.commands;

import java.util.List;

import me.sowas.ban.BanHandler;
import me.sowas.ban.BanUnit;
import me.sowas.main.BanManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CommandTempBan extends Command{
	
	private BanHandler banmanager;

	/**
	 * The given name is the label the command is registered under; no permission is passed to the
	 * superclass, so access is decided inside execute.
	 */
	public CommandTempBan(String name) {
		super(name);
	}
	
	/**
	 * Returns an online player's UUID as text; the proxy returns null for a name that is not
	 * connected, so every caller first confirms the player is online.
	 */
	public String getUUID(final String playername) {
		return ProxyServer.getInstance().getPlayer(playername).getUniqueId().toString();
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		// Players and other senders follow separate but matching branches; only the player branch
		// tests a permission and sends the noperm message on failure.
		if (sender instanceof ProxiedPlayer) {
			if (sender.hasPermission("server.tban")) {
				// At least four arguments are required, but only the first four are read, so any
				// words after args[3] are dropped and the reason is a single word.
				if (args.length >= 4) {
					final String playername = args[0];
					// When the proxy finds a connected player of this name, the ban check and the
					// ban are keyed by UUID; otherwise the branch below falls back to the name.
					if (ProxyServer.getInstance().getPlayer(playername) != null) {
						// An existing ban stops the command before the amount is parsed, so a
						// second tban never replaces or extends the first.
						if (BanHandler.isBanned(getUUID(playername))) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cDieser Spieler wurde bereits gebannt!");
						}else {
							long value = 0;
							try {
								// Integer.valueOf accepts only digits with an optional sign within
								// int range; text such as "5h" or a number beyond int range throws
								// and ends the command with the invalid-number message.
								value = Integer.valueOf(args[1]);
							} catch(NumberFormatException e) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
								return;
							}
							// Values of 500 and above, and negative values, are refused before the unit is
							// looked at.
							if(value >=500) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Zahl ist zu groß!");
							}else if(value <0) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
							}else {
								final String unitstring = args[2];
								final String reason = args[3];
								final List<String> unitlist = BanUnit.getUnitsAsString();
								// The typed unit is lower-cased only for the membership test
								// against getUnitsAsString, while getUnit is given the text as
								// typed.
								if(unitlist.contains(unitstring.toLowerCase())) {
									final BanUnit unit = BanUnit.getUnit(unitstring);
									// Because value is a long, the product is taken in long
									// arithmetic; for example, 3 with a unit whose getToSecond is
									// 60 gives 180 seconds.
									final long seconds = value*unit.getToSecond();
									if(sender instanceof ProxiedPlayer) {
										// The sender's name is stored as the issuer; the Console
										// label applies only to non-player senders.
										BanHandler.ban(getUUID(playername), playername, reason, seconds, sender.getName());
									}else {
										BanHandler.ban(getUUID(playername), playername, reason, seconds, "Console");
									}
									// The announcement goes to every connected player, including
									// the sender, and shows the amount as typed with the unit's
									// display name rather than the computed seconds.
									for(final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
										if(sender instanceof ProxiedPlayer) {
											all.sendMessage(BanManager.getInstance().prefix+"§4§lTBAN§r §7| §8"+sender.getName()+" §7§l> §r§8"+playername+" §7| §8"+reason+" §7| §c§l"+value+" "+unit.getName());
										}else {
											all.sendMessage(BanManager.getInstance().prefix+"§l§4TBAN§r §7| §8Console §7§l> §r§8"+playername+" §7| §8"+reason+" §7| §c§l"+value+" "+unit.getName());
										}
									}
								}else {
									sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Einheit existiert nicht! > (s,m,h,d)");
								}
							}
						}
					}else {
						// For an offline name, both the existing-ban test and the ban itself are
						// keyed on the name, with no UUID.
						if (BanHandler.isBannedName(playername)) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cDieser Spieler wurde bereits gebannt!");
						}else {
							long value = 0;
							try {
								value = Integer.valueOf(args[1]);
							} catch(NumberFormatException e) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
								return;
							}
							if(value >=500) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Zahl ist zu groß!");
							}else if(value <0) {
								sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
							}else {
								final String unitstring = args[2];
								final String reason = args[3];
								final List<String> unitlist = BanUnit.getUnitsAsString();
								if(unitlist.contains(unitstring.toLowerCase())) {
									final BanUnit unit = BanUnit.getUnit(unitstring);
									final long seconds = value*unit.getToSecond();
									if(sender instanceof ProxiedPlayer) {
										BanHandler.banName(playername, reason, seconds, sender.getName());
									}else {
										BanHandler.banName(playername, reason, seconds, "Console");
									}
									for(final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
										if(sender instanceof ProxiedPlayer) {
											all.sendMessage(BanManager.getInstance().prefix+"§4§lTBAN§r  §7|  §8"+sender.getName()+" §7§l> §r§8"+playername+"  §7|  §8"+reason+"  §7|  §c§l"+value+" "+unit.getName());
										}else {
											all.sendMessage(BanManager.getInstance().prefix+"§l§4TBAN§r  §7|  §8Console §7§l> §r§8"+playername+"  §7|  §8"+reason+"  §7|  §c§l"+value+" "+unit.getName());
										}
									}
								}else {
									sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Einheit existiert nicht! > (s,m,h,d)");
								}
							}
						}
					}
				}else {
					// Fewer than four arguments shows the usage line.
					sender.sendMessage(BanManager.getInstance().prefix+"§c/tban <Spieler> <Zahlenwert> <Einheit> <Grund>");
				}
			}else {
				sender.sendMessage(BanManager.instance.noperm);
			}
		}else {
			// The non-player branch repeats the player branch step for step, including the
			// online/offline split, but has no permission test.
			if (args.length >= 4) {
				final String playername = args[0];
				if (ProxyServer.getInstance().getPlayer(playername) != null) {
					if (BanHandler.isBanned(getUUID(playername))) {
						sender.sendMessage(BanManager.getInstance().prefix+"§cDieser Spieler wurde bereits gebannt!");
					}else {
						long value = 0;
						try {
							value = Integer.valueOf(args[1]);
						} catch(NumberFormatException e) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
							return;
						}
						if(value >=500) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Zahl ist zu groß!");
						}else if(value <0) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
						}else {
							final String unitstring = args[2];
							final String reason = args[3];
							final List<String> unitlist = BanUnit.getUnitsAsString();
							if(unitlist.contains(unitstring.toLowerCase())) {
								final BanUnit unit = BanUnit.getUnit(unitstring);
								final long seconds = value*unit.getToSecond();
								if(sender instanceof ProxiedPlayer) {
									BanHandler.ban(getUUID(playername), playername, reason, seconds, sender.getName());
								}else {
									BanHandler.ban(getUUID(playername), playername, reason, seconds, "Console");
								}
								for(final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
									if(sender instanceof ProxiedPlayer) {
										all.sendMessage(BanManager.getInstance().prefix+"§4§lTBAN§r §7| §8"+sender.getName()+" §7§l> §r§8"+playername+" §7| §8"+reason+" §7| §c§l"+value+" "+unit.getName());
									}else {
										all.sendMessage(BanManager.getInstance().prefix+"§l§4TBAN§r §7| §8Console §7§l> §r§8"+playername+" §7| §8"+reason+" §7| §c§l"+value+" "+unit.getName());
									}
								}
							}else {
								sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Einheit existiert nicht! > (s,m,h,d)");
							}
						}
					}
				}else {
					if (BanHandler.isBannedName(playername)) {
						sender.sendMessage(BanManager.getInstance().prefix+"§cDieser Spieler wurde bereits gebannt!");
					}else {
						long value = 0;
						try {
							value = Integer.valueOf(args[1]);
						} catch(NumberFormatException e) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
							return;
						}
						if(value >=500) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Zahl ist zu groß!");
						}else if(value <0) {
							sender.sendMessage(BanManager.getInstance().prefix+"§cBitte gib einen gültigen Zahlenwert an!");
						}else {
							final String unitstring = args[2];
							final String reason = args[3];
							final List<String> unitlist = BanUnit.getUnitsAsString();
							if(unitlist.contains(unitstring.toLowerCase())) {
								final BanUnit unit = BanUnit.getUnit(unitstring);
								final long seconds = value*unit.getToSecond();
								if(sender instanceof ProxiedPlayer) {
									BanHandler.banName(playername, reason, seconds, sender.getName());
								}else {
									BanHandler.banName(playername, reason, seconds, "Console");
								}
								for(final ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
									if(sender instanceof ProxiedPlayer) {
										all.sendMessage(BanManager.getInstance().prefix+"§4§lTBAN§r  §7|  §8"+sender.getName()+" §7§l> §r§8"+playername+"  §7|  §8"+reason+"  §7|  §c§l"+value+" "+unit.getName());
									}else {
										all.sendMessage(BanManager.getInstance().prefix+"§l§4TBAN§r  §7|  §8Console §7§l> §r§8"+playername+"  §7|  §8"+reason+"  §7|  §c§l"+value+" "+unit.getName());
									}
								}
							}else {
								sender.sendMessage(BanManager.getInstance().prefix+"§cDiese Einheit existiert nicht! > (s,m,h,d)");
							}
						}
					}
				}
			}else {
				sender.sendMessage(BanManager.getInstance().prefix+"§c/tban <Spieler> <Zahlenwert> <Einheit> <Grund>");
			}
		}
	}
}
