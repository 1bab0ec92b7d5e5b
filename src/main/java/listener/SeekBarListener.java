package listener;

import android.widget.SeekBar;

/**
 * A seek bar listener that needs only onProgressChanged; the touch methods do nothing unless
 * overridden.
 */
public abstract class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
