/*
 * Maps three mode flags plus enabled, pressed and highlight state onto a button's background and
 * virtual-on flag and a tooltip view's background and text, posting each change as a Runnable. The
 * constructor's maxChars caps the visible label, while a spaced full text is kept for the tooltip.
 * busy tracks the pressed state and is cleared again by setPressed(false) or by the delayed
 * finish.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;

import app.util.TextSpacing;

public class ValueButtonController extends BasePanel {
	public CustomButton button;
	public DynamicSolidTwWithToolTip tipView;
	public boolean enabledState;
	public Drawable selectedLabelDrawable;
	public Drawable unselectedLabelDrawable;
	public Drawable primaryDrawable;
	public Drawable secondaryDrawable;
	public Drawable tertiaryDrawable;
	public Drawable virtualIdleDrawable;
	public Drawable virtualActiveDrawable;
	public Drawable hoverDrawable;
	public Drawable pressedDrawable;
	public Drawable disabledDrawable;

	Drawable currentDrawable;
        boolean virtualOn;
	private boolean primaryMode;
	private boolean secondaryMode;
	private boolean tertiaryMode;
        boolean highlight;
	private int maxChars;
	String labelText;
	String lastShortText;

	private boolean busy = false;

        public ValueButtonController(int maxChars) {
		this.maxChars = maxChars;
	}

	private Runnable enableRunnable = new Runnable() {
 		public void run() {
               		button.setEnabled(enabledState);
		}
	};

	private Runnable finishRunnable = new Runnable() {
 		public void run() {
			button.setBackground(currentDrawable);
			button.setVirtualOn(virtualOn);
			busy = false;
		}
	};

	private Runnable refreshRunnable = new Runnable() {
 		public void run() {
			button.setBackground(currentDrawable);
			button.setVirtualOn(virtualOn);
		}
	};

	/**
	 * The selected drawable shows only when highlighted and enabled, so setEnabledFlag reposts
	 * this too.
	 */
	private Runnable highlightRunnable = new Runnable() {
 		public void run() {
			Drawable image = highlight&&enabledState?selectedLabelDrawable:unselectedLabelDrawable;
			tipView.setBackground(image);
               	}
	};

	private Runnable labelRunnable = new Runnable() {
 		public void run() {
                        tipView.setText(labelText);
		}
	};

        /**
         * The drawable is computed now but applied only after the delay, and busy is cleared at
         * that moment.
         */
        public void showDelayed(long delayMs) {
		updateDrawable();
		button.postDelayed(finishRunnable, delayMs);
	}

	/**
	 * Primary wins over secondary, which wins over tertiary; the tertiary flag also picks the
	 * variant and sets virtualOn, so secondary with tertiary gives secondaryDrawable with
	 * virtual-on, and secondary alone gives virtualActiveDrawable.
	 */
	void updateDrawable() {
		if (primaryMode) {
			currentDrawable = tertiaryMode ? tertiaryDrawable : primaryDrawable;
		} else if (secondaryMode) {
			currentDrawable = tertiaryMode ? secondaryDrawable : virtualActiveDrawable;
		} else if (tertiaryMode) {
			currentDrawable = virtualIdleDrawable;
		} else {
			currentDrawable = disabledDrawable;
		}
		virtualOn = tertiaryMode;
	}

	public void setModes(boolean primary, boolean secondary, boolean tertiary) {
		primaryMode = primary;
		secondaryMode = secondary;
		tertiaryMode = tertiary;
		refreshState();
	}

	public void setHighlight(boolean flag) {
		highlight = flag;
                tipView.post(highlightRunnable);
	}

	/**
	 * Disabling shows pressedDrawable without touching the mode flags, and enabling recomputes
	 * from them.
	 */
	public void setEnabledFlag(boolean state) {
		enabledState = state;
                if (state)
			refreshState();
		else {
			currentDrawable = pressedDrawable;
			button.post(refreshRunnable);
		}
                button.post(enableRunnable);
		tipView.post(highlightRunnable);
	}

	/**
	 * Runs directly rather than posted; the tooltip is set only when the abbreviated label differs
	 * from the spaced full text.
	 */
	public void updateTooltip() {
		if (labelText!=null&&!labelText.equals(lastShortText))
			tipView.setToolTipMessage(lastShortText);
	}

	public void refreshState() {
		updateDrawable();
		button.post(refreshRunnable);
	}

	/**
	 * Repeated calls with the same value do nothing; releasing recomputes the drawable from the
	 * modes.
	 */
	public void setPressed(boolean pressed) {
		if (pressed!=busy) {
			if (pressed) {
				busy = true;
				currentDrawable = hoverDrawable;
			} else {
				busy = false;
				updateDrawable();
			}
			button.post(refreshRunnable);
		}
	}

	public void setLabelText(String value) {
		// The label is cut to maxChars with ".." as the marker, while the full value is kept, with
		// special spaces, for the tooltip.
		labelText = TextSpacing.abbreviate(value, maxChars, "..");
		lastShortText = TextSpacing.toSpecialSpaces(value);
		tipView.post(labelRunnable);
	}
}
