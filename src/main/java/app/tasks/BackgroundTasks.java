package app.tasks;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread. Where a task method takes an int first, it names a background
 * queue (3 for loading, 7 for saving, exporting and stopping the engine): tasks on one queue run
 * one after another, in the order they were handed in. execute, submit, run, runInBackground and
 * post are the same call. For the thread methods the int is the thread priority (10 for audio).
 */
public final class BackgroundTasks
{
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static final HashMap<Integer, ExecutorService> queues = new HashMap<>();

	private BackgroundTasks()
	{
	}

	public static void execute(Runnable task)
	{
		pool.execute(task);
	}

	public static void execute(int queue, Runnable task)
	{
		ExecutorService executor;
		synchronized (queues)
		{
			executor = queues.get(queue);
			if (executor == null)
			{
				executor = Executors.newSingleThreadExecutor();
				queues.put(queue, executor);
			}
		}
		executor.execute(task);
	}

	public static void submit(int queue, Runnable task)
	{
		execute(queue, task);
	}

	public static void run(int queue, Runnable task)
	{
		execute(queue, task);
	}

	public static void runInBackground(int queue, Runnable task)
	{
		execute(queue, task);
	}

	public static void post(Runnable task)
	{
		execute(task);
	}

	public static void post(int queue, Runnable task)
	{
		execute(queue, task);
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
