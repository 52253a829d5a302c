/*
 * Stores parsed configuration objects under generated string keys and hands them back only when
 * the stored object is an instance of the requested class; otherwise it throws
 * IllegalArgumentException.
 */
package com.daldalor.rn.quavivex;

import java.util.HashMap;
import java.util.Map;

public class ConfigCache {
	private Map<String, Object> configsCache;
	
	public ConfigCache() {
		this.configsCache = new HashMap<>();
	}
	
	public String saveConfig(Object config) {
		// Keys come from the current map size: an empty cache hands out KEY_0 and then KEY_1, and
		// no entry is ever removed, so a key is never reused.
		String key = "KEY_" + this.configsCache.size();
		this.configsCache.put(key, config);
		return key;
	}
	
	public <T> T getConfig(String configID, Class<T> clazz) {
		Object object = this.configsCache.get(configID);
		if (object != null && clazz.isAssignableFrom(object.getClass())) {
			return (T)object;
		}
		throw new IllegalArgumentException("Key "+configID+" not found or not of type "+clazz.getSimpleName());
	}
}
