package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.audio.util.PercussionNames;
import display.AppSettings;
import app.display.DeviceInfo;
import app.display.IntentUtils;
import app.display.PrivacyPolicy;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.display.TintDrawables;
import app.dialog.ExtendedAlertBuilder;
import app.midi.MidiTrack;
import app.midi.NoteState;
import app.sequencer.EmulatorCore;
import app.sequencer.Sequencer2;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.ui.ConfirmCallback;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.view.CustomToggleButton;
import java.util.HashSet;
import java.util.Set;
import ui.list.LabelViews;

/**
 * Abstract editor screen that owns several modal dialogs. Each dialog is kept in a static field,
 * so at most one of each kind is open across all instances, and each field is cleared only by its
 * dialog's dismiss listener.
 */
public abstract class BaseEditorActivity extends BaseGameScreen {
	private static boolean lockFlag;
	
	/**
	 * Static dialog references are shared by every instance of this class. A non-null value means
	 * that dialog is currently open, and the show methods test it to avoid stacking duplicates.
	 */
	static Dialog activeDialog2 = null;
	static Dialog sOptionsDialog = null;
	static Dialog activeDialog3 = null;
	private static ConfirmCallback audioEngine = null;
	
	/**
	 * Tag of the tab the user last switched to in the tabbed dialog. It outlives the dialog, so
	 * the next opening without an explicit start tab returns to that tab.
	 */
	static String currentSoundName = null;
	
	static Dialog activeDialog4 = null;
	/**
	 * Bank row currently shown in the slot dialog, with -1 when that dialog is not open. Pad
	 * handlers read it at click time, so they always use the most recently chosen bank.
	 */
	static int pendingRow = -1;
	
	String currentName;
	String currentLabel;
	Dialog confirmDialog = null;
	AlertDialog alertDialog = null;
	MainController2 controller;
	
	/**
	 * Opens the tabbed dialog with no forced tab, so it starts on the remembered tab, or on the
	 * first tab if none is remembered.
	 */
	void showTabDialog(int row, int type, int track) {
		showTabbedDialog(row, type, track, null);
	}
	
	/**
	 * Dismisses open dialogs before running the stored callback. The callback is cleared right
	 * after it runs, so a second call does not run it again.
	 */
	protected void releaseResources3() {
		if (activeDialog2 != null) activeDialog2.dismiss();
		dismissMidiDialog();
		dismissDialog6();
		if (audioEngine != null) {
			audioEngine.onConfirm();
			audioEngine = null;
		}
	}

