package com.jalvilix.android.common.view;

import android.view.View;

/**
 * Interface definition for a Button to be notified
 * when the button is released.
 */
public interface Releasable
{
	/**
	 * Return if the button is currently being held.
	 * 
	 * @return <em>true</em> whether the button is held.
	 */
	public boolean isHeld();

	/**
	 * Set release listener.
	 *
	 * @param l The release listener.
	 */
	public void setOnReleaseListener(ReleaseListener l);

	/**
	 * Interface definition for a callback to be invoked
	 * when a button is released.
	 */
	public interface ReleaseListener
	{
		/**
		 * Called when the button is released.
		 *
		 * @param v The view that was released.
		 */
		void onRelease(View v);
	}
}
