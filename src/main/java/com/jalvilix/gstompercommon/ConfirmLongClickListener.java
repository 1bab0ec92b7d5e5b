/*
 * Long-click handler for an effect-slot button that asks for confirmation before resetting the
 * slot's effect. On Yes it calls back into the page's applyEffect in reset mode through
 * ConfirmYesClickListener.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;

import app.dialog.ExtendedAlertBuilder;
import app.sequencer.ParamPatch;
import app.touch.BaseScreen;
import app.ui2.XyPadPanel;

class ConfirmLongClickListener implements View.OnLongClickListener
{
    final AbstractMixerPage outer;
    final XyPadPanel pad;
    /**
     * Page index, 0 or 1, used both to fetch the notes and to choose how the entry's name is read.
     */
    final int mode;
    /**
     * Slot position in the slot menu, used as the index into the notes and for the slot's title.
     */
    final int index;
    final Resources resources;

    ConfirmLongClickListener(AbstractMixerPage outer, XyPadPanel pad, int mode, int index, Resources resources)
    {
        this.outer = outer;
        this.pad=pad;
        this.mode=mode;
        this.index=index;
        this.resources=resources;
    }

    @Override
    public boolean onLongClick(View view)
    {
        final ParamPatch[] notes=outer.state.getTrackNotes(pad.selectedIndex, mode);
        if(notes==null) return true;
        // No notes or no effect means nothing to reset, but the long click is still consumed.
        if(!notes[index].synthParams.hasEffect()) return true;
        final String trackName;
        // Page 0 names the entry with getCaption and page 1 with getLabelText; any other page
        // shows no dialog.
        switch(mode) {
            case 0:
                {
                    trackName=BaseCommonScreen.getCaption(pad.selectedIndex);
                }
                break;

            case 1:
                {
                    trackName=BaseCommonScreen.getLabelText(pad.selectedIndex);
                }
                break;

            default:
                return true;
        }
        new ExtendedAlertBuilder(outer.activity3)
                .setTitle(resources.getString(StringIds.resetEffectTitle,trackName,outer.sliderHelper.titleForMode(index)))
                .setMessage(resources.getString(StringIds.resetEffectMessage,outer.sliderHelper.titleForMode(index),notes[index].synthParams.getCurrentEffect().getDisplayName()))
                .setPositiveButton(resources.getString(StringIds.confirmYes), new ConfirmYesClickListener(this))
                .setNegativeButton(resources.getString(StringIds.confirmNo), BaseScreen.cancelListener)
                        .show();
        // Every path returns true, so a long press never falls through to a click.
        return true;
    }
}
