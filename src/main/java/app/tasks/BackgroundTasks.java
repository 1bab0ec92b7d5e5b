package app.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread. Where a method takes an int first, it is the thread priority
 * (1 to 10) the work runs at: 3 for loading, 7 for saving and exporting, 10 for audio.
 * execute, submit, run, runInBackground and post all queue the task on the same pool.
 */
public final class BackgroundTasks
{
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	private BackgroundTasks()
	{
	}

	public static void execute(Runnable task)
	{
		execute(Thread.NORM_PRIORITY, task);
	}

	public static void execute(final int priority, final Runnable task)
	{
		pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Pool threads are reused, so every task sets its own priority.
				Thread.currentThread().setPriority(priority);
				task.run();
			}
		});
	}

	public static void submit(int priority, Runnable task)
	{
		execute(priority, task);
	}

	public static void run(int priority, Runnable task)
	{
		execute(priority, task);
	}

	public static void runInBackground(int priority, Runnable task)
	{
		execute(priority, task);
	}

	public static void post(Runnable task)
	{
		execute(task);
	}

	public static void post(int priority, Runnable task)
	{
		execute(priority, task);
	}

	/**
	 * Sleeps on the calling thread; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// ignored
		}
	}

	public static void pause(long millis)
	{
		sleep(millis);
	}

	/**
	 * A thread that is not started yet.
	 */
	public static Thread createThread(int priority, Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setPriority(priority);
		return thread;
	}

	public static Thread newThread(Runnable task)
	{
		return createThread(Thread.NORM_PRIORITY, task);
	}

	public static Thread newThread(int priority, Runnable task)
	{
		return createThread(priority, task);
	}

	/**
	 * A thread that is already started.
	 */
	public static Thread startThread(Runnable task)
	{
		return startThread(Thread.NORM_PRIORITY, task);
	}

	public static Thread startThread(int priority, Runnable task)
	{
		Thread thread = createThread(priority, task);
		thread.start();
		return thread;
	}
}
