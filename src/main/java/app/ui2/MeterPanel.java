/*
 * Holds the views of a meter display: a phase scope, a balance bar, left and right meter arrays, a
 * title and a tooltip view. The meter count passed to the constructor is kept in channelCount.
 * tooltipText is copied into tooltipView when the updater runnable runs.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;

public class MeterPanel extends BasePanel {

    public StereoPhaseScopeVisualizer phaseScope;
    public HorizontalProgressBar balanceBar;
    public VerticalProgressBar[] leftMeters, rightMeters;
	private int channelCount;
	public DynamicTextView titleLabel;
	public DynamicSolidTwWithToolTip tooltipView;
	public View container;
	String tooltipText;

	/**
	 * meterCount is only stored; no views are created from it here.
	 */
	public MeterPanel(int meterCount) {
		this.channelCount = meterCount;
	}

	private Runnable updater = new Runnable() {
		
		@Override
		public void run() {
			tooltipView.setText(tooltipText);
		}
	};
}
