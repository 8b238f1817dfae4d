package de.selmerix.bahnlib;

import de.selmerix.bahnlib.async.AsyncUtil;
import de.selmerix.bahnlib.async.IAsyncUtil;

/**
 * The library's shared settings: the one AsyncUtil that runs its jobs.
 */
public class SingletonConfig {

	public static IAsyncUtil mAsyncUtil = new AsyncUtil();
}
