// Stand-in for the Bukkit server API, written for this project: a command that a plugin.yml declares.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
	private final String name;
	private final JavaPlugin owner;

	public Command(String name, JavaPlugin owner) {
		this.name = name;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public boolean execute(CommandSender sender, String label, String[] args) {
		return owner.onCommand(sender, this, label, args);
	}
}
