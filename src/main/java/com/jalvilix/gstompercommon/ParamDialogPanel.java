/*
 * Builds the pop-up menu for one track and the chain of dialogs that edit the parameters of that
 * track's patches: a five-button menu, a multi-choice list of parameter rows, a confirmation, then
 * a call for each confirmed row. Each picker reads the ParamPatch array from
 * state.getTrackNotes(index, type) and labels the rows per bank, with two banks or three when type
 * is 3. Ticked rows collect in the shared selectedIndices list. On the final OK, each row number
 * is decoded into a bank or patch index and a parameter code, sent to the track pattern chosen by
 * type or straight to the patch, and followed by state.markRedraw. The menu dialog sits in one
 * field, so only one menu is open at a time, and each confirmation closes it through
 * dismissDialog4.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.curve.Curve;
import app.dialog.ExtendedAlertBuilder;
import app.effects.EffectBase;
import app.sequencer2.MidiSetup;
import app.dialog.DialogUtils;
import app.sequencer.ChannelView2;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.ParamPatch;
import app.sequencer.EmulatorCore;
import app.sequencer.SynthTrack;
import ui.list.TextArrayAdapter;

import java.util.ArrayList;

/**
 * Relies on members inherited from BaseGameScreen: state, activity3, getResources, and the view
 * builders createModulationView and createRandomRangeView.
 */
public class ParamDialogPanel extends BaseGameScreen
{
	/* members */
	Dialog dialog = null;
	/**
	 * Rows ticked in whichever picker is open. Each picker replaces it with a fresh list, and its
	 * item listener rebuilds it on every tap. The picker's OK handler takes it and sets the field
	 * to null, so a second OK on the same list returns early. Because all pickers share this one
	 * field, opening a picker drops any selection made in another.
	 */
	ArrayList<Integer> selectedIndices;
	/**
	 * Parent screen. addLockable forwards to it, and release sets it to null.
	 */
	protected BaseGameScreen parent;

	/**
	 * Uses the parent's activity, root view and container, so changes made here are seen by the
	 * parent screen.
	 */
	public ParamDialogPanel(BaseGameScreen parent)
	{
		super(parent.activity3, null);
		this.rootView = parent.rootView;
		this.container = parent.container;
		this.parent = parent;
	}

	/**
	 * Makes a dialog title that names the track. Type 0 uses
	 * BaseCommonScreen.getCaption(bankIndex), type 1 uses getLabelText(bankIndex), type 2 uses a
	 * fixed secondary label and any other type a fixed other label. A non-null third argument is
	 * appended after ": ", so a caption "Drums" with "Map" gives "Drums: Map". Every caller here
	 * passes a title string from resources as that argument.
	 */
	protected String buildLabel(int bankIndex, int trackType, String fileName)
	{
		String label = "";
		Resources res = getResources();
		
		switch (trackType)
		{
		case 0:
			label = BaseCommonScreen.getCaption(bankIndex);
			break;
		case 1:
			label = BaseCommonScreen.getLabelText(bankIndex);
			break;
		case 2:
			label = res.getString(StringIds.labelSecondary);
			break;
		default:
			label = res.getString(StringIds.labelOther);
			break;
		}

		// A null third argument leaves the label alone, with no separator added.
		if (fileName != null)
		{
			label += ": " + fileName;
		}

		return label;
	}

