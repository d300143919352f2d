package com.solvelin.appsupport.activity.exceptions;

import android.os.Looper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.EM;

/**
 * Default handler installed by each BaseActivity: every uncaught error is reported to analytics
 * ({@link EM}). An error that ends a background thread is shown
 * to the user through {@link BaseActivity#showExceptionDialog(Throwable)}, since the UI thread still
 * runs. An error of the UI thread itself, or one arriving when the activity is gone, goes on to the
 * handler that was installed before (the platform's, which ends the process).
 */
public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final BaseActivity<?, ?, ?> activity;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public BaseActivityUncaughtExceptionHandler(BaseActivity<?, ?, ?> activity) {
		this.activity = activity;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Every activity installs one: chaining through the earlier activities' handlers would
		// keep them alive, so the handler they replaced is taken instead.
		if(previous instanceof BaseActivityUncaughtExceptionHandler)
			previous = ((BaseActivityUncaughtExceptionHandler) previous).previousHandler;
		// After the unwrap this is never another handler of this class, because each one stores an
		// unwrapped handler, so the chain stays one level deep.
		previousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The error is reported first, whichever thread failed.
		new EM(activity).handleProcessError(ex, "uncaught in thread " + thread.getName());
		// In this branch the process keeps running, but the failed background thread still ends.
		if(thread != Looper.getMainLooper().getThread() && !activity.isFinishingOrDestroyed())
			activity.showExceptionDialog(ex);
		else if(previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
		else
			ex.printStackTrace();
	}
}
