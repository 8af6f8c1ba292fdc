// Stand-in for the Bukkit server API, written for this project: a world and its time of day.
package org.bukkit;

public class World {
	private final String name;
	private long time;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	// A day is 24000 ticks; the time is kept in 0..23999.
	public void setTime(long time) {
		this.time = Math.floorMod(time, 24000L);
	}
}
