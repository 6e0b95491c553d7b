/*
 * Stores and queries bans as rows of the BannedPlayers table through MySQLBan.update and
 * MySQLBan.getResult, with columns Spielername (name), UUID, Ende (end), Grund (reason) and
 * Gebanntvon (banned by). Ende holds an absolute end time in epoch milliseconds, or -1 for a
 * permanent ban. Each query exists twice, once keyed by UUID and once by player name; banName
 * writes a fixed placeholder into the UUID column, which ServerConnectListener later swaps for a
 * real UUID ban. Single-value lookups read only the first matching row and fall back to "" or null
 * when there is no row or a SQLException is logged.
 */
package me.sowas.ban;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;

public class BanHandler {

	// Escapes a value for use inside a single-quoted MySQL string literal
	private static String escape(String value) {
		// Doubles backslashes and single quotes, e.g. O'Neil becomes O''Neil, so the value stays
		// inside its quotes; null is passed through and then concatenates as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void ban(String uuid, String playername, String reason, long seconds, String adminname) {
		// A seconds value of -1 marks a permanent ban; any other value becomes an absolute end,
		// e.g. 3600 seconds gives now plus 3,600,000 ms.
		long end = 0;
		if(seconds==-1) {
			end=-1;
		}else {
			long current = System.currentTimeMillis();
			long millis = seconds*1000;
			end = current+millis;
		}

		if(end==-1) {
			MySQLBan.update("INSERT INTO BannedPlayers (Spielername, UUID, Ende, Grund, Gebanntvon)"
					+ " VALUES ('"+escape(playername)+"', '"+escape(uuid)+"', '"+end+"', '"+escape(reason)+"', '"+escape(adminname)+"')");

			// The kick message is built by querying the row just inserted, so the insert must come
			// first for the reason and remaining time to be found.
			if(ProxyServer.getInstance().getPlayer(playername)!=null) {
				ProxyServer.getInstance().getPlayer(playername).disconnect("§4Du wurdest vom Server gesperrt\n\n"+"§cGrund: §e"+getReason(uuid)+"\n"+"§cDauer: §e"
						+getRemaningTime(uuid)+"\n\n§7Dies ist eine §l§npermanente§r§7 Sperre, welche nicht aufgehoben wird.");
			}

		}else {
			MySQLBan.update("INSERT INTO BannedPlayers (Spielername, UUID, Ende, Grund, Gebanntvon)"
					+ " VALUES ('"+escape(playername)+"', '"+escape(uuid)+"', '"+end+"', '"+escape(reason)+"', '"+escape(adminname)+"')");

			if(ProxyServer.getInstance().getPlayer(playername)!=null) {
				ProxyServer.getInstance().getPlayer(playername).disconnect("§4Du wurdest vom Server gesperrt\n\n"+"§cGrund: §e"+getReason(uuid)+"\n"+"§cDauer: §e"
						+getRemaningTime(uuid)+"\n\n§7Dies ist eine §l§ntemporäre§r §7Sperre, welche nach einer Zeit aufgehoben wird.");
			}
		}
	}

	public static void banName(String playername, String reason, long seconds, String adminname) {

		long end = 0;
		// ServerConnectListener compares the UUID column against this exact text to detect a ban
		// made by name only.
		String offline = "OFFLINE ALS GEBANNT";
		if(seconds==-1) {
			end=-1;
		}else {
			long current = System.currentTimeMillis();
			long millis = seconds*1000;
			end = current+millis;
		}
		MySQLBan.update("INSERT INTO BannedPlayers (Spielername, UUID, Ende, Grund, Gebanntvon)"
				+ " VALUES ('"+escape(playername)+"', '"+offline+"', '"+end+"', '"+escape(reason)+"', '"+escape(adminname)+"')");

		if(ProxyServer.getInstance().getPlayer(playername)!=null) {
			ProxyServer.getInstance().getPlayer(playername).disconnect("§4Du wurdest vom Server gesperrt\n\n"+"§cGrund: §e"+getReasonName(playername)+"\n"+"§cDauer: §e"
					+getRemaningTimeName(playername)+"\n\n§7Diese Sperre wird nur bei einer §ltemporären §r§7Sperre aufgehoben.");
		}


	}

	public static void unban(String uuid) {

		// Removes every row with this UUID, not just one.
		MySQLBan.update("DELETE FROM BannedPlayers WHERE UUID='"+escape(uuid)+"'");

	}

	public static void unbanName(String playername) {

		// Removes every row with this name, including UUID bans stored under it.
		MySQLBan.update("DELETE FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'");

	}


