/*
 * A ProgressDialog that copies the owner activity's system UI visibility flags onto its own
 * window. It does this only when the owner has window focus, immersiveDisabled is false and
 * ScreenMetrics reports system bars. The window stays unfocusable through super.show(). Unlike
 * ImmersiveDialog, it neither forces fullscreen nor recopies on focus changes.
 */
package com.jalvilix.android.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;

import app.display.ScreenMetrics;

public class ImmersiveProgressDialog extends ProgressDialog
{
	Activity ownerActivity;
	
	public static boolean immersiveDisabled = false;
	
	public ImmersiveProgressDialog(Activity owner)
	{
		super(owner);
		
		this.ownerActivity = owner;
	}
	
	@SuppressLint("NewApi")
	private void applySystemUiVisibility()
	{
		int ui = ownerActivity.getWindow().getDecorView().getSystemUiVisibility();
		this.getWindow().getDecorView().setSystemUiVisibility(ui);			
	}
		
	@Override
	public void show()
	{		
		if (!immersiveDisabled && ScreenMetrics.hasSystemBars && ownerActivity.hasWindowFocus())
		{
			try
			{
		    	this.getWindow().setFlags(8, 8); // FLAG_NOT_FOCUSABLE
		    	applySystemUiVisibility();
			}
			catch (Exception e)
			{
			}
			
		    super.show();
		    
			try
			{
		    	this.getWindow().clearFlags(8); // FLAG_NOT_FOCUSABLE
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
