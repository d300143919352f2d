package com.solvelin.appsupport.runnables;

/**
 * Told when a task ends: ok, or not ok with the exception that stopped it.
 */
public abstract class CompletionListener {
	public abstract void onComplete(boolean ok, Exception e);

	/**
	 * Shorthand with no exception, for success or a failure without one.
	 */
	public void onComplete(boolean ok) {
		onComplete(ok, null);
	}
}