	/**
	 * True when at least one row matches; a SQL error is logged and reported as not banned.
	 */
	public static boolean isBanned(String uuid) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE UUID='"+escape(uuid)+"'")) {
			if(rs.next()) {
				return true;
			}else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return false;
	}

	public static boolean isBannedName(String playername) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'")) {
			if(rs.next()) {
				return true;
			}else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return false;
	}


	public static String getReason(String uuid) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE UUID='"+escape(uuid)+"'")) {
			if(rs.next()) {
				return rs.getString("Grund");
			}else {
				return "";
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return "";
	}

	public static String getReasonName(String playername) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'")) {
			if(rs.next()) {
				return rs.getString("Grund");
			}else {
				return "";
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return "";
	}

	public static String getBannedByName(String playername) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'")) {
			if(rs.next()) {
				return rs.getString("Gebanntvon");
			}else {
				return "";
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return "";
	}

	public static String getBannedBy(String uuid) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE UUID='"+escape(uuid)+"'")) {
			if(rs.next()) {
				return rs.getString("Gebanntvon");
			}else {
				return "";
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return "";
	}

	/**
	 * Returns a boxed Long so that no matching row can be told apart from a stored value, using
	 * null.
	 */
	public static Long getEnd(String uuid) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE UUID='"+escape(uuid)+"'")) {
			if(rs.next()) {
				return rs.getLong("Ende");
			}else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return null;
	}

	public static Long getEndName(String playername) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'")) {
			if(rs.next()) {
				return rs.getLong("Ende");
			}else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return null;
	}


	/**
	 * Lists the name column of every row, so a player with several rows appears several times; an
	 * empty list is returned on error.
	 */
	public static List<String> getBannedPlayers() {
		List<String> list = new ArrayList<>();
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers")) {

			while(rs.next()) {
				list.add(rs.getString("Spielername"));
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Turns the stored end into a remaining-time text: -1 yields PERMANENT, otherwise whole
	 * seconds are peeled off by repeated subtraction and carried upward. For example, 90,500 ms
	 * remaining leaves 90 seconds, which becomes 1 minute and 30 seconds; weeks is the top unit
	 * and is not capped.
	 */
	public static String getRemaningTime(String uuid) {
		long current = System.currentTimeMillis();
		long end = getEnd(uuid);
		if(end==-1) {
			return "§4PERMANENT";
		}
		long millis = end-current;
		long seconds = 0;
		long minutes = 0;
		long hours = 0;
		long days = 0;
		long weeks = 0;

		while(millis>1000) {
			millis = millis-1000;
			seconds++;
		}
		while(true) {
			if(seconds <= 60) break;
			seconds = seconds-60;
			minutes++;
		}
		while(true) {
			if(minutes <= 60) break;
			minutes = minutes-60;
			hours++;
		}
		while(true) {
			if(hours <= 24) break;
			hours = hours-24;
			days++;
		}
		while(true) {
			if(days <= 7) break;
			days = days-7;
			weeks++;
		}

		return "§e" + weeks+" §7Woche(n)§f, "+"§e"+days+" §7Tag(e)§f, "+"§e"+hours+" §7Stunde(n)§f, "+"§e"+minutes+" §7Minute(n)§f, "+"§e"+seconds+" §7Sekunde(n)";
	}

	/**
	 * Same breakdown as getRemaningTime, but it reads the end time from the row matched by player
	 * name.
	 */
	public static String getRemaningTimeName(String playername) {
		long current = System.currentTimeMillis();
		long end = getEndName(playername);
		if(end==-1) {
			return "§4PERMANENT";
		}
		long millis = end-current;
		long seconds = 0;
		long minutes = 0;
		long hours = 0;
		long days = 0;
		long weeks = 0;

		while(millis>1000) {
			millis = millis-1000;
			seconds++;
		}
		while(true) {
			if(seconds <= 60) break;
			seconds = seconds-60;
			minutes++;
		}
		while(true) {
			if(minutes <= 60) break;
			minutes = minutes-60;
			hours++;
		}
		while(true) {
			if(hours <= 24) break;
			hours = hours-24;
			days++;
		}
		while(true) {
			if(days <= 7) break;
			days = days-7;
			weeks++;
		}

		return "§e" + weeks+" §7Woche(n)§f, "+"§e"+days+" §7Tag(e)§f, "+"§e"+hours+" §7Stunde(n)§f, "+"§e"+minutes+" §7Minute(n)§f, "+"§e"+seconds+" §7Sekunde(n)";
	}
	
	/**
	 * For a ban made with banName this returns the placeholder text rather than a real UUID.
	 */
	public static String getUUID(String playername) {
		try (ResultSet rs = MySQLBan.getResult("SELECT * FROM BannedPlayers WHERE Spielername='"+escape(playername)+"'")) {
			if(rs.next()) {
				return rs.getString("UUID");
			}else {
				return "";
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return "";
	}
}
