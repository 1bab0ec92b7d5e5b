/*
 * Gives the generated R.styleable arrays and attribute indices fixed names, in two groups, so
 * styled views read their attributes through these constants.
 */
package app.resources;

/**
 * Styled attributes of the progress bars, seek bars and knobs (res/values/attrs.xml): the
 * arrays to obtain and the index of each attribute in them.
 */
public final class ProgressBarAttrs {

	/**
	 * The indices below are positions in this array, so they apply only to attributes obtained
	 * with it, not with ATTRS.
	 */
	public final static int[] attributes = R.styleable.CustomProgressBar;
	public final static int progressDrawable = R.styleable.CustomProgressBar_android_progressDrawable;
	public final static int minWidth = R.styleable.CustomProgressBar_android_minWidth;
	public final static int maxWidth = R.styleable.CustomProgressBar_android_maxWidth;
	public final static int minHeight = R.styleable.CustomProgressBar_android_minHeight;
	public final static int maxHeight = R.styleable.CustomProgressBar_android_maxHeight;
	public final static int max = R.styleable.CustomProgressBar_android_max;
	public final static int progress = R.styleable.CustomProgressBar_android_progress;
	public final static int secondaryProgress = R.styleable.CustomProgressBar_android_secondaryProgress;

	/**
	 * KNOB_ATTRS and KNOB_DIM_ALPHA name the same array and index as ATTRS and DISABLED_ALPHA, so
	 * either pair reads the same attribute.
	 */
	public final static int[] ATTRS = R.styleable.DimmableControl;
	public final static int DISABLED_ALPHA = R.styleable.DimmableControl_android_disabledAlpha;
	public final static int[] KNOB_ATTRS = R.styleable.DimmableControl;
	public final static int KNOB_DIM_ALPHA = R.styleable.DimmableControl_android_disabledAlpha;
}
