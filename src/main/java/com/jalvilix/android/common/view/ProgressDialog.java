package com.jalvilix.android.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import app.display.MainHandler;
import com.jalvilix.gstompercommon.LayoutIds;
import com.jalvilix.gstompercommon.ViewIds;

/**
 * A dialog showing a progress indicator and an optional text message.
 */
public class ProgressDialog extends AlertDialog
{
	private ProgressBar progressBar;
	private TextView messageText;
	private int progressStyle;
	private boolean showing;

	private TextView percentText;
	private NumberFormat percentFormat;
	private Handler progressHandler;

	private Drawable indeterminateDrawable;
	private Drawable progressDrawable;
	/**
	 * These pending values hold settings made before onCreate inflates the progress bar, and
	 * onCreate replays them.
	 */
	private CharSequence pendingMessage;
	private boolean indeterminate;
	private int maxProgress;
	private int pendingProgress;
	private int pendingSecondaryProgress;
	private int pendingIncrement;
	private int pendingSecondaryIncrement;

	/**
	 * Creates a progress dialog in the default style.
	 * 
	 * @param context
	 *            the parent context
	 */
	public ProgressDialog(Context context) {
		super(context);
		initDefaultParams();
	}

	private void initDefaultParams()
	{
		// Only style 1 gets a handler and a percentage view. Any other value uses the message
		// layout.
		progressStyle = 0;
		// Number format in percentage
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Sets the current progress.
	 * 
	 * @param value
	 *            the current progress, a value between 0 and {@link #setMax(int)}
	 */
	public void setProgress(int value) {
		// Like the other setters, this keys on progressBar. While the dialog is not created, the
		// value is only stored.
		if (progressBar != null) {
			progressBar.setProgress(value);
			sendUpdateMessage();
		} else {
			pendingProgress = value;
		}
	}

	private void sendUpdateMessage()
	{
		// only style 1 shows the percentage text
		if (progressStyle == 1 && progressHandler != null && ! progressHandler.hasMessages(0))
		{
			progressHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Sets the secondary progress.
	 * 
	 * @param secondaryProgress
	 *            the current secondary progress, a value between 0 and
	 *            {@link #setMax(int)}
	 */
	public void setSecondaryProgress(int secondaryProgress)
	{
		if (progressBar != null)
		{
			progressBar.setSecondaryProgress(secondaryProgress);
			sendUpdateMessage();
		} else
			pendingSecondaryProgress = secondaryProgress;
	}

	/**
	 * Gets the current progress.
	 * 
	 * @return the current progress, a value between 0 and {@link #setMax(int)}
	 */
	public int getProgress()
	{
		// Before creation this ignores any pending increments.
		return (progressBar != null) ? progressBar.getProgress() : pendingProgress;
	}

	/**
	 * Sets the maximum progress for the progress bar.
	 * 
	 * @param max
	 *            the maximum progress value
	 */
	public void setMax(int max)
	{
		if (progressBar != null)
		{
			progressBar.setMax(max);
			sendUpdateMessage();
		}
		else
			maxProgress = max;
	}

	/**
	 * Increases the current progress.
	 * 
	 * @param diff
	 *            the amount by which the current progress will be incremented
	 */
	public void incrementProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementProgressBy(diff);
			sendUpdateMessage();
		}
		else
			pendingIncrement += diff;
	}

	/**
	 * Increases the current secondary progress.
	 * 
	 * @param diff
	 *            the amount by which the current secondary progress will be incremented
	 */
	public void incrementSecondaryProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementSecondaryProgressBy(diff);
			sendUpdateMessage();
		}
		else
			pendingSecondaryIncrement += diff;
	}

	/**
	 * Sets the drawable used to draw the progress bar for an indeterminate
	 * dialog.
	 * 
	 * @param d
	 *            the drawable to be used.
	 * @see #setIndeterminate(boolean)
	 */
	public void setIndeterminateDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setIndeterminateDrawable(d);
		else
			indeterminateDrawable = d;
	}

