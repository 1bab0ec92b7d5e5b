/*
 * Drives a group of buttons from stored state values: each setter keeps a value and posts a
 * Runnable that applies it to its button, so callers need not be on the button's thread. The
 * Runnables read the fields when they run, so several quick posts all apply the latest value.
 * firstButton, secondButton and thirdButton act as a three-way selector, stateButton shows an
 * index only while enabled, and textButton shows one of four labels with an active or idle
 * background.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * Grouped state buttons.
 */
public class MultiStateButtonGroup extends BasePanel {
	public CustomButton firstButton;
	public CustomButton secondButton;
	public CustomButton thirdButton;
	public CustomButton stateButton;
	public CustomButton textButton;
	public CustomButton auxButton;
	public CustomButton lastButton;
	public CustomButton enableButton;
	public CustomToggleButton toggle;
	public Drawable firstOn;
	public Drawable firstOff;
	public Drawable secondOn;
	public Drawable secondOff;
	public Drawable thirdOn;
	public Drawable thirdOff;
	public Drawable stateOnDrawable;
	public Drawable stateOffDrawable;
	public Drawable stateAltDrawable;
	public Drawable disabledDrawable;
	public Drawable activeDrawable;
	public Drawable idleDrawable;
	public String labelZero;
	public String labelOne;
	public String labelTwo;
	public String labelThree;
	public boolean toggleChecked;
	/**
	 * Starts at -1 so the first setStateIndex with any real index counts as a change and posts.
	 */
	public int stateIndexValue=-1;
	/**
	 * Both start at -1 so a first call with state 0 still posts.
	 */
	int firstState=-1;
	int textState=-1;
	boolean useActive;
	public boolean enabledFlag;
	public boolean enableButtonState;
	public boolean lastEnabled;
	public boolean auxEnabled;

	/**
	 * For states 0, 1 and 2 exactly one of the three buttons is marked virtual-on and each
	 * background is set as listed; any other state changes nothing.
	 */
	final Runnable firstStateUpdater = new Runnable() {
		public void run() {
			switch(firstState) {
				case 0:
					firstButton.setBackground(firstOff);
					firstButton.setVirtualOn(true);
					secondButton.setBackground(secondOff);
					secondButton.setVirtualOn(false);
					thirdButton.setBackground(thirdOn);
					thirdButton.setVirtualOn(false);
					break;
				case 1:
					firstButton.setBackground(firstOn);
					firstButton.setVirtualOn(false);
					secondButton.setBackground(secondOn);
					secondButton.setVirtualOn(true);
					thirdButton.setBackground(thirdOn);
					thirdButton.setVirtualOn(false);
					break;
				case 2:
					firstButton.setBackground(firstOn);
					firstButton.setVirtualOn(false);
					secondButton.setBackground(secondOff);
					secondButton.setVirtualOn(false);
					thirdButton.setBackground(thirdOff);
					thirdButton.setVirtualOn(true);
					break;
			}
		}
	};

	final Runnable activeUpdater = new Runnable() {
		public void run() {
                        textButton.setBackground(useActive?activeDrawable:idleDrawable);
		}
	};

	/**
	 * States outside 0 to 3 leave the current text.
	 */
	final Runnable textUpdater = new Runnable() {
		public void run() {
			switch(textState) {
				case 0: textButton.setText(labelZero); break;
				case 1: textButton.setText(labelOne); break;
				case 2: textButton.setText(labelTwo); break;
				case 3: textButton.setText(labelThree); break;
			}
		}
	};

	private Runnable toggleUpdater = new Runnable() {
		public void run() {
               		toggle.setChecked(toggleChecked);
		}
	};

	/**
	 * Shared by setStateEnabled and setStateIndex, so both values are reapplied together; while
	 * disabled the index is ignored, and an index set then shows once the button is enabled again.
	 */
	private Runnable stateUpdater = new Runnable() {
		public void run() {
			if (enabledFlag) {
				stateButton.setEnabled(true);
				switch(stateIndexValue) {
					case 0:
						stateButton.setBackground(stateOffDrawable);
						stateButton.setVirtualOn(false);
						break;
					case 1:
						stateButton.setBackground(stateOnDrawable);
						stateButton.setVirtualOn(true);
						break;
					case 2:
						stateButton.setBackground(stateAltDrawable);
						stateButton.setVirtualOn(true);
						break;
				}
			}
			else {
               			stateButton.setVirtualOn(false);
				stateButton.setEnabled(false);
				stateButton.setBackground(disabledDrawable);
			}
		}
	};

	private Runnable enableUpdater = new Runnable() {
 		public void run() {
			enableButton.setEnabled(enableButtonState);
		}
	};

        private Runnable auxEnableUpdater = new Runnable() {
		public void run() {
                        auxButton.setEnabled(auxEnabled);
		}
	};

	private Runnable lastEnableUpdater = new Runnable() {
		public void run() {
			lastButton.setEnabled(lastEnabled);
		}
	};

	/**
	 * Posts only when the state changes, like most setters here; a repeated value costs nothing.
	 */
	public void setFirstState(int state) {
		if (state!=firstState) {
			firstState = state;
			firstButton.post(firstStateUpdater);
		}
	}

	public void setEnableButton(boolean enabled) {
		if (enabled!=enableButtonState) {
			this.enableButtonState = enabled;
			enableButton.post(enableUpdater);
		}
	}

	public void setLastEnabled(boolean enabled) {
		if (enabled!=lastEnabled) {
			this.lastEnabled = enabled;
			lastButton.post(lastEnableUpdater);
		}
	}

	public void setToggleChecked(boolean value) {
		if (value!=toggleChecked) {
			toggleChecked = value;
			toggle.post(toggleUpdater);
		}
	}

	/**
	 * setStateEnabled and setStateIndex post the same Runnable, so either change redraws the whole
	 * stateButton.
	 */
	public void setStateEnabled(boolean enabled) {
		if (enabled!=enabledFlag) {
			this.enabledFlag = enabled;
			stateButton.post(stateUpdater);
		}
	}

	public void setStateIndex(int index) {
		if (index!=stateIndexValue) {
			stateIndexValue = index;
			stateButton.post(stateUpdater);
		}
	}

        public void setAuxEnabled(boolean enabled) {
		if (enabled!=auxEnabled) {
                        this.auxEnabled = enabled;
			auxButton.post(auxEnableUpdater);
		}
	}

	/**
	 * Unlike the other setters this posts every time, even when the value is unchanged.
	 */
	public void setActive(boolean useActive) {
		this.useActive = useActive;
                textButton.post(activeUpdater);
	}

	public void setTextState(int state) {
		if (state!=textState) {
			textState = state;
			textButton.post(textUpdater);
		}
	}
}
