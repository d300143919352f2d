package com.solvelin.appsupport.adapter.worker;

/**
 * A recycled row or view that a WorkerTask loads into. The row belongs to the task in thread:
 * set it when a task is started for the row; a task finishing for a row that has been given to
 * another task since then is ignored.
 */
public class WorkerRecycledItem<T>
{
	/**
	 * This is null until a task is started for the row.
	 */
	public WorkerTask<T, ?> thread;
}
