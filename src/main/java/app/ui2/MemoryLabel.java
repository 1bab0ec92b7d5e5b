package app.ui2;

import com.jalvilix.android.common.view.DynamicSolidTextView;

import app.timing.Throttle;

public class MemoryLabel extends BasePanel
{
	public DynamicSolidTextView label;
	String labelText;
	Throttle throttle = new Throttle(500);
	long lastSecond = 0;
	
	public MemoryLabel()
	{
	}
	
	private Runnable refreshRunnable = new Runnable()
	{
		public void run()
		{
			label.setText(labelText);
		}
	};
	
	/**
	 * With voices at 0, the text is cleared when the throttle is due and rebuilt otherwise. With
	 * voices above 0, it is rebuilt only when memory / 1000 changes or no text is shown.
	 */
	public void setMemoryUsage(long memory, int voices)
	{
		long currentSecond = memory / 1_000;
		if(voices == 0 && throttle.isDue())
		{
			this.labelText = null;
		}
		else if(voices > 0 && currentSecond == lastSecond && labelText != null)
		{
			return;
		}
		else
		{
			lastSecond = currentSecond;
			float total = voices / 1048576f; //convert bytes to MB => 1024f * 1024f == 1048576f
			total = Math.round(total * 10f) / 10f; //round to one decimal place
			String totalText = String.valueOf(total); //convert to string
			if(totalText.indexOf('.') == -1)
			{
				//if there isnt a dot, add one with trailing zero
				totalText = totalText + ".0";
			}
			
			labelText = app.util.DurationFormat.formatDuration(memory) + " / " + totalText + "\u200AMB";
		}
		label.post(refreshRunnable);
	}
}
