/*
 * A dialog that always requests fullscreen and a match-parent size. It copies the owner activity's
 * system UI visibility flags onto its own window unless the static immersiveDisabled switch is set
 * or ScreenMetrics reports no system bars. show() copies the flags while flag 8 keeps the window
 * unfocusable, and clears flag 8 after super.show(). onWindowFocusChanged copies them again
 * whenever the dialog gains focus.
 */
package com.jalvilix.android.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import app.display.ScreenMetrics;
import app.resources.ResourceIds;

public class ImmersiveDialog extends Dialog 
{
	Activity ownerActivity;
	
	/**
	 * Static, so setting it affects every instance; ImmersiveProgressDialog has its own separate
	 * switch.
	 */
	public static boolean immersiveDisabled = false;
	
	public ImmersiveDialog(Activity owner)
	{
		super(owner, ResourceIds.resourceId);
		
		this.ownerActivity = owner;
	}
	
	@SuppressLint("NewApi")
	private void copySystemUiVisibility()
	{
		int ui = ownerActivity.getWindow().getDecorView().getSystemUiVisibility();
		getWindow().getDecorView().setSystemUiVisibility(ui);			
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
        super.onWindowFocusChanged(hasFocus);

       	// Exceptions from the copy are swallowed, so a failure only leaves this window's flags as
       	// they were.
       	if (hasFocus && !immersiveDisabled && ScreenMetrics.hasSystemBars) 
       	{
       		try
       		{
       			copySystemUiVisibility();
       		}
       		catch (Exception e)
       		{
       		}
        }
	}
		
	@Override
	public void show()
	{
		try
		{
			// Applied on both paths; if these calls throw, show still goes on to super.show().
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
		catch (Exception e)
		{
		}
		
		if (!immersiveDisabled && ScreenMetrics.hasSystemBars)
		{
			try
			{
		    	// Flag 8 is set before the copy and super.show(), then cleared afterwards so the
		    	// shown dialog can take focus.
		    	getWindow().setFlags(8, 8); // FLAG_NOT_FOCUSABLE
		    	copySystemUiVisibility();
			}
			catch (Exception e)
			{
			}
			
		    super.show();
		    
			try
			{
		    	getWindow().clearFlags(8); // FLAG_NOT_FOCUSABLE
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			super.show();
		}
	}	
}
