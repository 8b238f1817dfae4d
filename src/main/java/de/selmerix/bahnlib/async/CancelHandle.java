/*
 * Cancels a submitted job by clearing its callback, raising its cancel flag and cancelling the
 * Future, then calls onCancel on the calling thread.
 */
package de.selmerix.bahnlib.async;

import java.util.concurrent.Future;

public class CancelHandle {
	
	private final Future mFuture;
	private final AsyncJob mAsyncJob;
	
	public CancelHandle(Future pFuture, AsyncJob pAsyncJob) {
		mFuture = pFuture;
		mAsyncJob = pAsyncJob;
	}

	public void cancel() {
		cancel(true);
	}
	
	@SuppressWarnings("unchecked")
	public void cancel(boolean pInterruptIfRunning) {
		IAsyncCallback lCallback = mAsyncJob.getCallback();
		// The callback is cleared first, so a second cancel finds null and onCancel runs only
		// once.
		mAsyncJob.setCallback(null);
		mAsyncJob.setCancelled(true);
		mFuture.cancel(pInterruptIfRunning);
		if(lCallback != null)
			lCallback.onCancel();
	}
}
