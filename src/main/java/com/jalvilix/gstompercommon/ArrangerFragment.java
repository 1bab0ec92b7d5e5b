/*
 * Builds and runs an abstract arranger screen. attachViewGroup lays out the root and then calls
 * buildArranger, which styles the shared views and creates a header row and a lane for each track:
 * the master, every instrument track, every audio line, then an aux row and an extra row. These
 * are gathered into an ArrangerPanel kept in arrangerLayout. A scroll listener keeps the header
 * column, the two vertical scroll views, the horizontal scroll view and the markers at one offset,
 * and track buttons write the selection into the shared PatternEditor through selectTrackMode. The
 * info text opens a ratio and tempo dialog, while messages sent to the ArrangerHandler registered
 * with LinkedModeState open an event dialog that sets, moves or inserts clips at a chosen pattern
 * position; release undoes the panel and LinkedModeState setup.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.GprdArrangerContent;
import com.jalvilix.audio.view.GprdArrangerMarkers;
import com.jalvilix.audio.view.GprdArrangerScale;
import com.jalvilix.audio.view.GprdArrangerTrack;
import com.jalvilix.audio.view.GprdScrollBar;
import com.jalvilix.audio.view.WidthIsMaxHorizontalSeekBar;

import app.dialog.ExtendedAlertBuilder;
import app.ui2.ArrangerPanel;
import app.ui2.ArrangerTrackRow;
import app.channel.ButtonInstance;
import app.channel.EventButton;
import app.sequencer.BeatEvent;
import app.sequencer.EmulatorCore;
import app.sequencer.Sequencer2;
import app.audio.util.NumberFormats;
import app.audio.util.PercussionNames;
import app.dialog.DialogUtils;
import listener.SeekBarListener;
import app.sequencer2.LinkedModeState;
import app.sequencer2.PatternEditor;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.MainHandler;
import app.display.SkinLoader;
import app.display.TintDrawables;

import java.lang.ref.WeakReference;

/**
 * Concrete subclasses supply the screen itself; this class builds and wires the arranger views on
 * top of BaseGameScreen's view lookup and shared state. Only one settings dialog and one event
 * dialog can be open at a time, because each is held in a field until its dismiss listener clears
 * it.
 */
public abstract class ArrangerFragment extends BaseGameScreen {
    /**
     * Panel filled by buildArranger and set only once every row exists; null before
     * attachViewGroup and after release. The insert branch of the event dialog checks it for null
     * before reading its lanes.
     */
    ArrangerPanel arrangerLayout;
    /**
     * Event dialog now on screen, or null. showInfoDialog returns at once while this is set, and
     * the dialog's dismiss listener clears it, so the next message can open a fresh dialog.
     */
    Dialog infoDialog = null;
    /**
     * Page of 16 steps chosen in the event dialog. It is set from the event's pattern index when
     * the dialog opens, changed by the page buttons, and put back to -1 on dismiss. A step button
     * maps to position step + pageIndex * 16.
     */
    int pageIndex = -1;
    /**
     * Settings dialog now on screen, or null; used as a guard in showSettingsDialog and cleared by
     * that dialog's dismiss listener.
     */
    Dialog settingsDialog = null;

    /**
     * Only passes the activity and screen id up; no views exist until attachViewGroup runs
     * buildArranger.
     */
    public ArrangerFragment(GprdBaseActivity baseActivity, int screenId) {
        super(baseActivity, screenId);
    }

