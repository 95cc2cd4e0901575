package info.dordador.web;

import java.util.HashMap;

/**
 * Response cache of one session; the instances are pooled by session id.
 *
 */
public class ResponseCache {

	private static HashMap<String, ResponseCache> pool = new HashMap<String, ResponseCache>();

	/**
	 * Get the pooled instance for the key, creating and pooling it on the first call.
	 * @param key session id
	 * @return
	 */
	public static synchronized ResponseCache getInstance(String key) {
		ResponseCache cache = pool.get(key);
		if (cache == null) {
			cache = new ResponseCache();
			pool.put(key, cache);
		}
		return cache;
	}

	/**
	 * Remove the instance for the key from the pool.
	 * @param key session id
	 */
	public static synchronized void removeInstanceFromPool(String key) {
		pool.remove(key);
	}

}
