/*
 * Speeds up or slows down the day clock of the server's worlds during configured time windows. On
 * enable, the plugin copies a bundled config.yml into its data folder if none exists, loads and
 * validates it, then schedules the inner task to run synchronously every ticks_between_updates
 * ticks. Each run walks the server's worlds that have a section under distortions, and for each
 * distortion whose begin–end window holds the current time, adds the extra ticks its multiplicator
 * implies. The timedistortion command reads the same config to describe each distortion to the
 * sender.
 */
package net.ralmelio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.Iterator;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class TimeDistortion extends JavaPlugin implements Listener {
	
	File configFile;
	/**
	 * Shared with the task, which reads it on every run, so onEnable loads it before scheduling.
	 */
	FileConfiguration config;
	
	class TimeDistortionTask implements Runnable
	{
		TimeDistortion parent;
		
		TimeDistortionTask(TimeDistortion that)
		{
			parent = that;
		}
		
		public void run()
		{
			// The schedule period comes from this same key, so it equals the game ticks that
			// passed since the previous run.
			long ticks = parent.config.getLong("ticks_between_updates");
			Iterator<World> serverWorlds = parent.getServer().getWorlds().iterator();
			while (serverWorlds.hasNext())
			{
				String worldToLoad = serverWorlds.next().getName();
				ConfigurationSection world = parent.config.getConfigurationSection("distortions." + worldToLoad);
				if (world == null)
				{
					continue;
				}
				
				Iterator<String> worldDistortions = world.getKeys(false).iterator();
				// The time is read once per world before the loop, so each matching distortion
				// sets the time from this same base and the last match wins.
				long currentTime = getServer().getWorld(worldToLoad).getTime();
				while (worldDistortions.hasNext())
				{
					String distortionToLoad = worldDistortions.next();
					ConfigurationSection distortion = world.getConfigurationSection(distortionToLoad);
					int distortionBegin = distortion.getInt("begin");
					int distortionEnd = distortion.getInt("end");
					double distortionMultiplicator = distortion.getDouble("multiplicator");
					
					// A normal window is inclusive at both ends. When begin >= end the window
					// wraps, e.g. begin 22000, end 2000: time 23000 passes, time 10000 is skipped.
					// With begin == end the skip test can never be true, so the distortion always
					// applies.
					if (distortionBegin < distortionEnd)
					{
						if (currentTime < distortionBegin || currentTime > distortionEnd)
							continue;
					}
					else
					{
						// Range wraps around midnight
						if (currentTime < distortionBegin && currentTime > distortionEnd)
							continue;
					}
					
					// Zero is allowed and adds -ticks, which holds the clock still.
					if (distortionMultiplicator < 0)
						continue;
					
					try {
						// The world already advanced ticks by itself, so only the excess is added:
						// multiplicator 1.5 with ticks 20 adds 10, and 0.25 adds -15.
						double idealTimeToAdd = (distortionMultiplicator * ticks) - ticks;
						long finalTimeToAdd = (long)idealTimeToAdd;
						boolean randomAdd = false;
						// Fractional part is applied randomly so the average rate matches the multiplicator
						double diffTimeToAdd = idealTimeToAdd - finalTimeToAdd;
						// The cast truncates toward zero: 2.3 becomes 2 with a 30% chance of 3,
						// and -2.3 becomes -2 with a 30% chance of -3.
						if (Math.random() < Math.abs(diffTimeToAdd))
						{
							if (diffTimeToAdd > 0)
								finalTimeToAdd += 1;
							else
								finalTimeToAdd -= 1;
							randomAdd = true;
						}
						
						// At level 2 or above, each adjustment is logged with the effective rate
						// (finalTimeToAdd + ticks) / ticks.
						if (TimeDistortion.this.config.getLong("debug_level") >= 2)
						{
							getLogger().info(
									"INFO : " + worldToLoad + ":" + distortionToLoad + " ; currentTime " +
									currentTime + " ; distortionMultiplicator "+ distortionMultiplicator +
									" ; ticks " + ticks + " ; (distortionMultiplicator * ticks) - ticks = " +
									new Formatter().format("%.2f", idealTimeToAdd) + " = " + finalTimeToAdd + " (randomadd " + (randomAdd ? "true" : "false") +
									") ; real multiplicator " +  		
									new Formatter().format("%.2f", (double)(finalTimeToAdd + ticks) / ticks)
									
							);
						}
						getServer().getWorld(worldToLoad).setTime(currentTime + finalTimeToAdd);
					}
					catch (Exception e)
					{
						// Failures are dropped for this distortion; they are logged only at debug
						// level 1 or above.
						if (TimeDistortion.this.config.getLong("debug_level") >= 1)
						{
							getLogger().info(
									"WARNING : Thread conflict while updating time"
							);
						}
					}
				}
			}
		}
	}
	
	public void onEnable()
	{
		configFile = new File(getDataFolder(), "config.yml");
		try {
			// A failure here is only printed, and enabling goes on.
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		config = new YamlConfiguration();
		// loadYamls only prints load or validation errors, so enabling continues with whatever
		// values were read.
		loadYamls();
		// The configured tick count serves as both the initial delay and the period.
		getServer().getScheduler().scheduleSyncRepeatingTask(this,
				new TimeDistortionTask(this),
				config.getLong("ticks_between_updates"),
                config.getLong("ticks_between_updates"));
		getLogger().info("TimeDistortion successfully started");
	}
	
	private void firstRun() {
		if (!configFile.exists()) { // Check if the config.yml file exists
			configFile.getParentFile().mkdirs(); // If the parent directory doesn't exist, create it
			copy(this.getResource("config.yml"), configFile); // And copy it to here.
		}
	}
	
	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			// Data is copied in 1024-byte chunks; a read of 0 or -1 ends the loop.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) { // Read in an array
				out.write(buf, 0, len); // And write it to the file
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveYamls() {
		try {
			config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadYamls() {
		try {
			config.load(configFile);
			checkConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws on the first invalid value. Allowed values are ticks >= 1, debug_level >= 0, begin
	 * and end from 0 to 24000 inclusive, and multiplicator >= 0. Only the server's worlds that
	 * have a section under distortions are checked.
	 */
	private void checkConfig() throws Exception
	{
		if (config.getLong("ticks_between_updates") < 1)
			throw new Exception("Bad configuration in config.yml (ticks_between_updates)");

		if (config.getLong("debug_level") < 0)
			throw new Exception("Bad configuration in config.yml (debug_level)");
		
		Iterator<World> serverWorlds = getServer().getWorlds().iterator();
		while (serverWorlds.hasNext())
		{
			String worldToLoad = "distortions." + serverWorlds.next().getName();
			ConfigurationSection world = config.getConfigurationSection(worldToLoad);
			if (world == null)
			{
				continue;
			}
			
			Iterator<String> worldDistortions = world.getKeys(false).iterator();
			while (worldDistortions.hasNext())
			{
				String distortionToLoad = worldDistortions.next();
				ConfigurationSection distortion = world.getConfigurationSection(distortionToLoad);
				int distortionBegin = distortion.getInt("begin");
				int distortionEnd = distortion.getInt("end");
				double distortionMultiplicator = distortion.getDouble("multiplicator");
				
				if (distortionBegin < 0 || distortionBegin > 24000)
					throw new Exception("Bad configuration in config.yml (" + world + "." + distortion + ")");

				if (distortionEnd < 0 || distortionEnd > 24000)
					throw new Exception("Bad configuration in config.yml (" + world + "." + distortion + ")");

				if (distortionMultiplicator < 0)
					throw new Exception("Bad configuration in config.yml (" + world + "." + distortion + ")");

			}
		}
	}
	
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
    	if (cmd.getName().equalsIgnoreCase("timedistortion"))
    	{
    		sender.sendMessage("Time Distortion 0.0.1 (alpha) is currently running");
			Iterator<World> serverWorlds = getServer().getWorlds().iterator();
			while (serverWorlds.hasNext())
			{
				String worldToLoad = serverWorlds.next().getName();
				ConfigurationSection world = config.getConfigurationSection("distortions." + worldToLoad);
				if (world == null)
				{
					continue;
				}
				sender.sendMessage("===============================\nworld : "+ worldToLoad);
				
				Iterator<String> worldDistortions = world.getKeys(false).iterator();
				while (worldDistortions.hasNext())
				{
					String distortionToLoad = worldDistortions.next();
					ConfigurationSection distortion = world.getConfigurationSection(distortionToLoad);
					int distortionBegin = distortion.getInt("begin");
					int distortionEnd = distortion.getInt("end");
					double distortionMultiplicator = distortion.getDouble("multiplicator");
					
					String distortionDesc = " - " + distortionToLoad + " time : from " +
							distortionBegin + " to " + distortionEnd + ", ";
					// An exact 1.0 is reported as unchanged. Below 1 the slowdown is shown as
					// 1/multiplicator, e.g. 0.25 prints "4.00 times".
					if (distortionMultiplicator == 1.0)
					{
						distortionDesc += "\n   time flow unchanged";
					}
					else if (distortionMultiplicator > 1.0)
					{
						distortionDesc += "\n   time flow accelerated " + distortionMultiplicator + " times (multiplicator:"+ distortionMultiplicator +")";
					}
					else
					{
						distortionDesc += "\n   time flow slowed " + new Formatter().format("%.2f", 1.0 / distortionMultiplicator) + " times (multiplicator:" + distortionMultiplicator + ")";
					}
					sender.sendMessage(distortionDesc);
				}
			}
    		// Returning true marks the command as handled, and false lets Bukkit show the usage
    		// text.
    		return true;
    	}
    	
    	return false;
    }
}
