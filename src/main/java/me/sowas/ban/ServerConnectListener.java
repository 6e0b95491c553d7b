/*
 * Checks each ServerConnectEvent against the ban table before the player reaches a server. When a
 * row exists for the player's name, a name-only ban (marked by the placeholder UUID) is converted
 * into a UUID ban with the same remaining time and the connect is cancelled; an expired one is
 * deleted. Otherwise the player's UUID ban, checked only inside that name match, cancels the
 * connect while active and is deleted once expired.
 */
package me.sowas.ban;

import me.sowas.main.BanManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerConnectListener implements Listener {

	private BanManager banm;
	
	public ServerConnectListener(BanManager banm) {
		this.banm = banm;
	}

	@EventHandler
	public void onJoin(ServerConnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if(BanHandler.isBannedName(p.getName())) {
			// Converts a name ban made while the player was offline into a UUID ban with the same
			// remaining time. If the ban has already expired, it is deleted and the connect proceeds.
			if(BanHandler.getUUID(p.getName()).equals("OFFLINE ALS GEBANNT")) {
				String reason = BanHandler.getReasonName(ProxyServer.getInstance().getPlayer(p.getName()).toString());
				String adminname = BanHandler.getBannedByName(p.getName());
		        long seconds = 0;
		        long millis = 0;
		        long current = System.currentTimeMillis();
		        long end = BanHandler.getEndName(p.getName());
		        // Keeping -1 makes ban() store the converted ban as permanent again.
		        if(end==-1) seconds=-1;
		        else {
		        	if(current<end) {
		        		millis = end-current;
		        		// For example, an end 125,400 ms ahead gives 125 seconds, which ban() adds
		        		// back to a new current time, dropping the 400 ms remainder.
		        		seconds = millis/1000;
		        	}else {
		        		BanHandler.unbanName(p.getName());
		        		return;
		        	}
		        }
		        
				// The name row is deleted before the UUID row is inserted, because the new row
				// carries the same name and the lookups by name would otherwise match both.
				BanHandler.unbanName(p.getName());
				if(adminname.equals("Console")) {
					BanHandler.ban(ProxyServer.getInstance().getPlayer(p.getName()).getUniqueId().toString(), p.getName(), reason, seconds, "Console");
					// ban() has already kicked the online player; cancelling also stops the
					// connect to the target server.
					e.setCancelled(true);
				}else {

					BanHandler.ban(ProxyServer.getInstance().getPlayer(p.getName()).getUniqueId().toString(), p.getName(), reason, seconds, adminname);
					e.setCancelled(true);
				}
			}else {

			
			if(BanHandler.isBanned(p.getUniqueId().toString())) {
				long current = System.currentTimeMillis();
				long end = BanHandler.getEnd(p.getUniqueId().toString());
				// A permanent end of -1 is below any current time, so it fails this test and falls
				// through to the next check; active temporary bans are caught here.
				if(current<end) {
					p.disconnect("§4Du wurdest vom Server gesperrt\n\n"+"§cGrund: §e"+BanHandler.getReason(p.getUniqueId().toString())+"\n"+"§cDauer: §e"+BanHandler.getRemaningTime(p.getUniqueId().toString())
					+"\n\n§7§7Dies ist eine §l§ntemporäre§r §7Sperre, welche nach einer Zeit aufgehoben wird.");
					e.setCancelled(true);
				}else if(end==-1) {
					p.disconnect("§4Du wurdest vom Server gesperrt\n\n"+"§cGrund: §e"+BanHandler.getReason(p.getUniqueId().toString())+"\n"+"§cDauer: §e"+BanHandler.getRemaningTime(p.getUniqueId().toString())+
							"\n\n§7Dies ist eine §l§npermanente§r §7Sperre, welche nicht aufgehoben wird.");
					e.setCancelled(true);
				}else {
					// The ban has expired, so its row is deleted and the connect goes ahead
					// uncancelled.
					BanHandler.unban(p.getUniqueId().toString());
				}
			}
			}
		}
	}


}
