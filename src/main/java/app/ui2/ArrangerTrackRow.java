/*
 * Builds and maintains one arranger lane: a track button with mute and solo toggles, a clip layer
 * whose children are EventButton clips, and the Sequencer2 state they edit. Each clip spans two
 * BeatEvents, xRange as start and yRange as end, and sits in the layer with leftMargin =
 * round(start × scale) and width = round(length × scale), using the scale from LinkedModeState.
 * Edits change the beat times, mark the timeline dirty, then update layout params; view changes
 * are posted to the views. setup must run first, since every instance method uses views or state
 * it assigns.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.channel.EventButton;
import app.core.SecondaryPlaybackSession;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.ScreenMetrics;
import app.display.SkinLoader;
import app.sequencer.BeatEvent;
import app.sequencer.Sequencer2;
import app.sequencer.SequencerTrack;
import app.sequencer2.LinkedModeState;
import app.sequencer2.PatternEditor;
import audio.engine.ResourceIds;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.GprdArrangerTrack;

public class ArrangerTrackRow extends BasePanel {

    public CustomPaddingButton trackButton;
    public CustomToggleButton muteToggle;
    public CustomToggleButton soloToggle;
    public GprdArrangerTrack clipLayer;
    public boolean muted;
    public boolean soloed;
    public Sequencer2 arrangerState;
    public Drawable normalBackground;
    public Drawable selectedBackground;
    /**
     * Background the highlight runnable applies; set by setHighlighted before posting, so the
     * runnable reads the latest choice when it runs.
     */
    Drawable currentBackground;
    /**
     * Holds the last requested state, so repeated calls with the same value post nothing.
     */
    private boolean highlighted = false;
    private Runnable highlightRunnable = new Runnable() {
        @Override
        public void run() {
            trackButton.setBackground(currentBackground);
        }
    };
    private Runnable resetHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            trackButton.setBackground(normalBackground);
            highlighted = false;
        }
    };

    /**
     * Reads muted only when it runs, so several quick setMuted calls leave the toggle showing the
     * last value.
     */
    private Runnable refreshMuteRunnable = new Runnable() {
        @Override
        public void run() {
            muteToggle.setChecked(muted);
        }
    };

    private Runnable refreshSoloRunnable = new Runnable() {
        @Override
        public void run() {
            soloToggle.setChecked(soloed);
        }
    };

    /**
     * Kept as a field so clearClips posts the same runnable each time instead of allocating one.
     */
    Runnable clearClipsRunnable = new Runnable() {
        @Override
        public void run() {
            clipLayer.removeAllViews();
        }
    };

    /**
     * Scales the corner radius and the inset to the usable short side against a base of 1920, with
     * the inset rounded and at least 1. Example: a short side of 3840 gives radius 15 and inset
     * (int)(3 + 0.5) = 3; 1080 gives radius 4.21875 and inset 1, since 0.84375 rounds to 1.
     */
    static Drawable makeClipBackground(Resources res, int fillColor) {
        float usableShortInch = ScreenMetrics.usableShortSide();
        float cornerRadius = (7.5f * usableShortInch) / 1920;

        int stroke = (int) (usableShortInch * 1.5f / 1920 + 0.5f);
        if (stroke < 1) stroke = 1;

        GradientDrawable gd = (GradientDrawable) SkinLoader.getDrawableById(ResourceIds.RES_ID_LAST);
        gd.setColor(fillColor);
        gd.setCornerRadius(cornerRadius);
        return new InsetDrawable(gd, stroke, stroke, stroke, stroke);
    }

    /**
     * The clip is built on the calling thread, but addView is posted so the layer is changed only
     * on its UI thread.
     */
    public void addClip(BeatEvent x, BeatEvent y) {
        final EventButton button = createClip(x, y);

        clipLayer.post(new Runnable() {
            @Override
            public void run() {
                clipLayer.addView(button);
            }
        });
    }

    public void clearClips() {
        clipLayer.post(clearClipsRunnable);
    }

    /**
     * Builds a clip for the beat range x to y without adding it to the layer. A click toggles
     * selection, a long press selects it and posts a remove message, each selection change updates
     * the linked lanes, and horizontal drags change its end when zoomLevel is 2 and shift the
     * whole clip otherwise.
     */
    public EventButton createClip(BeatEvent x, BeatEvent y) {
        Context context = clipLayer.getContext();
        Resources res = context.getResources();
        final EventButton button = new EventButton(context);
        button.setTextColors(AppSettings.trackColors[0], -1, -1);
        button.setPressedStateAware(false);
        button.setTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);

        button.setClickable(true);
        button.setLongClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select / un-select
                boolean val = !button.isEventSelected();
                button.setEventSelectedExternal(val);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!button.isEventSelected()) {
                    // select
                    button.setEventSelectedExternal(true);
                }
                LinkedModeState.postRemoveMessage(button);
                return true;
            }
        });
        button.setOnEventSelectedChangedListener(new EventButton.SelectedChangedListener() {
            @Override
            public void onSelectedChanged(EventButton button) {
                LinkedModeState.addOrRemoveLane(ArrangerTrackRow.this, button, arrangerState);
            }
        });

        button.setOnEventHorizDraggedListener(new EventButton.HorizDragListener() {
            @Override
            public void onHorizDragged(EventButton button, double newValue, double oldValue, boolean resize) {
                if (LinkedModeState.zoomLevel == 2) {
                    if (resize) {
                        // With resize set the end follows the drag offset and is snapped; a result
                        // at or before the start keeps the old end. Example: oldValue 10, newValue
                        // 12 and currentY 9 give 10 − 3 = 7 before snapping.
                        double newY = oldValue - (newValue - button.currentY);
                        newY = LinkedModeState.snapValue(newY);

                        double y = button.yRange.beatTime;
                        if (newY - button.xRange.beatTime <= 0.0) {
                            newY = y;
                        }
                        // Only a real change is applied and passed to applyToOthers as an old and
                        // new end; the loader refresh runs either way.
                        if (newY != y) {
                            resizeClipEnd(button, newY);
                            final double global_x = y;
                            final double global_y = newY;
                            LinkedModeState.applyToOthers(global_x, global_y, button);
                        }
                        ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).refreshLoader();
                    } else {
                        // Without resize the value is neither snapped nor clamped; resizeClipEnd
                        // handles an end at or before the start.
                        double y = oldValue - (newValue - button.getEventX());
                        resizeClipEnd(button, y);
                    }
                } else {
                    if (resize) {
                        double newX = oldValue - (newValue - button.currentX);
                        newX = LinkedModeState.snapValue(newX);

                        double x = button.xRange.beatTime;
                        // The start is clamped at 0, so a drag past the left edge stops at beat 0.
                        if (newX <= 0.0) {
                            newX = 0.0;
                        }
                        if (newX != x) {
                            shiftClipTo(button, newX);
                            final double global_x = x;
                            final double global_y = newX;
                            LinkedModeState.applyToOthers(global_x, global_y, button);
                        }
                        ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).refreshLoader();
                    } else {
                        double x = oldValue - (newValue - button.getEventY());
                        shiftClipTo(button, x);
                    }
                }
            }

            // Moves the clip to start at x while keeping its length; a negative x is only stored
            // with setPendingY and the clip stays put. Example: a clip from 4 to 6 moved to 8 ends
            // at 10, and at scale 20 its left margin becomes 160.
            void shiftClipTo(EventButton button, double x) {
                if (x < 0.0) {
                    button.setPendingY(x);
                } else {
                    double y = button.yRange.beatTime;
                    double len = y - button.xRange.beatTime;

                    button.xRange.beatTime = x;
                    button.yRange.beatTime = x + len;

                    // Every path here that changes a position marks the timeline dirty before the
                    // layout update.
                    arrangerState.timeline.markDirty();
                    double scale = LinkedModeState.getScale();
                    int x2 = (int) ((button.xRange.beatTime * scale) + 0.5);
                    ViewGroup.LayoutParams lp = button.getLayoutParams();
                    ((FrameLayout.LayoutParams) lp).leftMargin = x2;
                    button.setLayoutParams(lp);
                }
            }

            // Sets the end to y and resizes the width; an end at or before the start is only
            // stored with setPendingX. Example: start 2, y 5 and scale 30 give a width of 90.
            void resizeClipEnd(EventButton button, double y) {
                if (y - button.xRange.beatTime <= 0.0) {
                    button.setPendingX(y);
                } else {
                    button.yRange.beatTime = y;

                    arrangerState.timeline.markDirty();

                    double scale = LinkedModeState.getScale();
                    int width2 = (int) (((button.yRange.beatTime - button.xRange.beatTime) * scale) + 0.5);
                    ViewGroup.LayoutParams lp = button.getLayoutParams();
                    ((FrameLayout.LayoutParams) lp).width = width2;
                    button.setLayoutParams(lp);
                }
            }
        });

        // The clip keeps the passed BeatEvent objects, so later edits change those objects' beat
        // times in place.
        button.xRange = x;
        button.yRange = y;

        Sequencer2 arrangerState1 = arrangerState;
        int type = arrangerState1.sequencerType;
        // Only sequencer types 0 and 1 look up the pattern; for any other type the cast is never
        // reached and the second color is used.
        boolean active = type == 0 ||
                type == 1;

        int normalColor = active &&
                ((SequencerTrack) arrangerState1.getPattern(x.ptrnIdx)).isActive() ?
                -1154259303 : -1152031113;

        button.normalDrawable = makeClipBackground(res, normalColor);
        button.selectedDrawable = makeClipBackground(res, ColorTheme.invertColor(-1154259303));
        button.errorDrawable = makeClipBackground(res, -1144578530);
        button.refreshBackground();
        button.refreshText();

        double scale = LinkedModeState.getScale();
        float textBoxFactor = LinkedModeState.getFaderValue();

        double x2 = x.beatTime;
        double y2 = y.beatTime;
        double len = y2 - x2;

        double width = len * scale;
        double margin = x2 * scale;

        // Example: start 2, end 6 and scale 25 give a width of 100 and a left margin of 50; the
        // height fills the layer.
        int width2 = (int) (width + 0.5);

        // layout params of the button are updated
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width2,
                FrameLayout.LayoutParams.MATCH_PARENT);

        int margin2 = (int) (margin + 0.5);
        lp.leftMargin = margin2;
        button.setLayoutParams(lp);
        button.setCustomTextBoxFactor(textBoxFactor);
        return button;
    }

    /**
     * resetHighlightRunnable also clears the highlighted flag, so a later setHighlighted(true)
     * posts again.
     */
    public void resetHighlightDelayed(long delayMs) {
        trackButton.postDelayed(resetHighlightRunnable, delayMs);
    }

    /**
     * Wires the row to its views and sequencer state. A tap on the track builds a one-grid-unit
     * clip at the tapped position rounded down to the grid and posts a create message; a long
     * press builds the same clip but posts an update message; neither adds it to the layer here.
     * Example: grid 0.25 and pressValue 1.6 give (int)6.4 = 6 units, so the clip spans 1.5 to
     * 1.75.
     */
    public void setup(CustomPaddingButton button, Drawable normalNrml, Drawable normalSelected, CustomToggleButton muteToggle, CustomToggleButton soloToggle, GprdArrangerTrack track, Sequencer2 arrangerState1) {
        arrangerState = arrangerState1;
        trackButton = button;
        normalBackground = normalNrml;
        selectedBackground = normalSelected;
        button.setBackground(normalNrml);
        this.muteToggle = muteToggle;
        this.soloToggle = soloToggle;

        track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double snapped = LinkedModeState.getGridUnit();
                double x = ((int) (track.pressValue / snapped)) * snapped;
                BeatEvent.BeatEventPair range = BeatEvent.createPair(0, x, x + snapped);
                final EventButton button = createClip(range.on, range.off);

                LinkedModeState.postCreateMessage(ArrangerTrackRow.this, button, arrangerState1);
            }
        });
        track.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                double snapped = LinkedModeState.getGridUnit();
                double x = ((int) (track.pressValue / snapped)) * snapped;
                BeatEvent.BeatEventPair range = BeatEvent.createPair(0, x, x + snapped);
                final EventButton button = createClip(range.on, range.off);

                LinkedModeState.postUpdateMessage(ArrangerTrackRow.this, button, arrangerState1);
                return true;
            }
        });

        // Assigned last, but the listeners above read it only when they fire, after setup has
        // returned.
        clipLayer = track;
    }

    /**
     * Each clip's selection is flipped on its own, so a mix of selected and unselected clips stays
     * mixed.
     */
    public void toggleAllClips() {
        ViewGroup clipLayer1 = clipLayer;
        int childCount = clipLayer1.getChildCount();

        for (int i = 0; i < childCount; i++) {
            EventButton button = (EventButton) clipLayer1.getChildAt(i);
            button.setEventSelectedExternal(!button.isEventSelected());
        }
    }

    /**
     * The length is kept while the start is clamped at 0. Example: a clip from 1 to 3 moved by −2
     * starts at 0 and ends at 2.
     */
    public void moveClip(EventButton clip, double delta) {
        double len = clip.yRange.beatTime - clip.xRange.beatTime;

        double newX = clip.xRange.beatTime + delta;
        if (newX < 0.0) newX = 0.0;
        clip.xRange.beatTime = newX;
        clip.yRange.beatTime = newX + len;

        arrangerState.timeline.markDirty();
        double scale = LinkedModeState.getScale();
        int x2 = (int) ((clip.xRange.beatTime * scale) + 0.5);
        ViewGroup.LayoutParams lp = clip.getLayoutParams();
        ((FrameLayout.LayoutParams) lp).leftMargin = x2;
        clip.setLayoutParams(lp);
    }

    public void setTextBoxFactor(float textBoxFactor) {
        ViewGroup clipLayer1 = clipLayer;
        int childCount = clipLayer1.getChildCount();
        for (int i = 0; i < childCount; i++) {
            EventButton button = (EventButton) clipLayer1.getChildAt(i);
            button.setCustomTextBoxFactor(textBoxFactor);
        }
    }

    /**
     * Recomputes every clip's width and margin from its beat times at the current scale, with the
     * same rounding as createClip.
     */
    public void updateClipLayouts() {
        ViewGroup clipLayer1 = clipLayer;
        int childCount = clipLayer1.getChildCount();
        double scale = LinkedModeState.getScale();
        for (int i = 0; i < childCount; i++) {
            EventButton button = (EventButton) clipLayer1.getChildAt(i);
            ViewGroup.LayoutParams lp = button.getLayoutParams();
            double x = button.xRange.beatTime;
            double y = button.yRange.beatTime;
            ((FrameLayout.LayoutParams) lp).width = (int) (((y - x) * scale) + 0.5);
            ((FrameLayout.LayoutParams) lp).leftMargin = (int) ((x * scale) + 0.5);
            button.setLayoutParams(lp);
        }
    }

    /**
     * Lengths below 1 are raised to 1, so the end always lies at least 1.0 after the start.
     */
    public void resizeClip(EventButton clip, double len) {
        if (len < 1.0) len = 1.0;
        clip.yRange.beatTime = clip.xRange.beatTime + len;

        arrangerState.timeline.markDirty();
        double scale = LinkedModeState.getScale();
        int width2 = (int) (((clip.yRange.beatTime - clip.xRange.beatTime) * scale) + 0.5);

        ViewGroup.LayoutParams lp = clip.getLayoutParams();
        ((FrameLayout.LayoutParams) lp).width = width2;
        clip.setLayoutParams(lp);
    }

    /**
     * Selects every clip overlapping the open range x to y and never deselects; clips that only
     * touch the range are left alone. Example: for x 2 and y 4 a clip from 3 to 5 is selected, one
     * from 4 to 6 is not.
     */
    public void selectClipsInRange(double x, double y) {
        ViewGroup clipLayer1 = clipLayer;
        int childCount = clipLayer1.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            EventButton button = (EventButton) clipLayer1.getChildAt(i);
            boolean select = false;
            double x1 = button.xRange.beatTime;
            double x2 = button.yRange.beatTime;
            if (x1 < y && x2 > x) {
                select = true;
            } else if (x < x2 && y > x1) {
                select = true;
            }
            if (select) {
                button.setEventSelectedExternal(true);
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        muteToggle.post(refreshMuteRunnable);
    }

    public void setSoloed(boolean soloed) {
        this.soloed = soloed;
        soloToggle.post(refreshSoloRunnable);
    }

    /**
     * Only a change of state posts; the runnable reads currentBackground when it runs, so the
     * latest choice is shown.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted != this.highlighted) {
            if (highlighted) {
                this.highlighted = true;
                this.currentBackground = selectedBackground;
            } else {
                this.highlighted = false;
                this.currentBackground = normalBackground;
            }
            trackButton.post(highlightRunnable);
        }
    }

    /**
     * Compares every pair of clips in the layer, flagging each clip that strictly overlaps any
     * other and clearing the flag on the rest. Example: clips 0–3 and 2–4 are both flagged; 0–2
     * and 2–4 are not, as touching ends do not count.
     */
    public void markOverlappingClips() {
        ViewGroup clipLayer1 = clipLayer;
        int clipCount = clipLayer1.getChildCount();

        for (int i = 0; i < clipCount; i++) {
            EventButton eb1 = (EventButton) clipLayer1.getChildAt(i);
            boolean overlaps = false;
            for (int j = 0; j < clipCount; j++) {
                EventButton eb2 = (EventButton) clipLayer1.getChildAt(j);
                if (eb2 == eb1) continue;

                double x1 = eb1.xRange.beatTime;
                double y1 = eb1.yRange.beatTime;
                double x2 = eb2.xRange.beatTime;
                double y2 = eb2.yRange.beatTime;

                if ((x1 < y2 && y1 > x2) || (x2 < y1 && y2 > x1)) {
                    overlaps = true;
                }
            }
            eb1.setEventError(overlaps);
        }
    }
}
