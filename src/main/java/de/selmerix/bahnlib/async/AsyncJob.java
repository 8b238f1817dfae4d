package de.selmerix.bahnlib.async;

import de.selmerix.bahnlib.SingletonConfig;

/**
 * Base for background work: doJob runs off the main thread, and emitUpdate hands partial results
 * to the callback on the main thread.
 */
public abstract class AsyncJob<Result, Update> {
	
	private IAsyncCallback<Result, Update> mCallback;
	
	IAsyncCallback<Result, Update> getCallback() {
		return mCallback;
	}

	public void setCallback(IAsyncCallback<Result, Update> mCallback) {
		this.mCallback = mCallback;
	}

	private boolean mHasBeenCancelled = false;
	private boolean mHasBeenStarted = false;
	private boolean mHasBeenFinished = false;
	private IAsyncUtil mAsyncUtil = SingletonConfig.mAsyncUtil;
	
	public boolean hasBeenCancelled() {
		return mHasBeenCancelled;
	}

	public boolean hasBeenFinished() {
		return mHasBeenFinished;
	}

	public boolean hasBeenStarted() {
		return mHasBeenStarted;
	}

	void setCancelled(boolean mHasBeenCancelled) {
		this.mHasBeenCancelled = mHasBeenCancelled;
	}

	void setFinished(boolean mHasBeenFinished) {
		this.mHasBeenFinished = mHasBeenFinished;
	}

	void setStarted(boolean mHasBeenStarted) {
		this.mHasBeenStarted = mHasBeenStarted;
	}

	protected abstract Result doJob() throws Exception;
	
	protected void emitUpdate(final Update pUpdate) {
		// Read once, so the posted runnable keeps the callback seen now even if cancel clears the
		// field afterwards; a cancel after the post is checked again when it runs.
		final IAsyncCallback<Result, Update> callback = mCallback;
		if(!hasBeenCancelled() && callback != null)
			mAsyncUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if(!hasBeenCancelled())
						callback.onUpdate(pUpdate);
				}
			});
	}
}
