package ui.list;

import android.widget.TextView;

/**
 * Plain holder for one row's title and subtitle views; both fields are public and can be
 * reassigned.
 */
public final class LabelViews {
	  /** Title view */
	  public TextView titleView;
	  /** Subtitle view */
	  public TextView subtitleView;
  }
