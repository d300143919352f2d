/*
 * Runs a subclass's runTask() off the UI thread for one recycled item. Unless cancelled, it then
 * posts a UI-thread callback that fires the finish listener only while the item's thread field
 * still points at this task.
 */
package com.solvelin.appsupport.adapter.worker;

import android.app.Activity;

public abstract class WorkerTask<T, WRI extends WorkerRecycledItem<T>>
		implements Runnable
{
	protected Activity activity;
	protected WRI recycledView;
	protected Runnable onLoadFinishedListener;

	public WorkerTask(Activity activity, WRI item, Runnable onLoadFinishedListener)
	{
		this.activity = activity;
		this.recycledView = item;
		this.onLoadFinishedListener = onLoadFinishedListener;
	}

	public boolean canceled;

	@Override
	public void run()
	{
		if (canceled)
			return;
		if (runTask())
		{
			// Checked again because cancel() can be called while runTask() is running.
			if (canceled)
				return;
			activity.runOnUiThread(onLoadFinishedPrivateListener);
		}
	}

	public abstract boolean runTask();

	public void cancel()
	{
		canceled = true;
	}

	protected Runnable onLoadFinishedPrivateListener = new Runnable()
	{
		@Override
		public void run()
		{
			// notify only if the recycled view still belongs to this task
			if (recycledView.thread == WorkerTask.this)
			{
				onLoadFinishedListener.run();
				recycledView.thread = null;
			}
		}
	};
}
