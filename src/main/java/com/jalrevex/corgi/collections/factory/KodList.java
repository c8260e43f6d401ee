package com.jalrevex.corgi.collections.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory for lists that several threads share.
 */
public class KodList
{
	/**
	 * An ArrayList whose every call is synchronized; the class only fixes the element type.
	 */
	public static <T> List<T> createSyncArrayList(Class<T> clazz)
	{
		return Collections.synchronizedList(new ArrayList<T>());
	}
}
