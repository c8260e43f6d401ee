package com.jalrevex.corgi.collections.factory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for maps that several threads share.
 */
public class KodMap
{
	/**
	 * A HashMap whose every call is synchronized; the classes only fix the key and value types.
	 */
	public static <K, V> Map<K, V> createSyncHashMap(Class<K> keyClass, Class<V> valueClass)
	{
		return Collections.synchronizedMap(new HashMap<K, V>());
	}
}
