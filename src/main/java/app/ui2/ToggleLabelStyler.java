/*
 * Picks a label's background and text from the enabled, alternate, secondary and selected flags
 * and posts them to the label. setSelectedStyle only swaps between the on and off drawable sets
 * and posts nothing, so a selection change shows on the next setStateWithText or setEnabledState
 * call, or right after it through refreshStyle.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class ToggleLabelStyler extends BasePanel {
	public TextView label;
        public Drawable primaryOnDrawable;
        public Drawable primaryOffDrawable;
        public Drawable secondaryOnDrawable;
        public Drawable secondaryOffDrawable;
        public Drawable tertiaryOnDrawable;
        public Drawable tertiaryOffDrawable;
        public Drawable fallbackDrawable;
	Drawable primaryCurrent;
	Drawable secondaryCurrent;
	Drawable tertiaryCurrent;
	Drawable currentDrawable;
	String text;
	boolean enabled;
	boolean alternate;
	boolean secondary;
	boolean selected;

	/**
	 * Also pushes the enabled flag, so it is posted by setEnabledState while backgroundUpdater
	 * serves setStateWithText.
	 */
	private Runnable enableUpdater = new Runnable() {
 		public void run() {
                        label.setEnabled(enabled);
                        label.setText(text);
			label.setBackground(currentDrawable);
		}
	};

	private Runnable backgroundUpdater = new Runnable() {
 		public void run() {
			label.setBackground(currentDrawable);
                        label.setText(text);
		}
	};

	public void refreshStyle() {
		setSelectedStyle(selected);
	}

	/**
	 * When enabled, alternate picks the tertiary or secondary drawable and shows the text,
	 * otherwise the primary drawable with no text; when disabled the fallback is shown with no
	 * text. The flags are stored either way so re-enabling restores the right drawable.
	 */
	public void setStateWithText(boolean alternate, String text, boolean secondary) {
                this.alternate = alternate;
		if (enabled) {
			if (alternate)
				currentDrawable = secondary ? tertiaryCurrent : secondaryCurrent;
			else
				currentDrawable = primaryCurrent;
			this.text = alternate?text:null;
			this.secondary = secondary;
		}
		else {
			currentDrawable = fallbackDrawable;
			this.text = null;
			this.secondary = secondary;
		}
		label.post(backgroundUpdater);
	}

	/**
	 * Re-enabling rebuilds the drawable from the stored flags but not the text, which stays null
	 * after a disable until setStateWithText runs again.
	 */
	public void setEnabledState(boolean enabled) {
		this.enabled = enabled;
                if (enabled) {
			if (alternate)
                        	currentDrawable = secondary ? tertiaryCurrent : secondaryCurrent;
			else
				currentDrawable = primaryCurrent;
                }
                else {
			text = null;
                        currentDrawable = fallbackDrawable;
                }
		label.post(enableUpdater);
	}

	public void setSelectedStyle(boolean selected) {
		this.selected = selected;
		if (selected) {
			primaryCurrent = primaryOnDrawable;
			secondaryCurrent = secondaryOnDrawable;
			tertiaryCurrent = tertiaryOnDrawable;
		}
		else {
			primaryCurrent = primaryOffDrawable;
			secondaryCurrent = secondaryOffDrawable;
			tertiaryCurrent = tertiaryOffDrawable;
		}
	}
}
