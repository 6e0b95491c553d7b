/*
 * Opens one static JDBC connection to MySQL from the five public fields, which must be filled
 * before connect is called, and runs plain SQL strings through it. createTable, update and
 * getResult all use that connection, so they need a successful connect first, because con stays
 * null until then. Each call creates its own Statement.
 */
package me.sowas.ban;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import me.sowas.main.BanManager;

import net.md_5.bungee.api.ProxyServer;

/**
 * Holds the connection to the MySQL database that BanFileManager reads from ban.yml. SQL errors are
 * printed, not thrown.
 */
public class MySQLBan {

	public static String host;
	public static String port;
	public static String database;
	public static String username;
	public static String password;
	private static Connection con;

	public static void connect() {
		try {
			con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
			ProxyServer.getInstance().getConsole().sendMessage(BanManager.prefix + "§aMySQL-Verbindung wurde aufgebaut.");
		} catch (SQLException e) {
			// A failed connect is only reported on the console, and con keeps its earlier value.
			ProxyServer.getInstance().getConsole().sendMessage(BanManager.prefix + "§cMySQL-Verbindung fehlgeschlagen: " + e.getMessage());
		}
	}

	public static void disconnect() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void createTable() {
		// In Ende the tests read a millisecond timestamp for a temporary ban and -1 for a
		// permanent one.
		update("CREATE TABLE IF NOT EXISTS BannedPlayers (Spielername VARCHAR(100), UUID VARCHAR(100), Ende BIGINT, Grund VARCHAR(255), Gebanntvon VARCHAR(100))");
	}

	public static void update(String qry) {
		// Try-with-resources closes the statement after each update, even when it throws.
		try (Statement statement = con.createStatement()) {
			statement.executeUpdate(qry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the returned ResultSet closes its statement too.
	 */
	public static ResultSet getResult(String qry) {
		try {
			Statement statement = con.createStatement();
			// The statement is left open here because closing it would also close the ResultSet
			// before the caller reads it.
			statement.closeOnCompletion();
			return statement.executeQuery(qry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Callers get null after any SQLException and must check for it.
		return null;
	}
}
