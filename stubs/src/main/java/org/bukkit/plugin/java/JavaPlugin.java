// Stand-in for the Bukkit server API, written for this project: the base of a plug-in's main
// class. The server hands it its server, data folder and logger before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private Logger logger;

	public final void init(Server server, String name, File pluginsFolder) {
		this.server = server;
		this.dataFolder = new File(pluginsFolder, name);
		this.logger = Logger.getLogger(name);
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	// A file packed in the plug-in's own jar.
	public InputStream getResource(String name) {
		return getClass().getClassLoader().getResourceAsStream(name);
	}
}
