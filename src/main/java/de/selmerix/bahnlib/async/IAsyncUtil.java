/*
 * Contract for starting a job, which yields a CancelHandle, and for handing a runnable to the main
 * thread.
 */
package de.selmerix.bahnlib.async;

public interface IAsyncUtil {
	
	public CancelHandle run(AsyncJob pAsyncJob);
	
	public void runOnMainThread(Runnable pRunnable);
}