    /**
     * Wires the info/help dialog buttons. A link opened as an ACTION_VIEW intent swallows
     * ActivityNotFoundException, so a tap does nothing when no app can handle the URI.
     */
    void bindLinkButtons(View contentView) {
        BaseCommonScreen.applyFrameBackground(contentView.findViewById(ViewIds.dialogFrame));
        BaseCommonScreen.findButton(contentView, ViewIds.websiteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.websiteUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        CustomButton contactButton = BaseCommonScreen.findButton(contentView, ViewIds.supportButton);
        // Appends to the button's current text, so each inflated view should be bound only once or
        // the language code repeats.
        contactButton.setText(contactButton.getText() + " " + AppSettings.languageCode);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendSupportEmail();
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.bugReportButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendBugReport();
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.privacyPolicyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivacyPolicy.openPolicyLink(activity3);
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.manualButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.manualUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.forumButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.forumUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.videosButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.videosUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.newsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.newsUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.storeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getAppResources().getString(StringIds.storeUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.contactMailButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mail intent is built only after the privacy policy has been agreed to,
                // inside the confirm callback.
                PrivacyPolicy.showIfNotAgreed(activity3, new ConfirmCallback() {
                    public void onConfirm() {
                        try {
                            String subjectText = DeviceInfo.getAppVersion() + " : Contact (" + AppSettings.getCurrentSessionId() + ")";
                            // The subject is URI-encoded because it holds spaces and a colon. For
                            // example, "1.0 : Contact (abc)" becomes
                            // "1.0%20%3A%20Contact%20(abc)".
                            Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse("mailto:" + AppSettings.contactEmail + "?subject=" + Uri.encode(subjectText)));
                            startIntent(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the positive button enabled only while the track has active notes. getButton can
     * return null, for example when the dialog has no positive button, so that case is skipped.
     */
    void updateDialogButton(MidiTrack track) {
        if (alertDialog != null) {
            View button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) button.setEnabled(track.hasActiveNotes());
        }
    }

    /**
     * Shows the three-tab dialog for one row/type/track. The initial tab is chosen in this order:
     * startTab, then the remembered tab, then tab 0. While a tab dialog is open, further calls do
     * nothing.
     */
    void showTabbedDialog(int row, int type, int track, final String startTab) {
        if (activeDialog3 != null) return;

        final Resources res = getAppResources();

        final String TAB_MAIN = res.getString(StringIds.tabEvents);
        final String TAB_SOUND = res.getString(StringIds.tabCopy);
        final String TAB_EXTRA = res.getString(StringIds.tabMove);

        View rootView = LayoutInflater.from(activity3).inflate(LayoutIds.tabbedDialog, null);

        final View mainPanel = rootView.findViewById(ViewIds.eventsTabContent);
        final View soundPanel = rootView.findViewById(ViewIds.copyTabContent);
        final View extraPanel = rootView.findViewById(ViewIds.moveTabContent);
        final CustomTabHost tabHost = (CustomTabHost) rootView.findViewById(android.R.id.tabhost);

        // Tab contents are bound lazily, the first time each tab is selected.
        tabHost.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {
            // The first selection event is not recorded in currentSoundName. Only later tab
            // changes count, and only when no start tab was forced.
            private boolean initialized = false;
            private Set<String> loadedTabs = new HashSet<String>();

            public void onTabSelected(String tabId) {
                if (initialized) {
                    if (startTab == null) {
                        currentSoundName = tabId;
                    }
                } else {
                    initialized = true;
                }
                // Each tab's buttons are bound at most once per dialog. The set lives in this
                // listener, and every dialog gets a new listener. Tags are told apart by string
                // equality, so the three tab strings must differ.
                if (!loadedTabs.contains(tabId)) {
                    loadedTabs.add(tabId);
                    if (TAB_MAIN.equals(tabId)) {
                        bindEventButtons(mainPanel, row, type, track);
                    } else if (TAB_SOUND.equals(tabId)) {
                        bindCopyButtons(soundPanel, row, type, track);
                    } else if (TAB_EXTRA.equals(tabId)) {
                        bindMoveButtons(extraPanel, row, type, track);
                    }
                }
            }
        });

        Dialog dialog = new ExtendedAlertBuilder(activity3).setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Tabs are added only when the dialog is shown. The tab selection below therefore
                // happens after the host has its content tabs.
                tabHost.initTabs();
                tabHost.addContentTab(ViewIds.eventsTabContent, TAB_MAIN, formatLabel(row, type, track, res));
                tabHost.addContentTab(ViewIds.copyTabContent, TAB_SOUND, TAB_SOUND);
                tabHost.addContentTab(ViewIds.moveTabContent, TAB_EXTRA, TAB_EXTRA);
                if (startTab != null) {
                    tabHost.setCurrentTabHostTabByTag(startTab);
                } else if (currentSoundName == null) {
                    tabHost.setCurrentTabHostTab(0);
                } else {
                    tabHost.setCurrentTabHostTabByTag(currentSoundName);
                }
            }
        }).setView(rootView).create();
        // The field is set before show(), so any re-entrant call during showing hits the guard at
        // the top and returns.
        activeDialog3 = dialog;
        activeDialog3.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeDialog3 = null;
            }
        });
        activeDialog3.show();
    }

    /**
     * Order matters: dialogs and the pending callback are released first, then overrides and
     * cursor are cleared, and the preset is applied last.
     */
    protected void resetAndSelect(int soundNumber) {
        releaseResources3();
        state.clearOverrides();
        state.clearCursor();
        applyPreset(soundNumber, MidiSetup.enabledByDefault, false, null);
    }

    /**
     * Wires save, lock and range buttons. With autoSync, every button acts on a plain click, and
     * save's click and long-click meanings are swapped. Without autoSync, the reset row is hidden,
     * and lock and range act with false on click and true on long click.
     */
    void bindGestureButtons(View contentView) {
        BaseCommonScreen.applyFrameBackground(contentView.findViewById(ViewIds.dialogFrame));
        final boolean autoSync = StorageUtils.isScopedStorageEra;
        if (autoSync) {
            BaseCommonScreen.findButton(contentView, ViewIds.resetButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resetPlayback();
                }
            });

            View saveButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.saveButton, true);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveProject(true, true);
                }
            });

            saveButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    saveProject(true, false);
                    return true;
                }
            });
        } else {
            contentView.findViewById(ViewIds.resetContainer).setVisibility(View.GONE);

            View saveButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.saveButton, true);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveProject(true, false);
                }
            });

            saveButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    saveProject(true, true);
                    return true;
                }
            });
        }

        if (autoSync) {
            BaseCommonScreen.findButton(contentView, ViewIds.lockButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setLocked(true);
                }
            });

            // In range button ids, the digit is the first argument and the letter is the third (a
            // is 0, b is 1). The second argument is always -1.
            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton0a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton0b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 1, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton2a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton2b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 1, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton1a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton1b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 1, true);
                }
            });
        } else {
            View lockButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.lockButton, true);

            lockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setLocked(false);
                }
            });

            lockButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    setLocked(true);
                    return true;
                }
            });

            View rangeButton0 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton0a, true);

            rangeButton0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 0, false);
                }
            });

            rangeButton0.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(0, -1, 0, true);
                    return true;
                }
            });

            View rangeButton1 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton0b, true);

            rangeButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 1, false);
                }
            });

            rangeButton1.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(0, -1, 1, true);
                    return true;
                }
            });

            View rangeButton2 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton2a, true);

            rangeButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 0, false);
                }
            });

            rangeButton2.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(2, -1, 0, true);
                    return true;
                }
            });

            View rangeButton3 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton2b, true);

            rangeButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 1, false);
                }
            });

            rangeButton3.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(2, -1, 1, true);
                    return true;
                }
            });

            View rangeButton4 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton1a, true);

            rangeButton4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 0, false);
                }
            });

            rangeButton4.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(1, -1, 0, true);
                    return true;
                }
            });

            View rangeButton5 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton1b, true);

            rangeButton5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 1, false);
                }
            });

            rangeButton5.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(1, -1, 1, true);
                    return true;
                }
            });
        }
    }

    /**
     * Fills the list from track.trackNames. noteOnCounts, eventTypes and noteStates are indexed by
     * the same position, so each must be at least as long as trackNames.
     */
    void populateSlotList(ListView listView, MidiTrack track) {
        final Resources res = getAppResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity3, LayoutIds.slotListItem, track.trackNames) {
            private LayoutInflater inflater = LayoutInflater.from(activity3);

            public View getView(int position, View convertView, ViewGroup parent) {
                LabelViews holder;
                // Reuses recycled rows through the tag holder, so findViewById runs only when a
                // row view is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutIds.slotListItem, null);
                    holder = new LabelViews();
                    holder.titleView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleView = (TextView) convertView.findViewById(ViewIds.subtitleText);
                    convertView.setTag(holder);
                } else {
                    holder = (LabelViews) convertView.getTag();
                }

                String trackName = track.trackNames[position];
                int noteCount = track.noteOnCounts[position];
                int type = track.eventTypes[position];

                String typeLabel;
                // A negative event type means none is assigned.
                if (type < 0) {
                    typeLabel = res.getString(StringIds.typeNone);
                } else {
                    typeLabel = BaseCommonScreen.getDescription(type);
                }

                holder.titleView.setText(trackName);

                final String midiInfo;
                NoteState noteState = track.noteStates[position];
                // Subtitle precedence: marked shows the range label. Otherwise pitch >= 0 shows
                // the track label, and then velocity >= 0 shows a percussion or plain label
                // depending on pending. When none of these apply, the none text is shown.
                if (noteState.marked) {
                    midiInfo = PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
                } else {
                    int note = noteState.pitch;
                    if (note >= 0) {
                        midiInfo = PercussionNames.formatTrackLabel(note);
                    } else {
                        int vel = noteState.velocity;
                        if (vel >= 0) {
                            midiInfo = noteState.pending ? PercussionNames.formatVtPercussionLabel(vel) : PercussionNames.formatVtLabel(vel);
                        } else {
                            midiInfo = res.getString(StringIds.midiNone);
                        }
                    }
                }

                holder.subtitleView.setText(res.getString(StringIds.slotSummaryFormat, typeLabel, String.valueOf(noteCount), midiInfo));

                return convertView;
            }
        };

        // Keeps the scroll position across the adapter swap. The first visible index and its pixel
        // offset are captured before setAdapter and restored after. For example, index 5 with top
        // -12 and padding 4 restores index 5 at offset -16. An empty list restores index 0 at
        // offset 0.
        int topIndex = listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        int offset = topView != null ? topView.getTop() - listView.getPaddingTop() : 0;
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(topIndex, offset);
    }

    /**
     * Pattern picker with 4 bank buttons of 16 pads each, so pattern = row * 16 + pad. While one
     * is open, further calls do nothing, as they also do when no track is selected.
     */
    void showSlotDialog() {
        if (activeDialog4 != null) return;

        final View rootView = LayoutInflater.from(activity3).inflate(LayoutIds.patternSelectDialog, null);
        BaseCommonScreen.applyFrameBackground(rootView.findViewById(ViewIds.dialogFrame));

        Sequencer2 sequencer = state.getSelectedTrack();
        if (sequencer == null) return;

        Resources res = getAppResources();
        TextView titleView = (TextView) rootView.findViewById(ViewIds.dialogTitle);
        titleView.setText(res.getString(StringIds.selectPatternTitle, PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)));
        titleView.setVisibility(View.VISIBLE);

        // Dismiss resets the static row to -1. Cancel, from back or an outside touch, also clears
        // the cursor before the dismiss that follows it.
        activeDialog4 = new ExtendedAlertBuilder(activity3).setView(rootView).create();
        activeDialog4.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeDialog4 = null;
                pendingRow = -1;
            }
        });
        activeDialog4.setOnCancelListener(new Dialog.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                state.clearCursor();
            }
        });

        final CustomToggleButton button0 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton0);
        final CustomToggleButton button1 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton1);
        final CustomToggleButton button2 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton2);
        final CustomToggleButton button3 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton3);
        final CustomToggleButton button4 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton4);
        final CustomToggleButton button5 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton5);
        final CustomToggleButton button6 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton6);
        final CustomToggleButton button7 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton7);
        final CustomToggleButton button8 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton8);
        final CustomToggleButton button9 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton9);
        final CustomToggleButton button10 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton10);
        final CustomToggleButton button11 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton11);
        final CustomToggleButton button12 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton12);
        final CustomToggleButton button13 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton13);
        final CustomToggleButton button14 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton14);
        final CustomToggleButton button15 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton15);

        final CustomToggleButton[] pads = new CustomToggleButton[]{button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, button10, button11, button12, button13, button14, button15};

        final CustomToggleButton slotButton0 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton0);
        final CustomToggleButton slotButton1 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton1);
        final CustomToggleButton slotButton2 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton2);
        final CustomToggleButton slotButton3 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton3);

        final CustomToggleButton[] slotButtons = new CustomToggleButton[]{slotButton0, slotButton1, slotButton2, slotButton3};

        // Each bank button selects a row of 16 patterns shown on the pads.
        pendingRow = sequencer.getCurrentPattern() / 16;

        for (int i = 0; i < 4; i++) {
            final int row = i;
            final CustomToggleButton slotButton = slotButtons[row];
            slotButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
            slotButton.setText(BaseCommonScreen.getTitleText(row));
            slotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for (int j = 0; j < slotButtons.length; j++) {
                        slotButtons[j].setChecked(false);
                    }
                    // A bank is usable only if all 16 of its patterns fit under patternLimit. With
                    // a limit of 48, row 2 (up to 48) is enabled and row 3 (up to 64) is not. A
                    // disabled bank is still selected and checked, but all its pads are disabled.
                    int limit = (row + 1) * 16;
                    boolean enabled = limit <= EmulatorCore.patternLimit;
                    for (int j = 0; j < pads.length; j++) {
                        pads[j].setChecked(false);
                        pads[j].setEnabled(enabled);
                    }
                    if (!enabled) state.getAuxTrack(v.getContext());
                    pendingRow = row;
                    ((CustomToggleButton) v).setChecked(true);
                    // The current pattern's pad is re-checked only when that pattern lies in the
                    // newly chosen bank.
                    int index = sequencer.getCurrentPattern() - pendingRow * 16;
                    if (index >= 0 && index < 16) {
                        pads[index].setChecked(true);
                    }
                }
            });
            if (row == pendingRow) slotButton.setChecked(true);
        }

        for (int i = 0; i < 16; i++) {
            final int padIndex = i;
            final CustomToggleButton pad = pads[padIndex];
            pad.setLongClickable(true);
            pad.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
            pad.setText(BaseCommonScreen.getDescription(padIndex));
            pad.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Pads act as a radio group: the touched pad is checked and all the others are
                    // cleared.
                    for (int j = 0; j < pads.length; j++) {
                        pads[j].setChecked(pads[j] == pad);
                    }
                    onPadTouched(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                }
            });

            pad.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // With a cursor, a long click acts like a click and always consumes the event.
                    // Without one, onPadTouched2 decides whether the event is consumed.
                    if (state.hasCursor()) {
                        for (int j = 0; j < pads.length; j++) {
                            if (pads[j] == pad) {
                                pads[j].setChecked(true);
                            } else {
                                pads[j].setChecked(false);
                            }
                        }
                        onPadTouched(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                        return true;
                    }
                    return onPadTouched2(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                }
            });

            // Marks the pad of the current pattern when the dialog opens.
            int patternIndex = pendingRow * 16 + padIndex;
            if (patternIndex == sequencer.getCurrentPattern()) pad.setChecked(true);
        }

        activeDialog4.show();
    }

    protected void dismissOptionsDialog() {
        if (sOptionsDialog != null) sOptionsDialog.dismiss();
    }

}
