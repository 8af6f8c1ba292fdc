// Stand-in for the Bukkit server API, written for this project: a section of a configuration,
// read by dotted paths ("distortions.world") through nested maps.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	protected Map<String, Object> values = new LinkedHashMap<>();
	private final String path;

	public ConfigurationSection(String path) {
		this.path = path;
	}

	// The keys of this section in file order; only the top level is listed.
	public Set<String> getKeys(boolean deep) {
		return values.keySet();
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		if (!(value instanceof Map))
			return null;
		ConfigurationSection section = new ConfigurationSection(path);
		section.values = (Map<String, Object>) value;
		return section;
	}

	public int getInt(String path) {
		return number(path).intValue();
	}

	public long getLong(String path) {
		return number(path).longValue();
	}

	public double getDouble(String path) {
		return number(path).doubleValue();
	}

	private Object get(String path) {
		Object value = values;
		for (String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}

	private Number number(String path) {
		Object value = get(path);
		return value instanceof Number ? (Number) value : 0;
	}

	// The path this section was asked for by, from its parent.
	@Override
	public String toString() {
		return path;
	}
}
