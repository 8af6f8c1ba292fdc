// Stand-in for the Bukkit server API, written for this project: the marker of an event listener.
package org.bukkit.event;

public interface Listener {
}
