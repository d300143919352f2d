package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * One-shot listener list: callAndClear runs every added listener once and forgets them.
 */
public class Event {
	private final ArrayList<Runnable> listeners = new ArrayList<>();

	public synchronized void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void callAndClear() {
		ArrayList<Runnable> toRun;
		synchronized (this) {
			// Copied and cleared under the lock; listeners run outside it, so a listener may add
			// new ones for the next call.
			toRun = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (Runnable r : toRun)
			r.run();
	}
}
