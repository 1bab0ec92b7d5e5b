package widget;

import com.jalvilix.android.common.seekbar.VerticalWheel;

/**
 * Told when a VerticalWheel is pressed, turned and released.
 */
public abstract class WheelListener
{
	public abstract void onWheelPressed(VerticalWheel wheel);

	public abstract void onWheelChanged(VerticalWheel wheel, int progress, boolean fromUser);

	public abstract void onWheelReleased(VerticalWheel wheel);
}
