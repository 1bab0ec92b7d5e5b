/*
 * Handles the Copy button of the copy-options dialog. It keeps the panel, the four checkboxes, the
 * resources, the track and the pattern index captured when the dialog was built. On click it reads
 * the boxes and copies at once through the panel's createNewPattern, or, when the storage state is
 * -1, first asks for overwrite confirmation and passes the choices on to CopyConfirmYesListener.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.CheckBox;

import app.dialog.ExtendedAlertBuilder;
import app.touch.BaseScreen;
import app.sequencer.Sequencer2;

class CopyConfirmListener implements DialogInterface.OnClickListener
{
	final ConfigPanelBase owner;
	final boolean firstBoxShown;
	final CheckBox boxA;
	final CheckBox boxB;
	final CheckBox boxC;
	final CheckBox boxD;
	final Resources resources;
	final Sequencer2 sequencer;
	final int currentPattern;

	CopyConfirmListener(ConfigPanelBase owner, boolean firstBoxShown, CheckBox boxA, CheckBox boxB, CheckBox boxC, CheckBox boxD, Resources resources, Sequencer2 sequencer, int currentPattern)
	{
		this.owner = owner;
		this.firstBoxShown = firstBoxShown;
		this.boxA = boxA;
		this.boxB = boxB;
		this.boxC = boxC;
		this.boxD = boxD;
		this.resources = resources;
		this.sequencer = sequencer;
		this.currentPattern = currentPattern;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The boxes are read before branching, so the overwrite path uses the choices as they
		// stood when Copy was pressed; the first option counts only when its box was shown.
		final boolean copyModes = firstBoxShown ? boxA.isChecked() : false;
		final boolean copyLevels = boxB.isChecked();
		final boolean copyNotes = boxC.isChecked();
		final boolean copySteps = boxD.isChecked();
		if (owner.state.getStorageState() == -1)
		{
			new ExtendedAlertBuilder(owner.activity).setTitle(resources.getString(StringIds.overwriteTitle))
				.setMessage(resources.getString(StringIds.overwriteCopyMessage))
				.setIcon(DrawableIds.dialogIcon)
				.setPositiveButton(
					resources.getString(StringIds.overwriteConfirmLabel),
					new CopyConfirmYesListener(this, copyModes, copyLevels, copyNotes, copySteps))
				.setNegativeButton(resources.getString(StringIds.cancelLabel), BaseScreen.cancelListener).show();
		}
		else
		{
			owner.createNewPattern(sequencer, currentPattern, copyModes, copyLevels, copyNotes, copySteps);
		}
	}
}
