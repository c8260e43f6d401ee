package com.jalrevex.corgi.collections.factory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory for sets that several threads share.
 */
public class KodSet
{
	/**
	 * A HashSet whose every call is synchronized; the class only fixes the element type.
	 */
	public static <T> Set<T> createSyncHashSet(Class<T> clazz)
	{
		return Collections.synchronizedSet(new HashSet<T>());
	}
}