	/**
	 * Lets the user tick parameter rows and, after a confirmation, sends each row's bank and
	 * parameter code to the current pattern of the track chosen by index and type. There are four
	 * rows per bank: rows 0-3 are bank 0, rows 4-7 bank 1, and rows 8-11 bank 2 (type 3 only).
	 */
	void showPresetPicker(final int index, final int type)
	{
		// Fresh list for this picker; any selection left over from another picker is discarded.
		selectedIndices = new ArrayList<Integer>();

		Resources res = getResources();

		// In demo mode a notice with only a cancel button is shown. Execution carries on past it,
		// so the picker below is built and shown as well.
		if (MidiSetup.demoMode)
		{
			ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
			adb.setTitle(res.getString(StringIds.titleConfirmPreset));
			adb.setMessage(res.getString(StringIds.messageConfirmPreset));
			adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
			adb.show();
		}

		// Only type 3 has a third bank, which gives 12 rows instead of 8.
		final boolean threeBank = (type == 3);
		final String[] labels = new String[threeBank ? 12 : 8];

		// A null array ends the method with no picker shown. Otherwise patches[0] and patches[1]
		// are read unconditionally, and patches[2] too for type 3, so the array must hold that
		// many entries.
		ParamPatch[] patches = state.getTrackNotes(index, type);
		if (patches == null)
		{
			return;
		}
		EffectBase effect0 = patches[0].synthParams.getCurrentEffect();
		EffectBase effect1 = patches[1].synthParams.getCurrentEffect();
		final EffectBase effect2 = (threeBank) ? patches[2].synthParams.getCurrentEffect() : null;

		String labelA, labelB, labelC;
		// Type 3 uses the main-bank names and every other type uses slot names, each passed
		// through the same format string. labelC is built in both branches but only read when
		// threeBank is true.
		if (threeBank)
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainC));
		}
		else
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotC));
		}

		// A bank whose current effect is null still gets four rows, each the bank label plus a
		// dash. Row numbers therefore stay at four per bank, and the decoding in the confirmation
		// still holds.
		if (effect0 == null)
		{
			labels[ 0] = labelA + "-";
			labels[ 1] = labelA + "-";
			labels[ 2] = labelA + "-";
			labels[ 3] = labelA + "-";
		}
		else
		{
			labels[ 0] = labelA + effect0.primaryLabel;
			labels[ 1] = labelA + effect0.secondaryLabel;
			// Only the third and fourth labels pass through ParameterEditDialog.nullToDash; the
			// first two are appended as they are.
			labels[ 2] = labelA + ParameterEditDialog.nullToDash(effect0.tertiaryLabel);
			labels[ 3] = labelA + ParameterEditDialog.nullToDash(effect0.quaternaryLabel);
		}
		if (effect1 == null)
		{
			labels[ 4] = labelB + "-";
			labels[ 5] = labelB + "-";
			labels[ 6] = labelB + "-";
			labels[ 7] = labelB + "-";
		}
		else
		{
			labels[ 4] = labelB + effect1.primaryLabel;
			labels[ 5] = labelB + effect1.secondaryLabel;
			labels[ 6] = labelB + ParameterEditDialog.nullToDash(effect1.tertiaryLabel);
			labels[ 7] = labelB + ParameterEditDialog.nullToDash(effect1.quaternaryLabel);
		}
		if (threeBank)
		{
			if (effect2 == null)
			{
				labels[ 8] = labelC + "-";
				labels[ 9] = labelC + "-";
				labels[10] = labelC + "-";
				labels[11] = labelC + "-";
			}
			else
			{
				labels[ 8] = labelC + effect2.primaryLabel;
				labels[ 9] = labelC + effect2.secondaryLabel;
				labels[10] = labelC + ParameterEditDialog.nullToDash(effect2.tertiaryLabel);
				labels[11] = labelC + ParameterEditDialog.nullToDash(effect2.quaternaryLabel);
			}
		}

		// Multi-choice list. Items cannot take focus, so a tap reaches the item click listener
		// that tracks the ticks.
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		TextArrayAdapter adapter = new TextArrayAdapter(activity3,
				LayoutIds.multiChoiceItemLayout, ViewIds.itemTextViewId, labels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					int arg2, long arg3) {
				try {
					// The selection is rebuilt from the list's checked positions on every tap, so
					// it ends up in ascending row order, not tap order: ticking row 6 and then row
					// 1 gives [1, 6]. If OK has already set selectedIndices to null, clear()
					// throws and the empty catch ignores the tap.
					selectedIndices.clear();
					SparseBooleanArray states = listView.getCheckedItemPositions();
					for (int i = 0; i < labels.length; i++) {
						if (states.get(i)) {
							selectedIndices.add(i);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});

		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		// The title names the track through buildLabel, followed by this picker's own title.
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titlePresetPick)));
		adb.setView(listView);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Taking the list and nulling the field makes each selection usable once.
				final ArrayList<Integer> indicesTmp = selectedIndices;
				selectedIndices = null;

				if (indicesTmp == null) {
					return;
				}

				// An empty selection closes the menu and shows a toast with duration 1
				// (Toast.LENGTH_LONG) instead of opening a confirmation.
				if (indicesTmp.isEmpty()) {
					dismissDialog4();
					Toast.makeText(activity3, "No Parameter selected", 1).show();
				} else {
					// The rows are copied into an int array that the confirmation listener
					// captures, so later taps cannot change what gets applied.
					final int[] traInds = new int[indicesTmp.size()];
					for (int i = 0; i < indicesTmp.size(); i++) {
						traInds[i] = indicesTmp.get(i);
					}

					// Confirmation text: one line per chosen row, each line starting with a
					// newline, inserted into the resource message.
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < traInds.length; i++) {
						sb.append('\n');
						sb.append(labels[traInds[i]]);
					}

					ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
					adb.setTitle(res.getString(StringIds.titleApplyPreset) + "?");
					adb.setMessage(res.getString(StringIds.messageApplyPreset, sb.toString()));
					adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu is closed before the changes are made; its dismiss listener
							// then clears the dialog field.
							dismissDialog4();

							for (int i = 0; i < traInds.length; i++) {
								final int bank;
								final int slot;

								int value = traInds[i];

								// bank is value / 4, so rows 0-3 give 0, rows 4-7 give 1 and rows
								// 8-11 give 2.
								switch (value) {
								case 0:
								case 1:
								case 2:
								case 3:
									bank = 0;
									break;
								case 4:
								case 5:
								case 6:
								case 7:
									bank = 1;
									break;
								case 8:
								case 9:
								case 10:
								case 11:
									bank = 2;
									break;
								default:
									bank = -1;
									break;
								}

								// The parameter code comes from value % 4: position 0 gives 0, 1
								// gives 1, 2 gives 3 and 3 gives 4. Code 2 is never sent here; it
								// belongs to the none row of the five-row pickers. For example,
								// row 6 is bank 1 with code 3, and row 9 is bank 2 with code 1.
								switch (value) {
								case 1:
								case 5:
								case 9:
									slot = 1;
									break;
								case 2:
								case 6:
								case 10:
									slot = 3;
									break;
								case 3:
								case 7:
								case 11:
									slot = 4;
									break;
								default:
									slot = 0;
									break;
								}

								// type picks the track and the class its current pattern is cast
								// to: 0 is instrumentTracks[index] as SynthTrack, 1 is
								// audioTracks[index] as ChannelView2, 2 is controlTrack as
								// MultiChannelView, and 3 is auxTrack as MultiTrack. The last two
								// ignore index. Any other type changes nothing.
								switch (type) {
								case 0:
									SynthTrack track1 = (SynthTrack) state.instrumentTracks[index].currentPattern;
									track1.setStepLevel(slot, bank);
									break;
								case 1:
									final ChannelView2 track2 = (ChannelView2) state.audioTracks[index].currentPattern;
									track2.setStepLevel(slot, bank);
									break;
								case 2:
									final MultiChannelView track3 = (MultiChannelView) state.controlTrack.currentPattern;
									track3.setChannelLevel(slot, bank);
									break;
								case 3:
									final MultiTrack track4 = (MultiTrack) state.auxTrack.currentPattern;
									track4.playNote(slot, bank);
									break;
								default:
									break;
								}

								// A redraw is marked once per row, after that row's change,
								// including rows whose type matched no case.
								state.markRedraw();
							}
						}
					});
					adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
					adb.show();
				}
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.create().show();
	}

	/**
	 * Five rows per bank, the four parameters plus a none row, giving 10 rows or 15 for type 3.
	 * Confirmed rows call shiftCellsRight on the bank's ParamPatch itself rather than on a track
	 * pattern.
	 */
	void showFilterPicker(final int index, final int type)
	{
		// Fresh list for this picker, replacing any earlier selection.
		selectedIndices = new ArrayList<Integer>();

		Resources res = getResources();

		final boolean threeBank = (type == 3);
		final String[] labels = new String[threeBank ? 15 : 10];

		// A null patch array ends the method with no dialog shown.
		ParamPatch[] patches = state.getTrackNotes(index, type);
		if (patches == null)
		{
			return;
		}
		EffectBase effect0 = patches[0].synthParams.getCurrentEffect();
		EffectBase effect1 = patches[1].synthParams.getCurrentEffect();
		final EffectBase effect2 = (threeBank) ? patches[2].synthParams.getCurrentEffect() : null;

		String labelA, labelB, labelC;
		if (threeBank)
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainC));
		}
		else
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotC));
		}

		// A null effect still yields four dash rows, so each bank keeps exactly five rows.
		if (effect0 == null)
		{
			labels[ 0] = labelA + "-";
			labels[ 1] = labelA + "-";
			labels[ 2] = labelA + "-";
			labels[ 3] = labelA + "-";
		}
		else
		{
			labels[ 0] = labelA + effect0.primaryLabel;
			labels[ 1] = labelA + effect0.secondaryLabel;
			labels[ 2] = labelA + ParameterEditDialog.nullToDash(effect0.tertiaryLabel);
			labels[ 3] = labelA + ParameterEditDialog.nullToDash(effect0.quaternaryLabel);
		}
		// The none row is added whether or not the bank has an effect.
		labels[ 4] = labelA + res.getString(StringIds.labelNone);

		if (effect1 == null)
		{
			labels[ 5] = labelB + "-";
			labels[ 6] = labelB + "-";
			labels[ 7] = labelB + "-";
			labels[ 8] = labelB + "-";
		}
		else
		{
			labels[ 5] = labelB + effect1.primaryLabel;
			labels[ 6] = labelB + effect1.secondaryLabel;
			labels[ 7] = labelB + ParameterEditDialog.nullToDash(effect1.tertiaryLabel);
			labels[ 8] = labelB + ParameterEditDialog.nullToDash(effect1.quaternaryLabel);
		}
		labels[ 9] = labelB + res.getString(StringIds.labelNone);

		if (threeBank)
		{
			if (effect2 == null)
			{
				labels[10] = labelC + "-";
				labels[11] = labelC + "-";
				labels[12] = labelC + "-";
				labels[13] = labelC + "-";
			}
			else
			{
				labels[10] = labelC + effect2.primaryLabel;
				labels[11] = labelC + effect2.secondaryLabel;
				labels[12] = labelC + ParameterEditDialog.nullToDash(effect2.tertiaryLabel);
				labels[13] = labelC + ParameterEditDialog.nullToDash(effect2.quaternaryLabel);
			}
			// The third bank's none row exists only for type 3, as row 14.
			labels[14] = labelC + res.getString(StringIds.labelNone);
		}

		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		TextArrayAdapter adapter = new TextArrayAdapter(activity3,
				LayoutIds.multiChoiceItemLayout, ViewIds.itemTextViewId, labels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					int arg2, long arg3) {
				try {
					// Same tick tracking as the other pickers: rows are rebuilt in ascending
					// order, and the caught exception covers a tap after OK has nulled the list.
					selectedIndices.clear();
					SparseBooleanArray states = listView.getCheckedItemPositions();
					for (int i = 0; i < labels.length; i++) {
						if (states.get(i)) {
							selectedIndices.add(i);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});

		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titleParameters)));
		adb.setView(listView);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The selection is taken once, and the field is cleared for the next picker.
				final ArrayList<Integer> indicesTmp = selectedIndices;
				selectedIndices = null;

				if (indicesTmp == null) {
					return;
				}

				if (indicesTmp.isEmpty()) {
					dismissDialog4();
					Toast.makeText(activity3, "No Parameter selected", 1).show();
				} else {
					// A snapshot of the chosen rows for the confirmation listener.
					final int[] traInds = new int[indicesTmp.size()];
					for (int i = 0; i < indicesTmp.size(); i++) {
						traInds[i] = indicesTmp.get(i);
					}

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < traInds.length; i++) {
						sb.append('\n');
						sb.append(labels[traInds[i]]);
					}

					ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
					adb.setTitle(res.getString(StringIds.titleParameters) + "?");
					adb.setMessage(res.getString(StringIds.messageConfirmParams,
							sb.toString()));
					adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu is closed before any patch changes.
							dismissDialog4();

							for (int i = 0; i < traInds.length; i++) {
								final int slot;
								final int mode;

								int value = traInds[i];

								// The patch index is value / 5, so rows 0-4 use patches[0], rows
								// 5-9 patches[1] and rows 10-14 patches[2].
								switch (value) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									slot = 0;
									break;
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									slot = 1;
									break;
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
									slot = 2;
									break;
								default:
									slot = -1;
									break;
								}

								// The code comes from value % 5. Positions 0-3 give 0, 1, 3, 4, as
								// in the four-row pickers, and the none row at position 4 gives 2.
								// For example, row 9 is patches[1] with code 2, and row 12 is
								// patches[2] with code 3.
								switch (value) {
								case 1:
								case 6:
								case 11:
									mode = 1;
									break;
								case 2:
								case 7:
								case 12:
									mode = 3;
									break;
								case 3:
								case 8:
								case 13:
									mode = 4;
									break;
								case 4:
								case 9:
								case 14:
									mode = 2;
									break;
								default:
									mode = 0;
									break;
								}

								// patches is the array captured when the picker was built; it is
								// not read again at confirmation.
								patches[slot].shiftCellsRight(mode);
								state.markRedraw();
							}
						}
					});
					adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
					adb.show();
				}
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.create().show();
	}

	/**
	 * First step of the map action. It shows the view from createModulationView, and on OK it
	 * builds a Curve and passes it to showTargetDialog, where the rows are chosen. Cancel ends the
	 * chain without building a curve.
	 */
	void showValueEditor(final int index, final int type)
	{
		Resources res = getResources();

		View view = createModulationView();
		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titleMap)));
		adb.setView(view);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The curve is made only when OK is pressed, after the editor view has been on
				// screen. The same Curve object then goes to every row confirmed in the next
				// dialog.
				Curve curve = EmulatorCore.createFilter();
				showTargetDialog(index, type, curve);
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.show();
	}

	/**
	 * Same four-rows-per-bank layout and row decoding as showPresetPicker. Each confirmed row gets
	 * the curve along with EmulatorCore.maskEnabled, state.bankIndex3 and EmulatorCore.mask.
	 */
	void showTargetDialog(final int index, final int type, final Curve curve)
	{
		// A new list replaces any selection from another picker.
		selectedIndices = new ArrayList<Integer>();

		Resources res = getResources();

		final boolean threeBank = (type == 3);
		final String[] labels = new String[threeBank ? 12 : 8];

		// With no patch array the curve is dropped and no dialog opens.
		ParamPatch[] patches = state.getTrackNotes(index, type);
		if (patches == null)
		{
			return;
		}
		EffectBase effect0 = patches[0].synthParams.getCurrentEffect();
		EffectBase effect1 = patches[1].synthParams.getCurrentEffect();
		final EffectBase effect2 = (threeBank) ? patches[2].synthParams.getCurrentEffect() : null;

		String labelA, labelB, labelC;
		if (threeBank)
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainC));
		}
		else
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotC));
		}

		// A null effect gives dash rows, so the fixed four rows per bank still line up with the
		// decoding.
		if (effect0 == null)
		{
			labels[ 0] = labelA + "-";
			labels[ 1] = labelA + "-";
			labels[ 2] = labelA + "-";
			labels[ 3] = labelA + "-";
		}
		else
		{
			labels[ 0] = labelA + effect0.primaryLabel;
			labels[ 1] = labelA + effect0.secondaryLabel;
			labels[ 2] = labelA + ParameterEditDialog.nullToDash(effect0.tertiaryLabel);
			labels[ 3] = labelA + ParameterEditDialog.nullToDash(effect0.quaternaryLabel);
		}
		if (effect1 == null)
		{
			labels[ 4] = labelB + "-";
			labels[ 5] = labelB + "-";
			labels[ 6] = labelB + "-";
			labels[ 7] = labelB + "-";
		}
		else
		{
			labels[ 4] = labelB + effect1.primaryLabel;
			labels[ 5] = labelB + effect1.secondaryLabel;
			labels[ 6] = labelB + ParameterEditDialog.nullToDash(effect1.tertiaryLabel);
			labels[ 7] = labelB + ParameterEditDialog.nullToDash(effect1.quaternaryLabel);
		}
		if (threeBank)
		{
			if (effect2 == null)
			{
				labels[ 8] = labelC + "-";
				labels[ 9] = labelC + "-";
				labels[10] = labelC + "-";
				labels[11] = labelC + "-";
			}
			else
			{
				labels[ 8] = labelC + effect2.primaryLabel;
				labels[ 9] = labelC + effect2.secondaryLabel;
				labels[10] = labelC + ParameterEditDialog.nullToDash(effect2.tertiaryLabel);
				labels[11] = labelC + ParameterEditDialog.nullToDash(effect2.quaternaryLabel);
			}
		}

		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		TextArrayAdapter adapter = new TextArrayAdapter(activity3,
				LayoutIds.multiChoiceItemLayout, ViewIds.itemTextViewId, labels);
		listView.setAdapter(adapter);
		// Ticks are rebuilt in ascending row order on each tap; a tap after OK is ignored through
		// the caught exception.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					int arg2, long arg3) {
				try {
					selectedIndices.clear();
					SparseBooleanArray states = listView.getCheckedItemPositions();
					for (int i = 0; i < labels.length; i++) {
						if (states.get(i)) {
							selectedIndices.add(i);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});

		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titleMap)));
		adb.setView(listView);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// One-shot use of the selection, as in the other pickers.
				final ArrayList<Integer> indicesTmp = selectedIndices;
				selectedIndices = null;

				if (indicesTmp == null) {
					return;
				}

				if (indicesTmp.isEmpty()) {
					dismissDialog4();
					Toast.makeText(activity3, "No Parameter selected", 1).show();
				} else {
					final int[] traInds = new int[indicesTmp.size()];
					for (int i = 0; i < indicesTmp.size(); i++) {
						traInds[i] = indicesTmp.get(i);
					}

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < traInds.length; i++) {
						sb.append('\n');
						sb.append(labels[traInds[i]]);
					}

					ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
					adb.setTitle(res.getString(StringIds.titleMap) + "?");
					adb.setMessage(res.getString(StringIds.messageConfirmB,
							sb.toString()));
					adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu is closed before the curve is applied.
							dismissDialog4();

							for (int i = 0; i < traInds.length; i++) {
								final int bank;
								final int slot;

								int value = traInds[i];

								// bank = value / 4, from 0 to 2.
								switch (value) {
								case 0:
								case 1:
								case 2:
								case 3:
									bank = 0;
									break;
								case 4:
								case 5:
								case 6:
								case 7:
									bank = 1;
									break;
								case 8:
								case 9:
								case 10:
								case 11:
									bank = 2;
									break;
								default:
									bank = -1;
									break;
								}

								// code = 0, 1, 3 or 4 for positions 0-3 within the bank; row 10,
								// for example, is bank 2 with code 3.
								switch (value) {
								case 1:
								case 5:
								case 9:
									slot = 1;
									break;
								case 2:
								case 6:
								case 10:
									slot = 3;
									break;
								case 3:
								case 7:
								case 11:
									slot = 4;
									break;
								default:
									slot = 0;
									break;
								}

								// The mask settings and state.bankIndex3 are read when the
								// confirmation is pressed, not when the curve was made. Type 0
								// calls noteOn, 1 setBandValue, 2 setGroupValue and 3 drawPitch,
								// each on the current pattern.
								switch (type) {
								case 0:
									SynthTrack track1 = (SynthTrack) state.instrumentTracks[index].currentPattern;
									track1.noteOn(slot, bank, curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 1:
									final ChannelView2 track2 = (ChannelView2) state.audioTracks[index].currentPattern;
									track2.setBandValue(slot, bank, curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 2:
									final MultiChannelView track3 = (MultiChannelView) state.controlTrack.currentPattern;
									track3.setGroupValue(slot, bank, curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 3:
									final MultiTrack track4 = (MultiTrack) state.auxTrack.currentPattern;
									track4.drawPitch(slot, bank, curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								default:
									break;
								}

								state.markRedraw();
							}
						}
					});
					adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
					adb.show();
				}
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.show();
	}

	/**
	 * Opens the five-action menu for one track. It returns at once while a menu is still open,
	 * because the dialog field is cleared only by the menu's dismiss listener.
	 */
	void showMenu(final int index, final int type)
	{
		if (dialog != null)
		{
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(activity3);
		View view = inflater.inflate(LayoutIds.paramMenuLayout, null);

		// The layout's frame view gets the shared frame background.
		BaseCommonScreen.applyFrameBackground(view.findViewById(ViewIds.frameView));

		// No button closes the menu; each one opens its own dialog over it, and the menu is closed
		// later by dismissDialog4 in that dialog chain.
		View button = BaseCommonScreen.findButton(view, ViewIds.filterButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showFilterPicker(index, type);
			}
		});

		// The value button leads to showPatchPicker.
		button = BaseCommonScreen.findButton(view, ViewIds.valueButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showPatchPicker(index, type);
			}
		});

		button = BaseCommonScreen.findButton(view, ViewIds.presetButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showPresetPicker(index, type);
			}
		});

		// The map button leads to showValueEditor and then to showTargetDialog.
		button = BaseCommonScreen.findButton(view, ViewIds.mapButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showValueEditor(index, type);
			}
		});

		// Both content sections are set visible here, whatever the layout's default.
		view.findViewById(ViewIds.contentView).setVisibility(View.VISIBLE);

		// The patch button leads to showValueEntry and then to showSelectionDialog.
		button = BaseCommonScreen.findButton(view, ViewIds.patchButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showValueEntry(index, type);
			}
		});

		view.findViewById(ViewIds.contentViewB).setVisibility(View.VISIBLE);

		// Kept in the field so that showMenu can refuse a second menu and dismissDialog4 can close
		// this one.
		dialog = (new ExtendedAlertBuilder(activity3)).setView(view).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// Clearing the field on dismiss lets showMenu open a menu again. It runs both when
				// dismissDialog4 closes the menu and when the user closes it.
				ParamDialogPanel.this.dialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * First step of the patch action. It shows the view from createRandomRangeView and on OK opens
	 * showSelectionDialog to pick rows; nothing from the view is read in this method.
	 */
	void showValueEntry(final int index, final int type)
	{
		Resources res = getResources();

		View view = createRandomRangeView();
		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titlePatch)));
		adb.setView(view);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showSelectionDialog(index, type);
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.show();
	}

	/**
	 * Same layout and decoding as showTargetDialog, but applies EmulatorCore.lowThreshold
	 * instead of a curve.
	 */
	void showSelectionDialog(final int index, final int type)
	{
		// A new list replaces any selection from another picker.
		selectedIndices = new ArrayList<Integer>();

		Resources res = getResources();

		final boolean threeBank = (type == 3);
		final String[] labels = new String[threeBank ? 12 : 8];

		// No patch array means no dialog opens.
		ParamPatch[] patches = state.getTrackNotes(index, type);
		if (patches == null)
		{
			return;
		}
		EffectBase effect0 = patches[0].synthParams.getCurrentEffect();
		EffectBase effect1 = patches[1].synthParams.getCurrentEffect();
		final EffectBase effect2 = (threeBank) ? patches[2].synthParams.getCurrentEffect() : null;

		String labelA, labelB, labelC;
		if (threeBank)
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainC));
		}
		else
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotC));
		}

		// A null effect gives four dash rows, keeping the bank at four rows.
		if (effect0 == null)
		{
			labels[ 0] = labelA + "-";
			labels[ 1] = labelA + "-";
			labels[ 2] = labelA + "-";
			labels[ 3] = labelA + "-";
		}
		else
		{
			labels[ 0] = labelA + effect0.primaryLabel;
			labels[ 1] = labelA + effect0.secondaryLabel;
			labels[ 2] = labelA + ParameterEditDialog.nullToDash(effect0.tertiaryLabel);
			labels[ 3] = labelA + ParameterEditDialog.nullToDash(effect0.quaternaryLabel);
		}
		if (effect1 == null)
		{
			labels[ 4] = labelB + "-";
			labels[ 5] = labelB + "-";
			labels[ 6] = labelB + "-";
			labels[ 7] = labelB + "-";
		}
		else
		{
			labels[ 4] = labelB + effect1.primaryLabel;
			labels[ 5] = labelB + effect1.secondaryLabel;
			labels[ 6] = labelB + ParameterEditDialog.nullToDash(effect1.tertiaryLabel);
			labels[ 7] = labelB + ParameterEditDialog.nullToDash(effect1.quaternaryLabel);
		}
		if (threeBank)
		{
			if (effect2 == null)
			{
				labels[ 8] = labelC + "-";
				labels[ 9] = labelC + "-";
				labels[10] = labelC + "-";
				labels[11] = labelC + "-";
			}
			else
			{
				labels[ 8] = labelC + effect2.primaryLabel;
				labels[ 9] = labelC + effect2.secondaryLabel;
				labels[10] = labelC + ParameterEditDialog.nullToDash(effect2.tertiaryLabel);
				labels[11] = labelC + ParameterEditDialog.nullToDash(effect2.quaternaryLabel);
			}
		}

		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		TextArrayAdapter adapter = new TextArrayAdapter(activity3,
				LayoutIds.multiChoiceItemLayout, ViewIds.itemTextViewId, labels);
		listView.setAdapter(adapter);
		// Ticks are rebuilt in ascending row order on each tap; a tap after OK is ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					int arg2, long arg3) {
				try {
					selectedIndices.clear();
					SparseBooleanArray states = listView.getCheckedItemPositions();
					for (int i = 0; i < labels.length; i++) {
						if (states.get(i)) {
							selectedIndices.add(i);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});

		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titlePatch)));
		adb.setView(listView);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The selection is taken once, and the field is cleared.
				final ArrayList<Integer> indicesTmp = selectedIndices;
				selectedIndices = null;

				if (indicesTmp == null) {
					return;
				}

				if (indicesTmp.isEmpty()) {
					dismissDialog4();
					Toast.makeText(activity3, "No Parameter selected", 1).show();
				} else {
					final int[] traInds = new int[indicesTmp.size()];
					for (int i = 0; i < indicesTmp.size(); i++) {
						traInds[i] = indicesTmp.get(i);
					}

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < traInds.length; i++) {
						sb.append('\n');
						sb.append(labels[traInds[i]]);
					}

					ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
					adb.setTitle(res.getString(StringIds.titlePatch) + "?");
					adb.setMessage(res.getString(StringIds.messagePatch,
							sb.toString()));
					adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu is closed before the threshold is applied.
							dismissDialog4();

							for (int i = 0; i < traInds.length; i++) {
								final int bank;
								final int slot;

								int value = traInds[i];

								// bank = value / 4.
								switch (value) {
								case 0:
								case 1:
								case 2:
								case 3:
									bank = 0;
									break;
								case 4:
								case 5:
								case 6:
								case 7:
									bank = 1;
									break;
								case 8:
								case 9:
								case 10:
								case 11:
									bank = 2;
									break;
								default:
									bank = -1;
									break;
								}

								// code = 0, 1, 3 or 4 for positions 0-3; row 5, for example, is
								// bank 1 with code 1.
								switch (value) {
								case 1:
								case 5:
								case 9:
									slot = 1;
									break;
								case 2:
								case 6:
								case 10:
									slot = 3;
									break;
								case 3:
								case 7:
								case 11:
									slot = 4;
									break;
								default:
									slot = 0;
									break;
								}

								// Every selected row is given EmulatorCore.lowThreshold together
								// with the mask settings and state.bankIndex3.
								switch (type) {
								// Type 0 calls noteOff, 1 setBandLevel, 2 setChannelValue and 3
								// drawDuration on the current pattern. All values are read when
								// the confirmation is pressed.
								case 0:
									SynthTrack track1 = (SynthTrack) state.instrumentTracks[index].currentPattern;
									track1.noteOff(slot, bank, EmulatorCore.lowThreshold, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 1:
									final ChannelView2 track2 = (ChannelView2) state.audioTracks[index].currentPattern;
									track2.setBandLevel(slot, bank, EmulatorCore.lowThreshold, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 2:
									final MultiChannelView track3 = (MultiChannelView) state.controlTrack.currentPattern;
									track3.setChannelValue(slot, bank, EmulatorCore.lowThreshold, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								case 3:
									final MultiTrack track4 = (MultiTrack) state.auxTrack.currentPattern;
									track4.drawDuration(slot, bank, EmulatorCore.lowThreshold, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
									break;
								default:
									break;
								}

								// One redraw mark per confirmed row.
								state.markRedraw();
							}
						}
					});
					adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
					adb.show();
				}
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.show();
	}

	/**
	 * Same layout as showFilterPicker, but confirmed rows fill the parameter with its current value.
	 */
	void showPatchPicker(final int index, final int type)
	{
		// A new list replaces any earlier selection.
		selectedIndices = new ArrayList<Integer>();

		Resources res = getResources();

		final boolean threeBank = (type == 3);
		final String[] labels = new String[threeBank ? 15 : 10];

		// No patch array means no dialog opens.
		ParamPatch[] patches = state.getTrackNotes(index, type);
		if (patches == null)
		{
			return;
		}
		EffectBase effect0 = patches[0].synthParams.getCurrentEffect();
		EffectBase effect1 = patches[1].synthParams.getCurrentEffect();
		final EffectBase effect2 = (threeBank) ? patches[2].synthParams.getCurrentEffect() : null;

		String labelA, labelB, labelC;
		if (threeBank)
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelMainC));
		}
		else
		{
			labelA = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotA));
			labelB = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotB));
			labelC = res.getString(StringIds.formatSlotLabel,
					res.getString(StringIds.labelSlotC));
		}

		if (effect0 == null)
		{
			labels[ 0] = labelA + "-";
			labels[ 1] = labelA + "-";
			labels[ 2] = labelA + "-";
			labels[ 3] = labelA + "-";
		}
		else
		{
			labels[ 0] = labelA + effect0.primaryLabel;
			labels[ 1] = labelA + effect0.secondaryLabel;
			labels[ 2] = labelA + ParameterEditDialog.nullToDash(effect0.tertiaryLabel);
			labels[ 3] = labelA + ParameterEditDialog.nullToDash(effect0.quaternaryLabel);
		}
		// As in showFilterPicker, each bank ends with a none row, so each bank spans five rows.
		labels[ 4] = labelA + res.getString(StringIds.labelNone);

		if (effect1 == null)
		{
			labels[ 5] = labelB + "-";
			labels[ 6] = labelB + "-";
			labels[ 7] = labelB + "-";
			labels[ 8] = labelB + "-";
		}
		else
		{
			labels[ 5] = labelB + effect1.primaryLabel;
			labels[ 6] = labelB + effect1.secondaryLabel;
			labels[ 7] = labelB + ParameterEditDialog.nullToDash(effect1.tertiaryLabel);
			labels[ 8] = labelB + ParameterEditDialog.nullToDash(effect1.quaternaryLabel);
		}
		labels[ 9] = labelB + res.getString(StringIds.labelNone);

		if (threeBank)
		{
			if (effect2 == null)
			{
				labels[10] = labelC + "-";
				labels[11] = labelC + "-";
				labels[12] = labelC + "-";
				labels[13] = labelC + "-";
			}
			else
			{
				labels[10] = labelC + effect2.primaryLabel;
				labels[11] = labelC + effect2.secondaryLabel;
				labels[12] = labelC + ParameterEditDialog.nullToDash(effect2.tertiaryLabel);
				labels[13] = labelC + ParameterEditDialog.nullToDash(effect2.quaternaryLabel);
			}
			labels[14] = labelC + res.getString(StringIds.labelNone);
		}

		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		TextArrayAdapter adapter = new TextArrayAdapter(activity3,
				LayoutIds.multiChoiceItemLayout, ViewIds.itemTextViewId, labels);
		listView.setAdapter(adapter);
		// Ticks are rebuilt in ascending row order on each tap; a tap after OK is ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					int arg2, long arg3) {
				try {
					selectedIndices.clear();
					SparseBooleanArray states = listView.getCheckedItemPositions();
					for (int i = 0; i < labels.length; i++) {
						if (states.get(i)) {
							selectedIndices.add(i);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});

		ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
		adb.setTitle(buildLabel(index, type, res.getString(StringIds.titleParamsB)));
		adb.setView(listView);
		adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// One-shot use of the selection.
				final ArrayList<Integer> indicesTmp = selectedIndices;
				selectedIndices = null;

				if (indicesTmp == null) {
					return;
				}

				if (indicesTmp.isEmpty()) {
					dismissDialog4();
					Toast.makeText(activity3, "No Parameter selected", 1).show();
				} else {
					final int[] traInds = new int[indicesTmp.size()];
					for (int i = 0; i < indicesTmp.size(); i++) {
						traInds[i] = indicesTmp.get(i);
					}

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < traInds.length; i++) {
						sb.append('\n');
						sb.append(labels[traInds[i]]);
					}

					ExtendedAlertBuilder adb = new ExtendedAlertBuilder(activity3);
					adb.setTitle(res.getString(StringIds.titleConfirmParamsB) + "?");
					adb.setMessage(res.getString(StringIds.messageParamsB,
							sb.toString()));
					adb.setPositiveButton(res.getString(StringIds.labelOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu is closed before the patches change.
							dismissDialog4();

							for (int i = 0; i < traInds.length; i++) {
								final int slot;
								final int mode;

								int value = traInds[i];

								// The patch index is value / 5, from 0 to 2.
								switch (value) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									slot = 0;
									break;
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									slot = 1;
									break;
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
									slot = 2;
									break;
								default:
									slot = -1;
									break;
								}

								// Positions 0-3 give codes 0, 1, 3, 4 and the none row gives 2;
								// row 4, for example, is patches[0] with code 2.
								switch (value) {
								case 1:
								case 6:
								case 11:
									mode = 1;
									break;
								case 2:
								case 7:
								case 12:
									mode = 3;
									break;
								case 3:
								case 8:
								case 13:
									mode = 4;
									break;
								case 4:
								case 9:
								case 14:
									mode = 2;
									break;
								default:
									mode = 0;
									break;
								}

								// copyBaseByte is called on the patch captured when the picker was
								// built.
								patches[slot].copyBaseByte(mode);
								state.markRedraw();
							}
						}
					});
					adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
					adb.show();
				}
			}
		});
		adb.setNegativeButton(res.getString(StringIds.labelCancel), DialogUtils.cancelListener);
		adb.create().show();
	}

	/**
	 * Closes the menu from showMenu if it is open, and its dismiss listener then sets the field to
	 * null. It is called when nothing was selected and just before each confirmation applies its
	 * changes.
	 */
	protected void dismissDialog4()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Releases the base screen first, then drops the parent reference. addLockable must not be
	 * called afterwards, because it forwards to parent.
	 */
	@Override
	public void release()
	{
		super.release();
		parent = null;
	}

	/**
	 * Adds no behaviour beyond the base class.
	 */
	@Override
	public void attachViewGroup(ViewGroup mainView)
	{
		super.attachViewGroup(mainView);
	}

	/**
	 * Lockable views are registered on the parent screen, so the parent handles locking for the
	 * views this panel creates.
	 */
	@Override
	public void addLockable(View v)
	{
		parent.addLockable(v);
	}
}
