/*
 * Speeds up or slows down the day clock of each loaded world during configured time windows.
 * onEnable copies a default config.yml from the plugin jar if none exists, then loads and
 * validates it. It then schedules TimeDistorsionTask on the server thread, with both delay and
 * period equal to ticks_between_updates. Each run reads the shared config and, for every
 * distortion whose window contains the world's current time, shifts that time so the window passes
 * at the configured rate. The timedistorsion command lists the same entries as text.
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

public class TimeDistorsion extends JavaPlugin implements Listener {

	/**
	 * Points at config.yml in the plugin data folder; set in onEnable before firstRun and
	 * loadYamls use it.
	 */
	File configFile;
	/**
	 * Loaded settings read by the task, checkConfig and onCommand, laid out as
	 * distorsions.<world>.<name> with begin, end and multiplicator keys.
	 */
	FileConfiguration config;

		// launches a distorsion calculation every configured ticks
	class TimeDistorsionTask implements Runnable {
		
		/**
		 * Outer plugin whose config and server are consulted on each run.
		 */
		TimeDistorsion parent;
		
		TimeDistorsionTask(TimeDistorsion that) {
			parent = that;
		}
		
		@Override
		public void run() {
			long ticks = parent.config.getLong("ticks_between_updates");
			Iterator<World> serverWorlds = parent.getServer().getWorlds().iterator();
			while ( serverWorlds.hasNext() ) {
				String worldToLoad = serverWorlds.next().getName();
				ConfigurationSection world = parent.config.getConfigurationSection("distorsions."+worldToLoad); 
				if (world == null) continue;
				Iterator<String> worldDistorsions = world.getKeys(false).iterator();
				// Time is read once per world, so every matching entry computes from the same
				// value and the last one applied is what the world keeps.
				long currentTime = getServer().getWorld(worldToLoad).getTime();
				while (worldDistorsions.hasNext()) {
					String distorsionToLoad = worldDistorsions.next();
					ConfigurationSection distorsion = world.getConfigurationSection(distorsionToLoad);
					int distorsionBegin = distorsion.getInt("begin");
					int distorsionEnd = distorsion.getInt("end");
					double distorsionMultiplicator = distorsion.getDouble("multiplicator");
					
					// Windows are inclusive; when begin is not below end the window wraps past the
					// end of the day, and begin equal to end matches every time.
					if (distorsionBegin < distorsionEnd) {
						// standard distorsion, a zone on one day, starting and ending at a location of the day
						if ((currentTime >= distorsionBegin) && (currentTime <= distorsionEnd)) {}
						else continue;
					} else {
						// distorsion overlapping the day cycle, begining one day and ending the next (ex: 20000 to 06000)
						if ((currentTime >= distorsionBegin) || (currentTime <= distorsionEnd)) {}
						else continue;
					}
					// Negative multipliers are skipped here as well as rejected by checkConfig.
					if (distorsionMultiplicator < 0) continue;
					try {
						if (config.getLong("debug_level") >= 2) { 
							// At debug_level 2 or more, logs the raw and rounded target plus the
							// rate actually reached after rounding, (round(currentTime +
							// multiplicator*ticks) - currentTime) / ticks.
							getLogger().info("INFO : " + worldToLoad+":"+distorsionToLoad + ", currentTime " + currentTime + ", distorsionMultiplicator " + distorsionMultiplicator + ", ticks " + ticks + ", (currentTime + (distorsionMultiplicator * ticks) - ticks) = " + (currentTime + (distorsionMultiplicator * ticks) - ticks) + " = " + Math.round(currentTime + (distorsionMultiplicator * ticks) - ticks) + ", time diff " + (Math.round(currentTime + (distorsionMultiplicator * ticks) - ticks) - currentTime) + ", real multiplicator " + new Formatter().format("%.2f", (double)(Math.round(currentTime + (distorsionMultiplicator * ticks)) - currentTime) / ticks));
						}
						
						// The server already moved the clock by ticks since the last run, so
						// adding multiplicator*ticks - ticks makes the total advance
						// multiplicator*ticks; with ticks 20 and multiplicator 3 at time 1000 the
						// time becomes 1040 (20 natural plus 40 added, three times normal), while
						// multiplicator 0.5 gives 990.
						getServer().getWorld(worldToLoad).setTime(Math.round(currentTime + distorsionMultiplicator * ticks - ticks));
					} catch (Exception e) {
						// Any exception from setTime is swallowed; it is only logged from
						// debug_level 1 up.
						if (config.getLong("debug_level") >= 1) { 
							getLogger().info("WARNING : Thread conflict while updating time");
						}
					}
				}
			}
		}
	
	}

	@Override
	public void onEnable() {
		configFile = new File(getDataFolder(), "config.yml");
		try {
			// Failures here are printed and startup continues to loading.
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		config = new YamlConfiguration();

		loadYamls();

		// Delay and period use the same ticks_between_updates that run multiplies by, so the rate
		// math matches the real interval.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new TimeDistorsionTask(this),config.getLong("ticks_between_updates"), config.getLong("ticks_between_updates"));
		getLogger().info("TimeDistorsion successfully started");
	}
	
	
	/**
	 * Writes the bundled default only when config.yml is missing, so an edited file is kept.
	 */
	private void firstRun() {
		if(!configFile.exists()){
			configFile.getParentFile().mkdirs();
			copy(getResource("config.yml"), configFile);
		}
	}

	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, ending the loop; each pass copies up to 1024
			// bytes.
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Writes the in-memory config back to config.yml; IO errors are only printed.
	 */
	public void saveYamls() {
		try {
	        config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validation runs right after loading; a failed check is printed, not rethrown, so the loaded
	 * values stay in use.
	 */
	public void loadYamls() {
		try {
	        config.load(configFile);
	        checkConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops at the first bad value: ticks_between_updates under 1, negative debug_level, begin or
	 * end outside 0 to 24000, or negative multiplicator. Only worlds loaded at call time are
	 * checked.
	 */
	private void checkConfig() throws Exception {
		if (config.getLong("ticks_between_updates") < 1) throw new Exception("Bad configuration in config.yml (ticks_between_updates)");
		if (config.getLong("debug_level") < 0) throw new Exception("Bad configuration in config.yml (debug_level)");
		Iterator<World> serverWorlds = getServer().getWorlds().iterator();
		while (serverWorlds.hasNext()) {
			String worldToLoad = "distorsions."+serverWorlds.next().getName();
			ConfigurationSection world = config.getConfigurationSection(worldToLoad); 
			if (world == null) continue;
			Iterator<String> worldDistorsions = world.getKeys(false).iterator();
			while (worldDistorsions.hasNext()) {
				String distorsionToLoad = worldDistorsions.next();
				ConfigurationSection distorsion = world.getConfigurationSection(distorsionToLoad);

				int distorsionBegin = distorsion.getInt("begin");
				int distorsionEnd = distorsion.getInt("end");
				double distorsionMultiplicator = distorsion.getDouble("multiplicator");
				
				if ((distorsionBegin < 0) || (distorsionBegin > 24000)) throw new Exception("Bad configuration in config.yml ("+world+"."+distorsion+")");
				else if ((distorsionEnd < 0) || (distorsionEnd > 24000)) throw new Exception("Bad configuration in config.yml ("+world+"."+distorsion+")");
				if ((distorsionMultiplicator < 0)) throw new Exception("Bad configuration in config.yml ("+world+"."+distorsion+")");
			}
		}
	}
	
	/**
	 * Answers timedistorsion in any letter case by listing every loaded world's distortions and
	 * returns true; other commands return false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){  
        if(cmd.getName().equalsIgnoreCase("timedistorsion")){   
            sender.sendMessage("Time Distorsion 0.0.1 (alpha) is currently running");
			Iterator<World> serverWorlds = getServer().getWorlds().iterator();
			while ( serverWorlds.hasNext() ) {
				String worldToLoad = serverWorlds.next().getName();
				ConfigurationSection world = config.getConfigurationSection("distorsions."+worldToLoad); 
				if (world == null) continue;
				sender.sendMessage("===============================\nworld : " + worldToLoad);
				Iterator<String> worldDistorsions = world.getKeys(false).iterator();
				while (worldDistorsions.hasNext()) {
					String distorsionToLoad = worldDistorsions.next();
					ConfigurationSection distorsion = world.getConfigurationSection(distorsionToLoad);
					int distorsionBegin = distorsion.getInt("begin");
					int distorsionEnd = distorsion.getInt("end");
					double distorsionMultiplicator = distorsion.getDouble("multiplicator");
					String distortionDesc = " - " + distorsionToLoad + " time : from " + distorsionBegin + " to " + distorsionEnd + ", ";
					// Below 1 the inverse factor is shown, so multiplicator 0.25 prints slowed
					// 4.00 times.
					if (distorsionMultiplicator == 1) distortionDesc += "\n   time flow unchanged";
					else if (distorsionMultiplicator > 1) distortionDesc += "\n   time flow accelerated " + distorsionMultiplicator + " times (multiplicator:" + distorsionMultiplicator + ")";
					else distortionDesc += "\n   time flow slowed " + new Formatter().format("%.2f", 1.0 / distorsionMultiplicator) + " times (multiplicator:" + distorsionMultiplicator + ")";
					sender.sendMessage(distortionDesc);
				}
			}

          return true;  
        } 
        return false;   
	}
	
}