	/**
	 * Sets a Drawable for a progress dialog.
	 * 
	 * @param d
	 *            the Drawable to be used.
	 * @see #setProgressStyle(int)
	 */
	public void setProgressDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setProgressDrawable(d);
		else
			progressDrawable = d;
	}

	/**
	 * Change the indeterminate mode for this progress dialog. If the progress
	 * dialog is in indeterminate mode, the progress is ignored and the dialog
	 * shows an infinite animation instead.
	 * 
	 * @param indeterminate
	 *            true to enable indeterminate mode, false otherwise
	 */
	public void setIndeterminate(boolean indeterminate)
	{
		if (progressBar != null)
			progressBar.setIndeterminate(indeterminate);
		else
			this.indeterminate = indeterminate;
	}

	 /**
	 * Whether this progress dialog is in indeterminate mode.
	 * 
	 * @return true if the dialog is in indeterminate mode, false otherwise
	 */
	public boolean isIndeterminate()
	{
		return (progressBar != null) ? progressBar.isIndeterminate() : indeterminate;
	}


	/**
	 * Sets the style of this ProgressDialog: 1 selects the layout with
	 * a percentage text, any other value (default 0) the layout with
	 * a message text.
	 * 
	 * @param style the style of this ProgressDialog
	 */
	public void setProgressStyle(int style)
	{
		progressStyle = style;
	}

	/**
	 * The view must be set before super.onCreate, which builds the alert layout from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (progressStyle == 1)
		{
			// Each creation in style 1 replaces the handler.
			progressHandler = new ProgressHandler(this);

			View view = inflater.inflate(LayoutIds.percentProgressDialog, null);

			progressBar = (ProgressBar) view.findViewById(ViewIds.progress);
			percentText = (TextView) view.findViewById(ViewIds.progressPercent);

			setView(view);
		}
		else
		{
			View view = inflater.inflate(LayoutIds.messageProgressDialog, null);

			progressBar = (ProgressBar) view.findViewById(ViewIds.progress);
			messageText = (TextView) view.findViewById(ViewIds.message);

			setView(view);
		}

		// Max is replayed before progress so that progress is not clamped to the bar's default
		// maximum. Only positive pending values are replayed, so zero or negative ones are
		// dropped.
		if (maxProgress > 0)
			setMax(maxProgress);

		if (pendingProgress > 0)
			setProgress(pendingProgress);

		if (pendingSecondaryProgress > 0)
			setSecondaryProgress(pendingSecondaryProgress);

		if (pendingIncrement > 0)
			incrementProgressBy(pendingIncrement);

		if (pendingSecondaryIncrement > 0)
			incrementSecondaryProgressBy(pendingSecondaryIncrement);

		if (progressDrawable != null)
			setProgressDrawable(progressDrawable);

		if (indeterminateDrawable != null)
			setIndeterminateDrawable(indeterminateDrawable);

		if (pendingMessage != null)
			setMessage(pendingMessage);

		// This is always applied, so the bar is determinate unless indeterminate mode was
		// requested.
		setIndeterminate(indeterminate);

		// Fills the percentage text once before the dialog is shown.
		sendUpdateMessage();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		showing = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		showing = false;
	}

	@Override
	public void setMessage(CharSequence message)
	{
		if (progressBar != null)
		{
			// The percentage layout has no message view, so the message goes to the alert's own
			// message area.
			if (progressStyle == 1)
			{
				super.setMessage(message);
			}
			else
			{
				messageText.setText(message);
			}
		}
		else
			pendingMessage = message;
	}

	/**
	 * A weak reference keeps a queued update from holding the dialog in memory.
	 */
	static class ProgressHandler extends MainHandler
	{
		private final WeakReference<ProgressDialog> dialog;

		ProgressHandler(ProgressDialog d)
		{
			dialog = new WeakReference<ProgressDialog>(d);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ProgressDialog d = dialog.get();
			// The dialog may already have been garbage collected.
			if (d != null)
			{
				super.handleMessage(msg);
				int progress = d.progressBar.getProgress();
				int max = d.progressBar.getMax();
				// The format is set in the constructor, so the empty-text branch runs only if it
				// is cleared later.
				if (d.percentFormat != null)
				{
					// For example, 30 of 120 gives 0.25, which is shown in bold as "25%" with no
					// fraction digits.
					double percent = (double) progress / (double) max;
					SpannableString tmp = new SpannableString(d.percentFormat.format(percent));
					tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					d.percentText.setText(tmp);
				}
				else
				{
					d.percentText.setText("");
				}
			}
		}
	}
}
