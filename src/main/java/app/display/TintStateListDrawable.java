/*
 * A StateListDrawable that also picks a colour filter by state. It uses pressedFilter when pressed
 * (or when checked, if checkable), normalFilter for other states, and disabledFilter when
 * state_enabled is absent.
 */
package app.display;

import android.graphics.ColorFilter;
import android.graphics.drawable.StateListDrawable;

public class TintStateListDrawable extends StateListDrawable
{
	private ColorFilter pressedFilter,normalFilter,disabledFilter;
	private boolean checkable;

	public TintStateListDrawable(ColorFilter f1, ColorFilter f2, ColorFilter f3, boolean checkSwitch)
	{
		pressedFilter=f1;
		normalFilter=f2;
		disabledFilter=f3;
		checkable=checkSwitch;
	}

	@Override
	protected boolean onStateChange(int[] states)
	{
		boolean pressedSeen=false;
		boolean enabledSeen=false;
		int len=states.length;


		// The loop stops once both the pressed (or checked) state and the enabled state have been
		// seen.
		for(int i=0;i<len;i++)
		{
			if((!checkable&&states[i]==android.R.attr.state_pressed)||(checkable&&states[i]==android.R.attr.state_checked))
			{
				setColorFilter(pressedFilter);
				pressedSeen=true;
				if(enabledSeen) break;
			}
			else if(states[i]==android.R.attr.state_enabled)
			{
				enabledSeen=true;
				if(pressedSeen) break;
			}
			else setColorFilter(normalFilter);
		}

		// With no state_enabled entry, disabledFilter replaces any filter set in the loop.
		if(!enabledSeen) setColorFilter(disabledFilter);

		return super.onStateChange(states);
	}
}
