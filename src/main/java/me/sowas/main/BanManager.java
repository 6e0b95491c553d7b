/*
 * BungeeCord proxy plugin entry point. On enable it stores itself in a static instance and applies
 * the default MySQL ban settings. It then connects, creates the ban table, and registers the
 * check, ban, tban and unban commands plus a server-connect listener. On disable it disconnects
 * from MySQL.
 */
package me.sowas.main;

import me.sowas.ban.BanFileManager;
import me.sowas.ban.MySQLBan;
import me.sowas.ban.ServerConnectListener;
import me.sowas.commands.CommandBan;
import me.sowas.commands.CommandCheck;
import me.sowas.commands.CommandTempBan;
import me.sowas.commands.CommandUnban;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class BanManager extends Plugin {
	
	/**
	 * Set only in onEnable, so getInstance returns null until the proxy enables the plugin.
	 */
	public static BanManager instance;
	
	public static String prefix = "§4[BanManager] §r";
	
	/**
	 * Built once at construction from getPrefix, giving the same text getNoperm builds on each
	 * call.
	 */
	public String noperm = getPrefix() + "§cDazu hast du keine Rechte.";
	BanFileManager b_filemanager = new BanFileManager();

	
	@Override
	public void onEnable() {
		instance = this;
		
		ProxyServer.getInstance().getConsole().sendMessage(prefix + "§aPlugin: BanManager (v7.1.1) wurde gestartet.");

		// The default settings are applied first, then the connection is opened before the table
		// is created on it.
		b_filemanager.setStandardMySQLBan();
		MySQLBan.connect();
		MySQLBan.createTable();
		
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CommandCheck("check"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CommandBan("ban"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CommandTempBan("tban"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CommandUnban("unban"));
		ProxyServer.getInstance().getPluginManager().registerListener(this, new ServerConnectListener(this));
		
		super.onEnable();
	}
	
	
	@Override
	public void onDisable() {
		ProxyServer.getInstance().getConsole().sendMessage(prefix + "§aPlugin: BanManager (v7.1.1) wurde gestoppt.");
		
		MySQLBan.disconnect();
		
		super.onDisable();
	}
	
	
	public String getPrefix()
	{
		// Returns the same text as the static prefix field.
		return "§4[BanManager] §r";
	}
	
	
	public static BanManager getInstance() {
		return instance;
	}
	
	public String getNoperm() {
		return getPrefix() + "§cDazu hast du keine Rechte.";
	}
}
