/*
 * Runs a task on a Handler after a delay, with cancel() removing the pending run and blocking any
 * later one; when repeating is set the wrapper posts itself again after interval, but start resets
 * repeating to false.
 */
package net.vallara.common.timer;

import android.os.Handler;

public final class RepeatingTimer
{
	Handler handler;
	boolean cancelled;
	long interval;
	Runnable task;
	private long delay;
	boolean repeating;

	public final void cancel()
	{
		cancelled = true;
		if (handler != null)
		{
			handler.removeCallbacks(task);
		}
		task = null;
	}

	public final void start(int delay, Handler handler, final Runnable task)
	{
		interval = 0L;
		this.delay = delay;
		repeating = false;
		this.handler = handler;
		cancelled = false;
		this.task = new Runnable()
		{
			public final void run()
			{
				if (!cancelled && RepeatingTimer.this.task != null)
				{
					task.run();
					if (repeating)
					{
						RepeatingTimer.this.handler.postDelayed(RepeatingTimer.this.task, interval);
					}
				}
			}
		};
		handler.postDelayed(this.task, this.delay);
	}

	public final void start(Runnable task, int delay)
	{
		// new Handler() binds to the calling thread's Looper, so this overload needs a thread that
		// has one.
		start(delay, new Handler(), task);
	}
}
