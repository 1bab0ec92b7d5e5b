package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener even when the current item is selected again.
 */
public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		// Must be compared before super, because super changes the selected position.
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
		// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position) {
		// Must be compared before super, because super changes the selected position.
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
		// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

}