    /**
     * Needs the root view attached so that findView works, and needs state to be set, because each
     * row is tied to one of state's track objects. It resets LinkedModeState first and installs a
     * new handler at the end, so a second call replaces the earlier panel and handler rather than
     * adding to them.
     */
    void buildArranger() {
        Resources resources = getResources();
        // Clears linked-mode data left by an earlier build before the new rows and handler are
        // registered.
        LinkedModeState.reset();
        ArrangerPanel examplePanel = new ArrangerPanel();
        View rootView = findView(ViewIds.arrangerRoot);
        FrameLayout leftScroll = (FrameLayout) findView(ViewIds.scrollLeft);
        GprdArrangerContent contentView = (GprdArrangerContent) findView(ViewIds.arrangerContent);
        // The content area and the scale view use the same gradient entry as their background, so
        // the ruler and the lanes read as one surface.
        contentView.setBackgroundColor(AppSettings.gradientColors[1]);
        contentView.setColors(AppSettings.gradientColors[0], AppSettings.backgroundColors[2]);
        // The panel keeps the root, the lane container and the drag overlay so it can place
        // dragged clips over the lanes.
        examplePanel.bind(rootView, contentView, findView(ViewIds.dragOverlay));
        final GprdArrangerMarkers arrangerMarkers = (GprdArrangerMarkers) findView(ViewIds.arrangerMarkers);
        arrangerMarkers.setStartColor(ColorTheme.getBorderColor());
        arrangerMarkers.setEndColor(ColorTheme.getDividerColor());
        arrangerMarkers.setMiddleThumbColor(AppSettings.backgroundColors[2]);
        arrangerMarkers.setMiddleLineColor(ColorTheme.getHintColor());
        arrangerMarkers.setShadowColor(AppSettings.backgroundColors[2]);
        // The markers are drawn at half opacity, and their thumb is 0.15 of the view height.
        arrangerMarkers.setAlpha(0.5f);
        arrangerMarkers.setThumbHeightFactor(0.15f);
        examplePanel.markers = arrangerMarkers;
        examplePanel.scrollSeekBar = (WidthIsMaxHorizontalSeekBar) findView(ViewIds.scrollSeekBar);
        // The scroll, volume and tempo bars all get the same plain horizontal seek setup before
        // the panel uses them.
        setupHorizontalSeekPlain(examplePanel.scrollSeekBar);
        examplePanel.volumeSeekBar = (WidthIsMaxHorizontalSeekBar) findView(ViewIds.volumeSeekBar);
        setupHorizontalSeekPlain(examplePanel.volumeSeekBar);
        examplePanel.tempoSeekBar = (WidthIsMaxHorizontalSeekBar) findView(ViewIds.tempoSeekBar);
        setupHorizontalSeekPlain(examplePanel.tempoSeekBar);
        // swallows all touches on the blocker views
        View.OnTouchListener blockingTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true marks each event as handled, so views under the two blockers
                // receive no touches at all.
                return true;
            }
        };
        // The same listener instance serves both blockers, since it keeps no state.
        findView(ViewIds.leftBlocker).setOnTouchListener(blockingTouchListener);
        findView(ViewIds.rightBlocker).setOnTouchListener(blockingTouchListener);
        examplePanel.overlayGroup = (ViewGroup) findView(ViewIds.overlayGroup);
        LinearLayout linearLayout = (LinearLayout) findView(ViewIds.trackContainer);
        GprdScrollBar gprdScrollBar = (GprdScrollBar) findView(ViewIds.verticalScrollBar);
        // Both scroll bars draw nine-patch thumbs from the skin, and each has a mask view with its
        // own nine-patch on top.
        gprdScrollBar.thumbDrawable = SkinLoader.getDrawable("rbutton_scrollarea_v.9.png");
        View verticalScrollMask = findView(ViewIds.verticalScrollMask);
        verticalScrollMask.setBackground(SkinLoader.getDrawable("rbutton_scrollarea_v_mask.9.png"));
        GprdScrollBar gprdScrollBar2 = (GprdScrollBar) findView(ViewIds.horizontalScrollBar);
        gprdScrollBar2.thumbDrawable = SkinLoader.getDrawable("rbutton_scrollarea_h.9.png");
        View horizontalScrollMask = findView(ViewIds.horizontalScrollMask);
        horizontalScrollMask.setBackground(SkinLoader.getDrawable("rbutton_scrollarea_h_mask.9.png"));
        examplePanel.scaleView = (GprdArrangerScale) findView(ViewIds.scaleView);
        examplePanel.scaleView.setBackgroundColor(AppSettings.gradientColors[1]);
        // These three are final so the anonymous scroll listener below can read them.
        final ScrollView scrollView = (ScrollView) findView(ViewIds.upperScroll);
        final ScrollView scrollView2 = (ScrollView) findView(ViewIds.lowerScroll);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findView(ViewIds.horizontalScroll);
        // keeps the track headers, the markers and both vertical scroll views in sync
        examplePanel.addScrollListener(new ViewTreeObserver.OnScrollChangedListener() {
            // Both start at 0, the offset of views that have not been scrolled yet.
            public int lastScrollX = 0;
            public int lastScrollY = 0;

            @Override
            public void onScrollChanged() {
                int scrollX = horizontalScrollView.getScrollX();
                int scrollX2 = arrangerMarkers.getScrollX();
                int scrollY = scrollView.getScrollY();
                int scrollY2 = scrollView2.getScrollY();
                int previousY = this.lastScrollY;
                // The upper view is checked first, so it wins when both differ. Example: upper at
                // 120, lower at 80, last 80; last becomes 120 and the header column and the lower
                // view move to 120. The next callback finds the lower view at 120 and does
                // nothing.
                if (scrollY != previousY) {
                    this.lastScrollY = scrollY;
                    // Only the vertical part of the header column changes here; its horizontal
                    // offset is kept.
                    leftScroll.scrollTo(leftScroll.getScrollX(), scrollY);
                    scrollView2.scrollTo(scrollView2.getScrollX(), scrollY);
                } else if (scrollY2 != previousY) {
                    this.lastScrollY = scrollY2;
                    leftScroll.scrollTo(leftScroll.getScrollX(), scrollY2);
                    scrollView.scrollTo(scrollView.getScrollX(), scrollY2);
                }
                int previousX = this.lastScrollX;
                // The horizontal scroll view is checked before the markers. Whichever one moved,
                // the header column follows it, the other view is brought into line, and
                // LinkedModeState receives the raw pixel offset as the zone index.
                if (scrollX != previousX) {
                    this.lastScrollX = scrollX;
                    leftScroll.scrollTo(scrollX, leftScroll.getScrollY());
                    arrangerMarkers.scrollToPixel(scrollX, true);
                    LinkedModeState.setZoneIndex(scrollX);
                } else if (scrollX2 != previousX) {
                    this.lastScrollX = scrollX2;
                    leftScroll.scrollTo(scrollX2, leftScroll.getScrollY());
                    // When the user dragged the markers, the lane area follows them, and the
                    // markers themselves are left alone.
                    horizontalScrollView.scrollTo(scrollX2, horizontalScrollView.getScrollY());
                    LinkedModeState.setZoneIndex(scrollX2);
                }
            }
        });
        // The content view is given both scroll bars and the header container, so it can drive the
        // bars and the headers from its own scrolling.
        contentView.setScrollBars(gprdScrollBar, linearLayout, gprdScrollBar2);
        LayoutInflater inflater = LayoutInflater.from(activity3);
        // One slot for the master row, pageSize instrument rows, lineCount audio rows and two more
        // for the aux and extra rows. For example, pageSize 16 and lineCount 6 give 25 slots,
        // indexed 0 to 24, in the same top-to-bottom order as on screen.
        ArrangerTrackRow[] allRows = new ArrangerTrackRow[EmulatorCore.pageSize + 1 + EmulatorCore.lineCount + 2];
        // Every row is a header inflated from arrangerTrackHeader plus a separate
        // GprdArrangerTrack lane. Headers go into the left container and lanes into the content
        // view, in the same order, which is how header n lines up with lane n.
        LinearLayout masterRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackHeader, null);
        CustomPaddingButton masterButton = (CustomPaddingButton) masterRow.findViewById(ViewIds.trackButton);
        CustomToggleButton masterMute = (CustomToggleButton) masterRow.findViewById(ViewIds.muteButton);
        CustomToggleButton masterSolo = (CustomToggleButton) masterRow.findViewById(ViewIds.soloButton);
        GprdArrangerTrack masterTrackView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
        // The master row uses row index 0, so its lane is not tinted, and it passes enabled false,
        // so its mute and solo buttons are shown disabled.
        setupTrackRow(masterRow, masterButton, masterMute, masterSolo, resources.getString(StringIds.strMasterTrack), masterTrackView, 0, false);
        linearLayout.addView(masterRow);
        contentView.addView(masterTrackView);
        masterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track index -1 with kind 4 routes the master row to the branch in
                // selectTrackMode that sets playState 2.
                selectTrackMode(-1, 4);
            }
        });
        ArrangerTrackRow arrangerTrackRow = new ArrangerTrackRow();
        // The row binds its button, an on/off skin, no play-sound overlay, the mute and solo
        // toggles, its lane view and the master track held by state.
        arrangerTrackRow.setup(masterButton, SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null, masterMute, masterSolo, masterTrackView, state.masterTrack);
        examplePanel.trackStrip = arrangerTrackRow;
        allRows[0] = arrangerTrackRow;
        // rowIndex starts at 1 after the master row and keeps counting through the audio loop too,
        // so the odd/even lane tinting and the slots in allRows run on without a gap.
        int pageSize = EmulatorCore.pageSize;
        ArrangerTrackRow[] instrumentRows = new ArrangerTrackRow[pageSize];
        int index = 0;
        int rowIndex = 1;
        while (index < pageSize) {
            // A final copy of the loop counter, so each click listener keeps its own track index.
            final int trackIndex = index;
            LinearLayout rowLayout = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackHeader, null);
            CustomPaddingButton trackButton = (CustomPaddingButton) rowLayout.findViewById(ViewIds.trackButton);
            CustomToggleButton muteButton = (CustomToggleButton) rowLayout.findViewById(ViewIds.muteButton);
            CustomToggleButton soloButton = (CustomToggleButton) rowLayout.findViewById(ViewIds.soloButton);
            GprdArrangerTrack trackView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
            // Instrument headers are captioned by track index and get working mute and solo
            // buttons.
            setupTrackRow(rowLayout, trackButton, muteButton, soloButton, BaseCommonScreen.getCaption(trackIndex), trackView, rowIndex, true);
            linearLayout.addView(rowLayout);
            contentView.addView(trackView);
            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kind 0 tells selectTrackMode that this is an instrument track, which also
                    // sets the page offset from the index.
                    selectTrackMode(trackIndex, 0);
                }
            });
            ArrangerTrackRow arrangerTrackRow2 = new ArrangerTrackRow();
            // Unlike the master, aux and extra rows, each instrument row gets a layered play-sound
            // drawable in addition to the on/off skin.
            arrangerTrackRow2.setup(trackButton, SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null), muteButton, soloButton, trackView, state.instrumentTracks[trackIndex]);
            instrumentRows[trackIndex] = arrangerTrackRow2;
            allRows[rowIndex] = arrangerTrackRow2;
            index++;
            rowIndex++;
        }
        examplePanel.upperLanes = instrumentRows;
        // Audio lines follow the instrument rows and use the same header and lane layouts.
        int lineCount = EmulatorCore.lineCount;
        ArrangerTrackRow[] audioRows = new ArrangerTrackRow[lineCount];
        for (int line = 0; line < lineCount; line++) {
            final int trackIndex = line;
            LinearLayout rowLayout = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackHeader, null);
            CustomPaddingButton trackButton = (CustomPaddingButton) rowLayout.findViewById(ViewIds.trackButton);
            CustomToggleButton muteButton = (CustomToggleButton) rowLayout.findViewById(ViewIds.muteButton);
            CustomToggleButton soloButton = (CustomToggleButton) rowLayout.findViewById(ViewIds.soloButton);
            GprdArrangerTrack trackView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
            // Audio headers take their text from getLabelText rather than getCaption.
            setupTrackRow(rowLayout, trackButton, muteButton, soloButton, BaseCommonScreen.getLabelText(trackIndex), trackView, rowIndex, true);
            linearLayout.addView(rowLayout);
            contentView.addView(trackView);
            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kind 1 marks an audio line; selectTrackMode then sets playState 1 and a
                    // group of six lines.
                    selectTrackMode(trackIndex, 1);
                }
            });
            ArrangerTrackRow arrangerTrackRow3 = new ArrangerTrackRow();
            arrangerTrackRow3.setup(trackButton, SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null), muteButton, soloButton, trackView, state.audioTracks[trackIndex]);
            audioRows[trackIndex] = arrangerTrackRow3;
            allRows[rowIndex] = arrangerTrackRow3;
            rowIndex++;
        }
        examplePanel.lowerLanes = audioRows;
        // After both loops, rowIndex equals 1 + pageSize + lineCount, which is the aux row's slot;
        // the extra row takes the next and last slot.
        int rowLayoutId = LayoutIds.arrangerTrackHeader;
        LinearLayout auxRow = (LinearLayout) inflater.inflate(rowLayoutId, null);
        CustomPaddingButton auxButton = (CustomPaddingButton) auxRow.findViewById(ViewIds.trackButton);
        CustomToggleButton auxMute = (CustomToggleButton) auxRow.findViewById(ViewIds.muteButton);
        CustomToggleButton auxSolo = (CustomToggleButton) auxRow.findViewById(ViewIds.soloButton);
        GprdArrangerTrack auxTrackView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
        // Like the master row, the aux row passes enabled false, so its mute and solo buttons
        // cannot be pressed.
        setupTrackRow(auxRow, auxButton, auxMute, auxSolo, resources.getString(StringIds.strAuxTrack), auxTrackView, rowIndex, false);
        linearLayout.addView(auxRow);
        contentView.addView(auxTrackView);
        auxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTrackMode(-1, 2);
            }
        });
        ArrangerTrackRow arrangerTrackRow4 = new ArrangerTrackRow();
        arrangerTrackRow4.setup(auxButton, SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null, auxMute, auxSolo, auxTrackView, state.auxTrack);
        // The aux row is kept as cursorLeft and the extra row as cursorRight, and both are also in
        // lanes.
        examplePanel.cursorLeft = arrangerTrackRow4;
        allRows[rowIndex] = arrangerTrackRow4;
        int extraIndex = rowIndex + 1;
        LinearLayout extraRow = (LinearLayout) inflater.inflate(rowLayoutId, null);
        CustomPaddingButton extraButton = (CustomPaddingButton) extraRow.findViewById(ViewIds.trackButton);
        CustomToggleButton extraMute = (CustomToggleButton) extraRow.findViewById(ViewIds.muteButton);
        CustomToggleButton extraSolo = (CustomToggleButton) extraRow.findViewById(ViewIds.soloButton);
        GprdArrangerTrack extraTrackView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
        // The extra row's row index is one past the aux row's, so their lane tints alternate like
        // the rest.
        setupTrackRow(extraRow, extraButton, extraMute, extraSolo, resources.getString(StringIds.strExtraTrack), extraTrackView, extraIndex, false);
        linearLayout.addView(extraRow);
        contentView.addView(extraTrackView);
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTrackMode(-1, 3);
            }
        });
        ArrangerTrackRow arrangerTrackRow5 = new ArrangerTrackRow();
        // The extra row is bound to state's control track.
        arrangerTrackRow5.setup(extraButton, SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null, extraMute, extraSolo, extraTrackView, state.controlTrack);
        examplePanel.cursorRight = arrangerTrackRow5;
        allRows[extraIndex] = arrangerTrackRow5;
        // lanes holds every row in display order; the insert branch of the event dialog walks this
        // array to add clips.
        examplePanel.lanes = allRows;
        examplePanel.zoomInButton = (CustomButton) findView(ViewIds.zoomInButton);
        // The text box factors size the label inside each zoom button; only zoom in allows two
        // lines.
        examplePanel.zoomInButton.setCustomWidthTextBoxFactor(0.3715232f);
        examplePanel.zoomInButton.setMaxLines(2);
        examplePanel.zoomInButton.setBackground(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false));
        examplePanel.zoomInButton.setText(resources.getString(StringIds.strZoomIn));
        examplePanel.zoomOutButton = (CustomButton) findView(ViewIds.zoomOutButton);
        examplePanel.zoomOutButton.setCustomWidthTextBoxFactor(0.2786424f);
        examplePanel.zoomOutButton.setBackground(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false));
        examplePanel.zoomOutButton.setText(resources.getString(StringIds.strZoomOut));
        examplePanel.infoText = (CustomTextView) findView(ViewIds.infoText);
        examplePanel.infoText.setMaxLines(3);
        examplePanel.infoText.setCustomWidthTextBoxFactor(0.3715232f);
        // The info text is styled like the other screen buttons, and tapping it opens the settings
        // dialog.
        setScreenButtonBackground(examplePanel.infoText, examplePanel.infoText, 3);
        examplePanel.infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });
        // LinkedModeState keeps this handler; each message it passes on opens the event dialog for
        // the ButtonInstance it carries.
        LinkedModeState.setHandler(new ArrangerHandler(this));
        // The panel is published only after every row is in place; then state is given the panel's
        // scroll controls.
        arrangerLayout = examplePanel;
        state.bindScrollControls(examplePanel);
    }

    /**
     * Styles one header row and its lane. When enabled is true, mute and solo get their skins and
     * labels and are registered with addLockable. When it is false, both show the disabled skin
     * and are disabled, which is how the master, aux and extra rows are built.
     */
    void setupTrackRow(LinearLayout linearLayout, CustomPaddingButton trackButton, CustomToggleButton muteButton, CustomToggleButton soloButton, String label, View view, int rowIndex, boolean enabled) {
        setupButtonStyle(trackButton, muteButton, soloButton);
        trackButton.setText(label);
        if (enabled) {
            Resources resources = getResources();
            muteButton.setBackground(SkinLoader.createStateDrawable("rbutton_mute.9.png", "rbutton_off.9.png", true));
            muteButton.setText(resources.getString(StringIds.strMute));
            addLockable(muteButton);
            soloButton.setBackground(SkinLoader.createStateDrawable("rbutton_solo.9.png", "rbutton_off.9.png", true));
            soloButton.setText(resources.getString(StringIds.strSolo));
            addLockable(soloButton);
        } else {
            muteButton.setBackground(SkinLoader.getDrawable("rbutton_disabled.9.png"));
            muteButton.setEnabled(false);
            soloButton.setBackground(SkinLoader.getDrawable("rbutton_disabled.9.png"));
            soloButton.setEnabled(false);
        }
        // Width -1 (MATCH_PARENT), height 0 and weight 1 make every header share the container
        // height equally. The lane gets the same parameters, so it matches its header's height.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        view.setClickable(true);
        view.setLongClickable(true);
        // Odd row indices get the tint, so lanes alternate: the master (0) is plain, the first
        // instrument row (1) is tinted, the second (2) is plain.
        if (rowIndex % 2 != 0) {
            view.setBackgroundColor(AppSettings.gradientColors[4]);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    /**
     * Applies the same text layout to every header, whatever kind of track it is.
     */
    void setupButtonStyle(CustomPaddingButton trackButton, CustomToggleButton muteButton, CustomToggleButton soloButton) {
        // Gravity 19 is Gravity.LEFT | Gravity.CENTER_VERTICAL (3 | 16), so the track name sits at
        // the left, centred vertically.
        trackButton.setGravity(19);
        trackButton.setLeftPaddingFactor(0.14f);
        trackButton.setRightPaddingFactor(0.12f);
        trackButton.setCustomWidthTextBoxFactor(0.26f);
        trackButton.setMaxLines(2);
        // Mute and solo use the same text box factor so their labels match.
        muteButton.setCustomWidthTextBoxFactor(0.52f);
        soloButton.setCustomWidthTextBoxFactor(0.52f);
    }

    /**
     * i is the track index, or -1 for rows without one; i2 is the kind used by the callers in this
     * file: 0 instrument, 1 audio line, 2 aux, 3 extra, 4 master. The selection is always passed
     * to state.selectTrack; the fields and target screen then depend on the kind.
     */
    void selectTrackMode(int i, int i2) {
        PatternEditor patternEditor = state;
        patternEditor.selectTrack(i, i2);
        // Any kind other than 0 to 4 stops after selectTrack, with no field changes and no notify.
        if (i2 != 0) {
            if (i2 != 1) {
                if (i2 == 2 || i2 == 3 || i2 == 4) {
                    // Aux, extra and master all share playState 2, group 0 and the screenS
                    // controller.
                    state.playState = 2;
                    state.groupIndex = 0;
                    activity3.notifyControllerLater(ScreenManager.screenS);
                    return;
                }
                return;
            }
            patternEditor = state;
            patternEditor.playState = 1;
            patternEditor.groupIndex = i / 6;
            activity3.notifyControllerLater(ScreenManager.gprdMixerId);
            return;
        }
        patternEditor = state;
        // For an instrument track, pageOffset counts blocks of 12 and groupIndex blocks of 6; for
        // example, track 13 gives pageOffset 1, groupIndex 2 and playState 0.
        patternEditor.pageOffset = i / 12;
        patternEditor.playState = 0;
        patternEditor.groupIndex = i / 6;
        activity3.notifyControllerLater(ScreenManager.gprdMixerId);
    }

    /**
     * Returns without doing anything while a settings dialog is already open.
     */
    void showSettingsDialog() {
        if (this.settingsDialog != null) {
            return;
        }
        final Resources resources = getResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View dialogView = inflater.inflate(LayoutIds.arrangerSettingsDialog, null);
        // The three header frames get the shared frame background.
        BaseCommonScreen.applyFrameBackground(dialogView.findViewById(ViewIds.headerA));
        BaseCommonScreen.applyFrameBackground(dialogView.findViewById(ViewIds.headerB));
        BaseCommonScreen.applyFrameBackground(dialogView.findViewById(ViewIds.headerC));
        // The words stand on the dark frames in both looks: they read in white.
        for (int id : new int[] { ViewIds.linkedCheck, ViewIds.ratioLabel, ViewIds.bpmLabel })
            ((TextView) dialogView.findViewById(id)).setTextColor(Color.WHITE);
        CheckBox checkBox = (CheckBox) dialogView.findViewById(ViewIds.linkedCheck);
        // The box starts from LinkedModeState.linked, and a click passes its new checked state,
        // with a context, to state.setShowGridLines.
        checkBox.setChecked(LinkedModeState.linked);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state.setShowGridLines(((CompoundButton) view).isChecked(), view.getContext());
            }
        });
        // The same ratio table feeds both seek bars. Each bar runs from 0 to 26, so the table is
        // read at indices 0 to 26 and must have at least 27 entries.
        final EmulatorCore.Fraction[] ratios = EmulatorCore.getRatios();
        int beatCount = state.getBeatCount();
        int division = state.getDivision();
        final TextView ratioLabel = (TextView) dialogView.findViewById(ViewIds.ratioLabel);
        // The label shows state.getRate(), formatted, rather than the seek bar position.
        ratioLabel.setText(resources.getString(StringIds.strRatioFormat, NumberFormats.formatRatio((float) state.getRate())));
        // The starting position comes from the current beat count and division.
        int ratioIndex = EmulatorCore.indexOfRatio(beatCount, division);
        final SeekBar ratioSeekBar = (SeekBar) dialogView.findViewById(ViewIds.ratioSeekBar);
        ratioSeekBar.setMax(26);
        ratioSeekBar.setProgress(ratioIndex);
        ratioSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                // The fromUser check means calls to setProgress from the buttons below do not
                // write the time signature a second time, since they have already set it; the
                // label is refreshed in both cases.
                if (fromUser) {
                    // setTimeSignature takes the entry's denominator first and then its numerator.
                    state.setTimeSignature(ratios[i].denominator, ratios[i].numerator);
                }
                ratioLabel.setText(resources.getString(StringIds.strRatioFormat, NumberFormats.formatRatio((float) state.getRate())));
            }
        });
        CustomButton ratioMinusButton = BaseCommonScreen.findButton(dialogView, ViewIds.ratioMinus);
        ratioMinusButton.setGravity(17);
        ratioMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps down by one and stops at 0. For example, 5 becomes 4, while at 0 the click
                // does nothing.
                int i = ratioSeekBar.getProgress() - 1;
                if (i < 0) {
                    i = 0;
                }
                // State is written before setProgress, which triggers onProgressChanged with
                // fromUser false, and that in turn refreshes the label from the new rate.
                if (i != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[i].denominator, fractions[i].numerator);
                    ratioSeekBar.setProgress(i);
                }
            }
        });
        CustomButton ratioPlusButton = BaseCommonScreen.findButton(dialogView, ViewIds.ratioPlus);
        ratioPlusButton.setGravity(17);
        ratioPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps up by one and stops at 26, the bar's maximum.
                int i = ratioSeekBar.getProgress() + 1;
                if (i > 26) {
                    i = 26;
                }
                if (i != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[i].denominator, fractions[i].numerator);
                    ratioSeekBar.setProgress(i);
                }
            }
        });
        // Each preset button jumps to a fixed table index (3, 4, 6, 10, 18 or 26) and does nothing
        // when the bar is already there; otherwise it sets state and then the bar, like the step
        // buttons.
        CustomButton ratioStep3Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep3);
        ratioStep3Button.setGravity(17);
        ratioStep3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (3 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[3].denominator, fractions[3].numerator);
                    ratioSeekBar.setProgress(3);
                }
            }
        });
        CustomButton ratioStep4Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep4);
        ratioStep4Button.setGravity(17);
        ratioStep4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (4 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[4].denominator, fractions[4].numerator);
                    ratioSeekBar.setProgress(4);
                }
            }
        });
        CustomButton ratioStep6Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep6);
        ratioStep6Button.setGravity(17);
        ratioStep6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (6 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[6].denominator, fractions[6].numerator);
                    ratioSeekBar.setProgress(6);
                }
            }
        });
        CustomButton ratioStep10Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep10);
        ratioStep10Button.setGravity(17);
        ratioStep10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (10 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[10].denominator, fractions[10].numerator);
                    ratioSeekBar.setProgress(10);
                }
            }
        });
        CustomButton ratioStep18Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep18);
        ratioStep18Button.setGravity(17);
        ratioStep18Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (18 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[18].denominator, fractions[18].numerator);
                    ratioSeekBar.setProgress(18);
                }
            }
        });
        // Index 26 is also the bar's maximum, so this preset matches the plus button's upper stop.
        CustomButton ratioStep26Button = BaseCommonScreen.findButton(dialogView, ViewIds.ratioStep26);
        ratioStep26Button.setGravity(17);
        ratioStep26Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (26 != ratioSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setTimeSignature(fractions[26].denominator, fractions[26].numerator);
                    ratioSeekBar.setProgress(26);
                }
            }
        });
        // The tempo section works like the ratio section, but it writes the chosen table entry as
        // a double through setBpmValue.
        double bpm = state.getBpm();
        final TextView bpmLabel = (TextView) dialogView.findViewById(ViewIds.bpmLabel);
        bpmLabel.setText(resources.getString(StringIds.strBpmFormat, NumberFormats.formatRatio((float) bpm)));
        // The starting position is the table index found for the current BPM value.
        int bpmIndex = EmulatorCore.indexOfRatioValue(bpm);
        final SeekBar bpmSeekBar = (SeekBar) dialogView.findViewById(ViewIds.bpmSeekBar);
        bpmSeekBar.setMax(26);
        bpmSeekBar.setProgress(bpmIndex);
        bpmSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                // As with the ratio bar, only a drag by the user writes the tempo; preset calls to
                // setProgress only refresh the label.
                if (fromUser) {
                    state.setBpmValue(ratios[i].asDouble());
                }
                bpmLabel.setText(resources.getString(StringIds.strBpmFormat, NumberFormats.formatRatio((float) state.getBpm())));
            }
        });
        CustomButton bpmMinusButton = BaseCommonScreen.findButton(dialogView, ViewIds.bpmMinus);
        bpmMinusButton.setGravity(17);
        bpmMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tempo lies between the ratio table's values: the buttons step it by 1 BPM.
                state.adjustBpm(-1.0f);
                // These buttons change the tempo without moving the seek bar, so the bar can stay
                // on the old stop while the label shows the new value.
                bpmLabel.setText(resources.getString(StringIds.strBpmFormat, NumberFormats.formatRatio((float) state.getBpm())));
            }
        });
        CustomButton bpmPlusButton = BaseCommonScreen.findButton(dialogView, ViewIds.bpmPlus);
        bpmPlusButton.setGravity(17);
        bpmPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tempo lies between the ratio table's values: the buttons step it by 1 BPM.
                state.adjustBpm(1.0f);
                bpmLabel.setText(resources.getString(StringIds.strBpmFormat, NumberFormats.formatRatio((float) state.getBpm())));
            }
        });
        // The BPM presets use the same indices as the ratio presets and likewise skip when the bar
        // is already at that index.
        CustomButton bpmStep3Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep3);
        bpmStep3Button.setGravity(17);
        bpmStep3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (3 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[3].asDouble());
                    bpmSeekBar.setProgress(3);
                }
            }
        });
        CustomButton bpmStep4Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep4);
        bpmStep4Button.setGravity(17);
        bpmStep4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (4 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[4].asDouble());
                    bpmSeekBar.setProgress(4);
                }
            }
        });
        CustomButton bpmStep6Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep6);
        bpmStep6Button.setGravity(17);
        bpmStep6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (6 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[6].asDouble());
                    bpmSeekBar.setProgress(6);
                }
            }
        });
        CustomButton bpmStep10Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep10);
        bpmStep10Button.setGravity(17);
        bpmStep10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (10 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[10].asDouble());
                    bpmSeekBar.setProgress(10);
                }
            }
        });
        CustomButton bpmStep18Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep18);
        bpmStep18Button.setGravity(17);
        bpmStep18Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (18 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[18].asDouble());
                    bpmSeekBar.setProgress(18);
                }
            }
        });
        CustomButton bpmStep26Button = BaseCommonScreen.findButton(dialogView, ViewIds.bpmStep26);
        bpmStep26Button.setGravity(17);
        bpmStep26Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (26 != bpmSeekBar.getProgress()) {
                    EmulatorCore.Fraction[] fractions = EmulatorCore.getRatios();
                    state.setBpmValue(fractions[26].asDouble());
                    bpmSeekBar.setProgress(26);
                }
            }
        });
        // The dialog is stored before it is shown and cleared on dismiss, which keeps to one
        // settings dialog at a time.
        Dialog dialog = new ExtendedAlertBuilder(activity3).setView(dialogView).create();
        this.settingsDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                settingsDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * The handler passes message.what as mode: 0 sets all, 1 moves the event, 2 inserts clips at a
     * chosen position. It returns early while another event dialog is open or when no instance is
     * given.
     */
    void showInfoDialog(int mode, ButtonInstance instance) {
        if (infoDialog != null) {
            return;
        }
        if (instance == null) {
            return;
        }
        EventButton eventButton = instance.button;
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View dialogView = inflater.inflate(LayoutIds.arrangerEventDialog, null);
        BaseCommonScreen.applyFrameBackground(dialogView.findViewById(ViewIds.infoFrame));
        final Resources resources = getResources();
        TextView titleView = (TextView) dialogView.findViewById(ViewIds.infoTitle);
        // The title string depends on mode; only insert also shows the subtitle hint. A mode
        // outside 0 to 2 keeps the layout's own title text, which is still made visible.
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    titleView.setText(resources.getString(StringIds.strInsertTitle));
                    TextView subtitleView = (TextView) dialogView.findViewById(ViewIds.infoSubtitle);
                    subtitleView.setText(resources.getString(StringIds.strInsertHint));
                    subtitleView.setVisibility(View.VISIBLE);
                }
            } else {
                titleView.setText(resources.getString(StringIds.strMoveTitle));
            }
        } else {
            titleView.setText(resources.getString(StringIds.strSetAllTitle));
        }
        titleView.setVisibility(View.VISIBLE);
        Dialog dialog = new ExtendedAlertBuilder(activity3).setView(dialogView).create();
        this.infoDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ArrangerFragment.this.infoDialog = null;
                ArrangerFragment.this.pageIndex = -1;
            }
        });
        // Canceling does nothing extra here; Android dismisses a canceled dialog, so the dismiss
        // listener still clears the fields.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        // Sixteen step buttons and four page buttons together address 64 pattern positions.
        final CustomToggleButton[] stepButtons = {(CustomToggleButton) dialogView.findViewById(ViewIds.subButton0), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton1), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton2), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton3), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton4), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton5), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton6), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton7), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton8), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton9), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton10), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton11), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton12), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton13), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton14), (CustomToggleButton) dialogView.findViewById(ViewIds.subButton15)};
        final CustomToggleButton[] pageButtons = {(CustomToggleButton) dialogView.findViewById(ViewIds.groupButton0), (CustomToggleButton) dialogView.findViewById(ViewIds.groupButton1), (CustomToggleButton) dialogView.findViewById(ViewIds.groupButton2), (CustomToggleButton) dialogView.findViewById(ViewIds.groupButton3)};
        // The page comes from the event's pattern index; for example, index 37 opens on page 2,
        // step 5.
        this.pageIndex = eventButton.xRange.ptrnIdx / 16;
        for (int i = 0; i < 4; i++) {
            final int page = i;
            CustomToggleButton pageButton = pageButtons[i];
            pageButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
            pageButton.setText(BaseCommonScreen.getTitleText(i));
            pageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (CustomToggleButton button : pageButtons) {
                        button.setChecked(false);
                    }
                    // A page is usable only if its last position fits within the threshold. For
                    // example, with threshold 32, pages 0 and 1 work, but page 2 needs 48, so its
                    // step buttons are disabled and state shows the track count.
                    boolean available = (page + 1) * 16 <= EmulatorCore.threshold;
                    for (CustomToggleButton button : stepButtons) {
                        button.setChecked(false);
                        button.setEnabled(available);
                    }
                    if (!available) {
                        state.showTrackCount(view.getContext());
                    }
                    // The chosen page is stored even when it is unusable, so the highlight and any
                    // later step positions use it.
                    pageIndex = page;
                    ((CustomToggleButton) view).setChecked(true);
                    // The event's own step is highlighted only when it falls inside the chosen
                    // page.
                    int step = eventButton.xRange.ptrnIdx - (pageIndex * 16);
                    if (step >= 0 && step < 16) {
                        stepButtons[step].setChecked(true);
                    }
                }
            });
            // At open, the page holding the event starts checked.
            if (i == this.pageIndex) {
                pageButton.setChecked(true);
            }
        }
        for (int i = 0; i < 16; i++) {
            final int step = i;
            CustomToggleButton stepButton = stepButtons[i];
            // The three-state skin includes a disabled look, which shows when an unusable page
            // disables the steps.
            stepButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", true), null));
            stepButton.setText(BaseCommonScreen.getDescription(i));
            View.OnClickListener stepListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (CustomToggleButton button : stepButtons) {
                        // Works like a radio group: only the tapped step stays checked.
                        button.setChecked(button == stepButton);
                    }
                    // For example, page 2 and step 5 give position 37.
                    int position = step + (pageIndex * 16);
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode == 2) {
                                ArrangerPanel panel = arrangerLayout;
                                if (panel != null) {
                                    // When no track can play at the position, an alert is shown
                                    // and the method returns before the closing delay is set, so
                                    // the event dialog stays open.
                                    if (!state.hasPlayableTrack(position)) {
                                        new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.strNoTrackTitle))
                                                .setMessage(resources.getString(StringIds.strNoTrackMessage, PercussionNames.formatPatternLabel(position, 16)))
                                                .setPositiveButton(resources.getString(StringIds.strOk), DialogUtils.cancelListener).show();
                                        return;
                                    }
                                    // Linked state is cleared and held at 1 while the clips are
                                    // created, then set back to 0 afterwards.
                                    LinkedModeState.clearLinkedState();
                                    LinkedModeState.setState(1);
                                    // Every new clip reuses the beat times of the source event's
                                    // two ranges.
                                    double startOffset = eventButton.xRange.beatTime;
                                    double endOffset = eventButton.yRange.beatTime;
                                    for (ArrangerTrackRow arrangerTrackRow : panel.lanes) {
                                        Sequencer2 pattern = arrangerTrackRow.arrangerState;
                                        int sequencerType = pattern.sequencerType;
                                        // Rows whose sequencer type is neither 0 nor 1 always get
                                        // a clip; types 0 and 1 get one only when their audio is
                                        // playable or muted at that position.
                                        if ((sequencerType != 0 && sequencerType != 1) || state.isAudioPlayable(pattern, position) || state.isAudioMuted(pattern, position)) {
                                            BeatEvent.BeatEventPair range = BeatEvent.createPair(position, startOffset, endOffset);
                                            EventButton newClip = arrangerTrackRow.createClip(range.on, range.off);
                                            // Each new clip is attached through a new
                                            // ButtonInstance tied to its row and sequencer, and
                                            // then marked selected.
                                            new ButtonInstance(arrangerTrackRow, newClip, pattern).attach();
                                            newClip.setEventSelectedExternal(true);
                                        }
                                    }
                                    LinkedModeState.setState(0);
                                    // After the batch, state pushes its settings, sends its sync
                                    // state, refreshes its loader and starts its timer, in that
                                    // order.
                                    state.pushSettings();
                                    state.sendSyncState();
                                    state.refreshLoader();
                                    state.startTimer();
                                }
                            }
                        } else {
                            EventButton eventButton2 = eventButton;
                            // Moving sets the position on both ranges, then refreshes the event's
                            // text and attaches the existing instance again.
                            eventButton2.xRange.ptrnIdx = position;
                            eventButton2.yRange.ptrnIdx = position;
                            eventButton2.refreshText();
                            instance.attach();
                            LinkedModeState.setMode(0);
                            eventButton.setEventSelectedExternal(true);
                            state.refreshLoader();
                            // Linked mode goes back to 0, the event is reselected, and its
                            // sequencer is handed to state's scheduler.
                            state.scheduleTask(instance.sequencer);
                        }
                    } else {
                        // Setting all asks for confirmation first when more than one channel is
                        // linked; only OK applies setAllHeights with the position captured by the
                        // listener.
                        int channelCount = LinkedModeState.getChannelCount();
                        if (channelCount > 1) {
                            new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.strConfirmTitle, Integer.valueOf(channelCount))).setIcon(DrawableIds.warningIcon).setMessage(resources.getString(StringIds.strConfirmMessage, PercussionNames.formatPatternLabel(position, 16))).setPositiveButton(resources.getString(StringIds.strOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    LinkedModeState.setAllHeights(position);
                                }
                            }).setNegativeButton(resources.getString(StringIds.strCancel), DialogUtils.cancelListener).show();
                        } else {
                            // With one channel or none, the new position is applied at once.
                            LinkedModeState.setAllHeights(position);
                        }
                    }
                    // close the dialog shortly after the choice
                    Dialog shownDialog = infoDialog;
                    if (shownDialog != null && view != null) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shownDialog.dismiss();
                            }
                        }, 200L);
                    }
                }
            };
            stepButton.setOnClickListener(stepListener);
            // At open, only the step that matches the event's pattern index is checked.
            if ((this.pageIndex * 16) + i == eventButton.xRange.ptrnIdx) {
                stepButton.setChecked(true);
            }
        }
        dialog.show();
    }

    /**
     * Frees the base screen and state, drops the panel, and resets LinkedModeState the same way
     * buildArranger does before it builds.
     */
    @Override
    public void release() {
        super.release();
        if (state != null) {
            state.release();
        }
        arrangerLayout = null;
        LinkedModeState.reset();
    }

    @Override
    public void attachViewGroup(ViewGroup viewGroup) {
        // super.attachViewGroup runs first so findView has a root. The default layout is applied
        // before buildArranger looks up and fills the views.
        super.attachViewGroup(viewGroup);
        // The progress bar and the default layout must be in place before buildArranger looks up
        // and fills the views.
        setupProgressBar();
        layoutDefault(findView(ViewIds.arrangerRoot));
        buildArranger();
    }

    /**
     * Holds the fragment only through a WeakReference, so the handler kept by LinkedModeState does
     * not by itself keep the fragment reachable; messages that arrive after the fragment is gone
     * are dropped.
     */
    static class ArrangerHandler extends MainHandler {
        private final WeakReference<ArrangerFragment> arranger;

        ArrangerHandler(ArrangerFragment sequencerArrangerFragment) {
            this.arranger = new WeakReference<>(sequencerArrangerFragment);
        }

        @Override
        public void handleMessage(Message message) {
            ArrangerFragment sequencerArrangerFragment = this.arranger.get();
            if (sequencerArrangerFragment != null) {
                // An obj that is not a ButtonInstance becomes null, and showInfoDialog then
                // returns without opening anything.
                ButtonInstance buttonInstance = message.obj instanceof ButtonInstance ? (ButtonInstance) message.obj : null;
                sequencerArrangerFragment.showInfoDialog(message.what, buttonInstance);
            }
        }
    }
}
