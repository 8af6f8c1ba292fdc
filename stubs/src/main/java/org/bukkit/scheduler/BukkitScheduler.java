// Stand-in for the Bukkit server API, written for this project: repeating tasks counted in
// server ticks, run on the server's tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static class Task {
		Runnable runnable;
		long next, period;
	}

	private final List<Task> tasks = new ArrayList<>();
	private long ticks;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		Task task = new Task();
		task.runnable = runnable;
		task.next = ticks + delay;
		task.period = Math.max(period, 1);
		tasks.add(task);
		return tasks.size();
	}

	// One server tick: runs the tasks that are due.
	public void tick() {
		ticks++;
		for (Task task : tasks) {
			if (ticks >= task.next) {
				task.next = ticks + task.period;
				task.runnable.run();
			}
		}
	}
}
