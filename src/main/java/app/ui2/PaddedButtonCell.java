/*
 * Shows or hides a panel and sets a padded button's text to baseText followed by a number, posting
 * the text change to the button.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;

public class PaddedButtonCell extends BasePanel {
	public ReleaseAwarePaddingButton padButton;
	public ToggleLabelStyler[] cells;
	public View panel;
	public String baseText;
	boolean visible = false;
	String pendingText;

	private Runnable textUpdater = new Runnable() {
 		public void run() {
                        padButton.setText(pendingText);
		}
	};

	public void setVisible(boolean state) {
		// visible is recorded only when a panel exists, so a call made before the panel is set
		// still takes effect later; hiding uses INVISIBLE, keeping its layout space.
		if (state!=visible) {
			if (panel!=null) {
				visible = state;
				if (state)
					panel.setVisibility(View.VISIBLE);
				else
					panel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * baseText "Bank " and index 3 give "Bank 3"; nothing happens while baseText is null.
	 */
	public void setIndexedText(int index) {
		if (baseText!=null) {
			pendingText = baseText+String.valueOf(index);
			padButton.post(textUpdater);
		}
	}
}
