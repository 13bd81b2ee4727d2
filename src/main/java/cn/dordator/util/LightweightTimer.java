/*
 * Repeats a callback every 5 seconds on the Handler of the thread that created the timer. start
 * posts a tick; each tick runs the callback and posts the next one while scheduled is true. stop
 * clears that flag and removes any pending tick.
 */
package cn.dordator.util;

import android.os.Handler;

public class LightweightTimer {
	private Handler handler = new Handler();
	private long delay;
	private Runnable callback = null;
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if (callback != null) {
				fire();
				if (scheduled) {
					start();
				}
			}
		}
	};
	private boolean scheduled = false;
	private boolean running = false;

	public LightweightTimer(Runnable callback) {
		this.callback = callback;
		long delay = 5 * 1000;
		if (delay <= 0) {
			throw new RuntimeException("timer delay must be > 0");
		}
		this.delay = delay;
	}

	public final void start() {
		if (this.callback != null) {
			handler.postDelayed(tickTask, delay);
		}
		scheduled = true;
	}

	public final void stop() {
		scheduled = false;
		handler.removeCallbacks(tickTask);
	}

	public final void fire() {
		// The running flag keeps the callback from re-entering itself if it calls fire.
		if (!running) {
			running = true;
			this.callback.run();
			running = false;
		}
	}

	public final boolean isScheduled() {
		return scheduled;
	}

}
