/*
 * Creates ban.yml in the proxy's plugins folder with default database settings if it does not
 * exist yet, then loads it and copies its five connection values into static fields on MySQLBan.
 * Because those fields are static, every user of MySQLBan sees the values loaded here.
 */
package me.sowas.ban;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BanFileManager {
	
	MySQLBan mysql = new MySQLBan();
	private File file;
	private Configuration con;
	
	public void setStandardMySQLBan() {
		file = new File(ProxyServer.getInstance().getPluginsFolder(), "ban.yml");
		try {
			if(!file.exists()) {
				file.createNewFile();
				// Loading the freshly created, empty file gives an empty configuration that the
				// defaults are written into.
				this.con = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
				this.con.set("username", "username");
				this.con.set("database", "database");
				this.con.set("host", "localhost");
				this.con.set("port", "3306");
				this.con.set("password", "1234");
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.con, file);
			}
			// Reloads in every case, so values a user edited into an existing file win over the
			// defaults above; the port is kept as a string.
			this.con = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			MySQLBan.port = con.getString("port");
			MySQLBan.password = con.getString("password");
			MySQLBan.username = con.getString("username");
			MySQLBan.database = con.getString("database");
			MySQLBan.host = con.getString("host");
		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}

}
