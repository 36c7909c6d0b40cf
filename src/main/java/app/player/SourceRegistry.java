/*
 * Process-wide lookup of configured sources by name, guarded by locking the single instance.
 */
package app.player;

import java.util.Map;
import java.util.TreeMap;

public final class SourceRegistry {

	public static SourceRegistry instance = new SourceRegistry();
	public Map<String, SourceConfig> sources = new TreeMap<>();

	public static boolean hasSource(String name) {
		boolean present;
		SourceRegistry inst = instance;
		synchronized (inst) {
			// "Local" counts as present even without an entry; a null name makes the TreeMap
			// throw.
			present = inst.sources.get(name) != null || "Local".equals(name);
		}
		return present;
	}

	public static SourceConfig getSource(String name) {
		SourceRegistry inst = instance;
		synchronized (inst) {
			return inst.sources.get(name);
		}
	}
}
