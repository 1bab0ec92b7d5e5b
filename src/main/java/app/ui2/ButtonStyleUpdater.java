/*
 * Restyles one button from preset backgrounds and texts. Each set method picks a background, text,
 * maximum line count and virtual-on flag and hands them to applyStyle. applyStyle stores them in
 * pending fields and posts a runnable that copies them onto primaryButton. The runnable reads the
 * pending fields when it runs, so if several set calls come before it runs, only the last style is
 * applied.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.jalvilix.android.common.view.CustomButton;

/**
 * Updates background, line count, text and virtual-on state of a button.
 */
public class ButtonStyleUpdater extends BasePanel {

	public Handler handler;
	public CustomButton primaryButton;
	public CharSequence primaryOnText, primaryOffText;
	public Drawable primaryOnBackground, primaryOffBackground;
	public CharSequence secondaryOnText, secondaryOffText;
	public Drawable secondaryOnBackground, secondaryOffBackground;
	public CustomButton secondaryButton;
	public CharSequence secondaryText;
	/**
	 * Used as the maximum line count by setSecondaryOff only; every other style uses one line.
	 */
	public int spanCount = 2;
	boolean pressed = false;
	
	public void setPrimaryOn() {
		applyStyle(primaryOnBackground, primaryOnText, 1, false);
	}
	
	public void setSecondaryOn() {
		applyStyle(secondaryOffBackground, secondaryText, 1, true);
	}
	
	public void setSecondaryOff() {
		applyStyle(secondaryOnBackground, secondaryOffText, spanCount, true);
	}
	
	public void setPrimaryOff() {
		applyStyle(secondaryOnBackground, secondaryOnText, 1, true);
	}
	
	public void setPrimaryAlt() {
		applyStyle(primaryOffBackground, primaryOffText, 1, false);
	}
	
	/**
	 * Only primaryButton is restyled. secondaryButton is not touched by any of the set methods.
	 */
	void applyStyle(Drawable background, CharSequence labelText, int lines, boolean flag) {
		pendingBackground = background;
		pendingText = labelText;
		pendingMaxLines = lines;
		pendingVirtualOn = flag;
		primaryButton.post(updater);
	}
	
	Drawable pendingBackground;
	CharSequence pendingText;
	int pendingMaxLines;
	boolean pendingVirtualOn;

	private Runnable updater = new Runnable() {

		@Override
		public void run() {
			// Background, max lines, text and virtual-on state are applied together in one
			// runnable, so the button never shows a mix of two styles.
			primaryButton.setBackground(pendingBackground);
			primaryButton.setMaxLines(pendingMaxLines);
			primaryButton.setText(pendingText);
			primaryButton.setVirtualOn(pendingVirtualOn);
		}
	};
}
