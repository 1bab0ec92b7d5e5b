/*
 * Builds the multi-select parameter dialogs for one audio track and passes the user's choice to
 * the listener classes that apply it. Each list dialog first replaces selectedPositions with an
 * empty list and fills a ListView from a parameter table. Every item click rebuilds
 * selectedPositions from the checked rows. The OK listener then takes that list, sets the field to
 * null and asks for confirmation before acting. The confirm methods show an intro view and open
 * the matching list only after OK, and callback2, set through setCallback, is fired at most once
 * by releaseCallback.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import app.ui.ConfirmCallback;
import app.dialog.ExtendedAlertBuilder;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.curve.Curve;
import app.sequencer2.MidiSetup;
import app.dialog.DialogUtils;
import ui.list.TextArrayAdapter;

public class ParamDialogHelper extends BaseGameScreen
{
    /**
     * This is the screen this helper was built from. addLockable forwards to it and release sets
     * it to null, so addLockable must not be called after release.
     */
    protected BaseGameScreen delegate;
    /**
     * Holds the row positions of checked items, not parameter ids. Each dialog builder sets it to
     * an empty list and the click handler rebuilds it. The OK listeners read it and then set it to
     * null, so a repeated OK press returns without doing anything.
     */
    ArrayList<Integer> selectedPositions;
    /**
     * This is a one-shot callback: it is stored by setCallback and used up by releaseCallback.
     */
    private ConfirmCallback callback2;

    public ParamDialogHelper(BaseGameScreen prev)
    {
        // No view is passed to the base constructor. rootView and container are copied from prev
        // right after, so this helper works on the same screen views as prev.
        super(prev.activity3, null);
        rootView = prev.rootView;
        container = prev.container;
        delegate = prev;
    }

    private IntStringList createTableWithFxSend(int startIndex)
    {
        // This builds the same table as createParamTable but keeps the FX Send entry (skipFx is
        // false).
        return createParamTable(startIndex, false);
    }

    // Maps parameter ids to display names; the "FX Send" entry is left out when skipFx is set.
    private IntStringList createParamTable(int startIndex, boolean skipFx)
    {
        // The capacity passed to IntStringList comes from startIndex. For example, startIndex 62
        // gives 49 when skipFx is true and 50 when it is false, which matches the 49 fixed entries
        // plus the optional FX Send. The order of add calls is the row order the user sees, and
        // the first argument is the id that the confirm listeners read back from values[position].
        int count = skipFx ? startIndex - 13 : startIndex - 12;
        IntStringList res = new IntStringList(count);
        if (!skipFx)
        {
            // When FX Send is included it is added first, so it becomes row 0 and every other row
            // moves down by one.
            res.add(3, "FX Send");
        }
        res.add(41, "Pitch Bend");
        res.add(60, "Modulation Wheel");
        res.add(61, "Sustain Pedal");
        res.add(4, "LFO\u200A1: Rate");
        res.add(5, "LFO\u200A1: Depth");
        res.add(6, "LFO\u200A2: Rate");
        res.add(7, "LFO\u200A2: Depth");
        res.add(8, "LFO\u200A3: Rate");
        res.add(9, "LFO\u200A3: Depth");
        res.add(10, "Mod Env\u200A1: Attack");
        res.add(11, "Mod Env\u200A1: Decay");
        res.add(12, "Mod Env\u200A1: Depth ");
        res.add(13, "Mod Env\u200A2: Attack");
        res.add(14, "Mod Env\u200A2: Decay");
        res.add(15, "Mod Env\u200A2: Depth");
        res.add(38, "Mod Env\u200A3: Attack");
        res.add(39, "Mod Env\u200A3: Decay");
        res.add(40, "Mod Env\u200A3: Depth");
        res.add(26, "OSC\u200A1: Shape1");
        res.add(27, "OSC\u200A2: Shape2");
        res.add(28, "OSC\u200A2: Tune");
        res.add(29, "OSC\u200A2: FineTune");
        res.add(30, "OSC Mix 1/2");
        res.add(31, "OSC Mod: Depth");
        res.add(32, "Filter\u200A1: Cutoff");
        res.add(33, "Filter\u200A1: Resonance");
        res.add(21, "Filter\u200A1 Env: Attack");
        res.add(22, "Filter\u200A1 Env: Decay");
        res.add(23, "Filter\u200A1 Env: Sustain");
        res.add(24, "Filter\u200A1 Env: Release");
        res.add(25, "Filter\u200A1 Env: Depth");
        res.add(58, "Filter\u200A2: Cutoff");
        res.add(59, "Filter\u200A2: Resonance");
        res.add(53, "Filter\u200A2 Env: Attack");
        res.add(54, "Filter\u200A2 Env: Decay");
        res.add(55, "Filter\u200A2 Env: Sustain");
        res.add(56, "Filter\u200A2 Env: Release");
        res.add(57, "Filter\u200A2 Env: Depth");
        res.add(34, "Vibrato: Rate");
        res.add(35, "Vibrato: Depth");
        res.add(52, "Unison: Detune");
        res.add(0, "Unison: Spread");
        res.add(36, "Glide: Rate");
        res.add(37, "Arpeggio: Rate");
        res.add(16, "Amp Env: Attack");
        res.add(17, "Amp Env: Decay");
        res.add(18, "Amp Env: Sustain");
        res.add(19, "Amp Env: Release");
        res.add(20, "Amp Env: Level");
        return res;
    }

    Dialog createParamSelectDialog(int pIndex)
    {
        // The fresh empty list is stored before the demo check, so the demo dialog also leaves
        // selectedPositions non-null.
        selectedPositions = new ArrayList<>();
        Resources res = getResources();
        // In demo mode this returns only a message dialog with a Cancel button; no table or list
        // is built.
        if (MidiSetup.demoMode)
        {
            return new ExtendedAlertBuilder(activity3)
                    .setTitle(res.getString(StringIds.demoTitle))
                    .setMessage(res.getString(StringIds.demoMessage))
                    .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).create();
        }
        Sequencer2 sequencer = state.audioTracks[pIndex];
        ChannelView2 chan = (ChannelView2) sequencer.currentPattern;
        EqualizerPanel panel = chan.panel;
        // The table is sized from the panel's cellWidth and leaves out FX Send.
        final IntStringList params = createParamTable(panel.cellWidth, true);
        final ListView list = new ListView(activity3);
        // Multiple choice lets several parameters be checked at once. For that reason the click
        // handler reads the whole checked set instead of the clicked row.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemLayout, ViewIds.listItemText, params.names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    // The list is rebuilt from scratch on each click, so unchecking a row removes
                    // it. Because j runs over table rows, each stored value indexes both
                    // params.names and params.values. If the OK handler has already set
                    // selectedPositions to null, the resulting NullPointerException is swallowed
                    // by the catch below.
                    selectedPositions.clear();
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    for (int j = 0; j < params.size; j++)
                    {
                        if (selected.get(j))
                        {
                            selectedPositions.add(j);
                        }
                    }
                }
                catch (NullPointerException ignored) { }
            }
        });
        // The dialog is only created here, not shown, so the caller must show it. OK passes the
        // table, resources and the track's channel to HelperResetParamsListener.
        Dialog dialog = new ExtendedAlertBuilder(activity3)
                .setTitle(BaseCommonScreen.getLabelText(pIndex) + ": " + res.getString(StringIds.selectParams))
                .setView(list)
                .setPositiveButton(res.getString(StringIds.ok), new HelperResetParamsListener(this, params, res, chan))
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).create();
        return dialog;
    }

    Dialog createEditParamDialog(int pIndex)
    {
        selectedPositions = new ArrayList<>();
        Resources res = getResources();
        Sequencer2 sequencer = state.audioTracks[pIndex];
        ChannelView2 chan = (ChannelView2) sequencer.currentPattern;
        EqualizerPanel panel = chan.panel;
        // Unlike the select dialog, this table keeps FX Send, so every row position is one higher
        // than in a table built with skipFx.
        final IntStringList params = createTableWithFxSend(panel.cellWidth);
        final ListView list = new ListView(activity3);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemLayout, ViewIds.listItemText, params.names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    selectedPositions.clear();
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    for (int j = 0; j < params.size; j++)
                    {
                        if (selected.get(j))
                        {
                            selectedPositions.add(j);
                        }
                    }
                }
                catch (NullPointerException ignored) { }
            }
        });
        String nodeString = res.getString(StringIds.editParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        // OK passes the equalizer panel, not the channel, to EditParamsListener. As with the
        // select dialog, the dialog is returned without being shown.
        Dialog dialog = new ExtendedAlertBuilder(activity3).setTitle(title).setView(list)
                .setPositiveButton(res.getString(StringIds.ok), new EditParamsListener(this, params, res, panel))
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).create();
        return dialog;
    }

    Dialog createResetParamDialog(int pIndex)
    {
        selectedPositions = new ArrayList<>();
        Resources res = getResources();
        Sequencer2 sequencer = state.audioTracks[pIndex];
        ChannelView2 chan = (ChannelView2) sequencer.currentPattern;
        EqualizerPanel panel = chan.panel;
        // This table is also built with FX Send included, so row 0 is FX Send.
        final IntStringList params = createTableWithFxSend(panel.cellWidth);
        final ListView list = new ListView(activity3);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemLayout, ViewIds.listItemText, params.names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    selectedPositions.clear();
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    for (int j = 0; j < params.size; j++)
                    {
                        if (selected.get(j))
                        {
                            selectedPositions.add(j);
                        }
                    }
                }
                catch (NullPointerException ignored) { }
            }
        });
        String nodeString = res.getString(StringIds.copyParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        // OK passes the table and the equalizer panel to CopyParamsListener; the dialog is
        // returned unshown.
        Dialog dialog = new ExtendedAlertBuilder(activity3).setTitle(title).setView(list)
                .setPositiveButton(res.getString(StringIds.ok), new CopyParamsListener(this, params, res, panel))
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).create();
        return dialog;
    }

    public void setCallback(ConfirmCallback cb)
    {
        // This replaces any pending callback, so an earlier one that has not fired yet is never
        // called.
        callback2 = cb;
    }

    void confirmPasteParams(final int pIndex)
    {
        Resources res = getResources();
        // The intro view comes before the parameter list; the list dialog opens only when OK is
        // pressed here.
        View intro = createModulationView();
        String nodeString = res.getString(StringIds.pasteParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        new ExtendedAlertBuilder(activity3).setTitle(title).setView(intro)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // A new curve is created on each OK press. It travels through
                        // PasteParamsListener to PasteParamsConfirmListener, which applies it to
                        // every chosen parameter.
                        showPasteParamsDialog(pIndex, EmulatorCore.createFilter());
                    }
                })
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    void showPasteParamsDialog(int pIndex, final Curve curve)
    {
        // Unlike the create methods above, this method and showClearParamsDialog show their dialog
        // themselves.
        selectedPositions = new ArrayList<>();
        Resources res = getResources();
        Sequencer2 sequencer = state.audioTracks[pIndex];
        final ChannelView2 chan = (ChannelView2) sequencer.currentPattern;
        EqualizerPanel panel = chan.panel;
        // PasteParamsListener needs the channel rather than the panel; the panel is used here only
        // for its cellWidth.
        final IntStringList params = createParamTable(panel.cellWidth, true);
        final ListView list = new ListView(activity3);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemLayout, ViewIds.listItemText, params.names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    selectedPositions.clear();
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    for (int j = 0; j < params.size; j++)
                    {
                        if (selected.get(j))
                        {
                            selectedPositions.add(j);
                        }
                    }
                }
                catch (NullPointerException ignored) { }
            }
        });
        String nodeString = res.getString(StringIds.pasteParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        new ExtendedAlertBuilder(activity3).setTitle(title).setView(list)
                .setPositiveButton(res.getString(StringIds.ok), new PasteParamsListener(this, params, res, chan, curve))
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    void confirmClearParams(final int pIndex)
    {
        Resources res = getResources();
        // This follows the same two-step flow as confirmPasteParams, except that no curve is
        // created.
        View intro = createRandomRangeView();
        String nodeString = res.getString(StringIds.clearParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        new ExtendedAlertBuilder(activity3).setTitle(title).setView(intro)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showClearParamsDialog(pIndex);
                    }
                })
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    void showClearParamsDialog(final int pIndex)
    {
        selectedPositions = new ArrayList<>();
        Resources res = getResources();
        Sequencer2 sequencer = state.audioTracks[pIndex];
        final ChannelView2 chan = (ChannelView2) sequencer.currentPattern;
        EqualizerPanel panel = chan.panel;
        final IntStringList params = createParamTable(panel.cellWidth, true);
        final ListView list = new ListView(activity3);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemLayout, ViewIds.listItemText, params.names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    selectedPositions.clear();
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    for (int j = 0; j < params.size; j++)
                    {
                        if (selected.get(j))
                        {
                            selectedPositions.add(j);
                        }
                    }
                }
                catch (NullPointerException ignored) { }
            }
        });
        String nodeString = res.getString(StringIds.clearParams);
        String title = BaseCommonScreen.getLabelText(pIndex) + ": " + nodeString;
        // OK passes the table and the channel to ClearParamsListener.
        new ExtendedAlertBuilder(activity3).setTitle(title).setView(list)
                .setPositiveButton(res.getString(StringIds.ok), new ClearParamsListener(this, params, res, chan))
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    public void confirmStoreParam(final int pIndex)
    {
        Resources res = getResources();
        View intro = createRandomVelocityView();
        Sequencer2 sequencer = state.audioTracks[pIndex];
        final ChannelView2 channel = (ChannelView2) sequencer.currentPattern;
        String nodeString = res.getString(StringIds.storeParam);
        // The title is built from the track's selected index, type and current pattern, not from
        // getLabelText as in the other dialogs.
        String title = formatLabel(sequencer.selectedIndex, sequencer.sequencerType, sequencer.getCurrentPattern(), res) + ": " + nodeString;
        new ExtendedAlertBuilder(activity3).setTitle(title).setView(intro)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // This action has no parameter list: OK fires the callback and then
                        // applies the high threshold to the track's current channel.
                        releaseCallback();

                        state.applyThreshold(channel, EmulatorCore.highThreshold);
                    }
                })
                .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    /**
     * Calls onConfirm at most once per setCallback, because the reference is cleared right after.
     */
    protected void releaseCallback()
    {
        // The field is cleared after onConfirm returns. If onConfirm itself calls setCallback,
        // that new callback is overwritten with null.
        if (callback2 != null)
        {
            callback2.onConfirm();
            callback2 = null;
        }
    }

    @Override
    public void release()
    {
        // The base class is released first, and the delegate reference is dropped after it.
        super.release();
        delegate = null;
    }

    @Override
    public void attachViewGroup(ViewGroup group)
    {
        super.attachViewGroup(group);
    }

    @Override
    public void addLockable(View view)
    {
        delegate.addLockable(view);
    }
}
