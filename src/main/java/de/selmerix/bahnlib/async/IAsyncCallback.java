/*
 * Receives a job's start notice, its streamed partial updates, and its finish, error or
 * cancellation.
 */
package de.selmerix.bahnlib.async;

public interface IAsyncCallback<Result, Change> {
	
	public void onError(Exception e);
	
	public void onPreStart();
	
	public void onFinished(Result pResult);
	
	public void onCancel();
	
	public void onUpdate(Change pChange);
}
