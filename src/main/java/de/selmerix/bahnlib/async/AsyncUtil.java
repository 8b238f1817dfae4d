/*
 * Runs AsyncJob instances on a cached thread pool and sends their outcome to the callback on the
 * Android main thread. run calls onPreStart on the calling thread, then submits a task that marks
 * the job started, runs doJob, marks it finished and posts onFinished or onError through
 * runOnMainThread. Each posted runnable checks the cancel flag again. The returned CancelHandle
 * pairs the Future with the job, so cancelling can clear the callback and set that flag.
 */
package de.selmerix.bahnlib.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncUtil implements IAsyncUtil {
	
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CancelHandle run(final AsyncJob pAsyncJob) {
		
		if(pAsyncJob.getCallback() != null)
			pAsyncJob.getCallback().onPreStart();
		
		return new CancelHandle(mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					pAsyncJob.setStarted(true);
					final Object result = pAsyncJob.doJob();
					pAsyncJob.setFinished(true);
					final IAsyncCallback callback = pAsyncJob.getCallback();
					if(!pAsyncJob.hasBeenCancelled() && callback != null) {
						runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								// Checked again here, as a cancel may come after the post.
								if(!pAsyncJob.hasBeenCancelled())
									callback.onFinished(result);
							}
						});
					}
				} catch (final Exception e) {
					// The job is marked finished on failure too, so hasBeenFinished means doJob
					// has returned or thrown.
					pAsyncJob.setFinished(true);
					if(!pAsyncJob.hasBeenCancelled()) {
						final IAsyncCallback callback = pAsyncJob.getCallback();
						if(callback != null)
							runOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									if(!pAsyncJob.hasBeenCancelled())
										callback.onError(e);
								}
							});
						else
							e.printStackTrace();
					}
				}
			}
		}), pAsyncJob);
	}
	
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
