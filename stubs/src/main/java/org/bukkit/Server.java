// Stand-in for the server (the host) that loads a plug-in, written for this project. It makes
// the worlds, loads each jar in ./plugins by its plugin.yml, ticks 20 times a second and takes
// console commands; "stop" or the end of input ends it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final List<World> worlds = new ArrayList<>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Command> commands = new HashMap<>();

	public Server() {
		for (String name : new String[] { "world", "world_nether", "world_the_end" })
			worlds.add(new World(name));
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public World getWorld(String name) {
		for (World world : worlds)
			if (world.getName().equals(name))
				return world;
		return null;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	// Loads the plug-in whose plugin.yml the class loader holds, registers its commands and enables it.
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
				.getDeclaredConstructor().newInstance();
		plugin.init(this, (String) description.get("name"), pluginsFolder);
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
				Command command = new Command(entry.getKey(), plugin);
				commands.put(entry.getKey(), command);
				if (entry.getValue() != null && entry.getValue().get("aliases") != null)
					for (Object alias : (List<Object>) entry.getValue().get("aliases"))
						commands.put(String.valueOf(alias), command);
			}
		}
		plugin.onEnable();
		return plugin;
	}

	// One tick: each world's time goes up by 1, then the tasks that are due run.
	public void tick() {
		for (World world : worlds)
			world.setTime(world.getTime() + 1);
		scheduler.tick();
	}

	// A typed line: the first word is the command's name or alias, the rest its arguments.
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null)
			sender.sendMessage("Unknown command");
		else
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File pluginsFolder = new File("plugins");
		File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars)
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()), pluginsFolder);

		Thread ticker = new Thread(() -> {
			while (true) {
				synchronized (server) {
					server.tick();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		ticker.setDaemon(true);
		ticker.start();

		CommandSender console = System.out::println;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			synchronized (server) {
				server.dispatch(console, line);
			}
		}
	}
}
