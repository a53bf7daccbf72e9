package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
	/** A map in the order of the entries given; null values are kept. */
	public static Map mapOf(KeyValue... entries) {
		Map map = new LinkedHashMap();
		for (KeyValue entry : entries) {
			map.put(entry.key, entry.value);
		}
		return map;
	}

	/** A new map of the first map's entries, then the second's. */
	public static Map plus(Map first, Map second) {
		Map map = new LinkedHashMap(first);
		map.putAll(second);
		return map;
	}
}
