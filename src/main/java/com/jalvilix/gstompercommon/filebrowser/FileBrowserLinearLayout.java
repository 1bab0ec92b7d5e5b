/*
 * Lets a list row built as a LinearLayout act as Checkable by passing every check query and change
 * to one CheckedTextView child, which is looked up once inflation finishes.
 */
package com.jalvilix.gstompercommon.filebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.jalvilix.gstompercommon.ViewIds;

public class FileBrowserLinearLayout extends LinearLayout implements Checkable {

	/**
	 * Null until onFinishInflate runs, or if no child carries the looked-up id; every Checkable
	 * method tests it first, so unchecked and no-op are the defaults.
	 */
	private CheckedTextView checkedView;
	
	public FileBrowserLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	public boolean isChecked() {
		return (checkedView != null) ? checkedView.isChecked() : false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkedView = (CheckedTextView) findViewById(ViewIds.fileBrowserCheckedText);
	}

	@Override
	public void setChecked(boolean checked) {
		if (checkedView != null) {
			checkedView.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		if (checkedView != null) {
			checkedView.toggle();
		}
	}

	public FileBrowserLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
