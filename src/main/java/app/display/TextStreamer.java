/*
 * Appends a long text to a TextView in chunks of up to 20 lines from a background thread. The
 * worker waits until the view is shown, fills buff, posts updateTask to the view, and sleeps until
 * updateTask clears pending. Because of this handshake, buff is never refilled while it is still
 * being appended.
 */
package app.display;

import android.widget.TextView;

import app.tasks.BackgroundTasks;

import java.util.Scanner;

public class TextStreamer
{
	Thread worker;
	/**
	 * Volatile so that the worker sees the UI thread's reset to false.
	 */
	volatile boolean pending=false;

	final StringBuffer buff=new StringBuffer();
	final Runnable updateTask;
	final Runnable runnable;

	public TextStreamer(final TextView tv, final String text, final boolean html)
	{
		updateTask=new Runnable()
		{
			@Override
			public void run()
			{
				tv.append(html?HtmlUtils.fromHtml(buff.toString()):buff);
				pending=false;
			}
		};

		runnable=new Runnable()
		{
			@Override
			public void run()
			{
				while(!tv.isShown()) BackgroundTasks.sleep(100);

				Scanner scanner=new Scanner(text);
				while(scanner.hasNextLine())
				{
					buff.delete(0,buff.length());

					int lines=0;
					while(lines<20&&scanner.hasNextLine())
					{
						lines++;
						buff.append(scanner.nextLine()+"\n");
					}

					pending=true;

					// If the view becomes hidden partway through, the worker stops and the
					// remaining text is never appended.
					if(!tv.isShown())
					{
						BackgroundTasks.sleep(200);
						break;
					}

					tv.post(updateTask);

					while(pending) BackgroundTasks.sleep(100);
				}

				scanner.close();
			}
		};
	}


	public void start2()
	{
		// Only the first call starts a worker; later calls do nothing.
		if(worker==null)
		{
			worker=BackgroundTasks.createThread(3, runnable);
			worker.start();
		}
	}
}
