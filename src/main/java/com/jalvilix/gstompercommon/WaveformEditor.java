/*
 * Edits the marked region of a loaded sample. It holds start, end and middle frame markers, plus
 * an edit mode that chooses which marker the detail views center on and which marker input sets.
 * loadSample installs the sample and its annotation, sets the markers from pending or default
 * values, and posts view updates; the set* methods store positions, and the update* methods push
 * them to the markers view and seek bars. Markers persist as "|"-separated text in a .mrk file in
 * the editor folder. Playback goes through the channel controller, and a PlaybackThread with a 25
 * ms period drives playbackListener and loopListener. UI work is posted as Runnables, so fields
 * are read when those Runnables run.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;

import plugin.Annotation;
import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import audio.meter.AudioFormat2;
import audio.meter.TextFormatter;
import sampler.AudioChannelController;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SampleView;
import app.tasks.PlaybackThread;
import timer.TimerCallback;
import app.ui2.FaderControl;
import app.util.DurationFormat;
import app.util.DialogController;
import app.util.TextSpacing;

import java.io.File;
import java.util.StringTokenizer;

public class WaveformEditor {
    static boolean autoUpdateEnabled = true;
    /**
     * Used both to write and to split the .mrk text, so both sides agree on the format.
     */
    private static String fieldSeparator = "|";
    /**
     * Largest number of frames the snapped start and end may search away from the marker.
     */
    static int snapRange = 200;
    static int scrollStep = 15;
    static int minSpacing = 50;
    static int minLevelDb = -15;
    static int levelFloorDb = -25;
    /**
     * Null when no sample is loaded; hasSource tests this field.
     */
    Sample sampleSource;
    Annotation currentSample;
    /**
     * Annotation of the original file; it changes only when the loaded annotation is null or not
     * an editor file, so opening an editor file keeps it pointing at the source.
     */
    Annotation previousSample;
    AudioChannelController playbackEngine;
    /**
     * Frame count, rate and channel count are read from this view of sampleSource; it is null with
     * no sample.
     */
    SampleView sampleCursor;
    String samplePath;
    /**
     * Supplies the format shown for an empty editor, the channel fallback in getPlaybackRate, and
     * the details prefix that marks recordings.
     */
    AudioWriter.ExportSettings defaultSampleInfo;
    WaveformVisualizer primaryWaveform;
    WaveformVisualizer secondaryWaveform;
    WaveformDetailVisualizer primaryDetail;
    WaveformDetailVisualizer secondaryDetail;
    DynamicSolidTextView nameView;
    DynamicSolidTextView startView;
    DynamicSolidTextView lengthView;
    DynamicSolidTextView endView;
    HorizontalSeekBar startSeekBar;
    HorizontalSeekBar endSeekBar;
    HorizontalSeekBar middleSeekBar;
    WaveformMarkers markers;
    FaderControl sampleListener;
    /**
     * Values in thousandths: 1000 gives a scale of 1.0 and 500 gives 0.5.
     */
    static int zoomNumerator = 1000;
    static int zoomDenominator = 1000;
    int viewIndex = 0;
    int lastViewIndex = -1;
    private boolean updatePending = false;
    /**
     * Frame indexes of the region; viewMode is 0 for start, 1 for end and 2 for middle, and its -1
     * start ensures the first setViewMode posts a color update.
     */
    int startPos = 0;
    int endPos = 0;
    int middlePos = 0;
    int viewMode = -1;
    private boolean firstRun = true;
    /**
     * Playback position kept while playing; startPlaybackThread seeds it from middlePos and
     * restoreMiddle reads it back.
     */
    int scrollPos = 0;

    boolean cursorFollow;
    /**
     * On each tick, a stopped engine cancels polling and resets the fader. When following, the
     * engine position is clamped to endPos and truncated: for example, 5000.7 with end 4800 gives
     * 4800, and 1200.9 gives 1200.
     */
    TimerCallback playbackListener = new TimerCallback() {
        public void onTimer() {
            if (!playbackEngine.isActive()) {
                stopPlaybackThread();
                if (sampleListener != null) {
                    sampleListener.resetState();
                }
            }
            if (followPlayback) {
                float pos = playbackEngine.getCurrentVolume();
                setMiddlePos((int) (pos > endPos ? endPos : pos));
                markers.post(updateDetailRunnable);
            }
        }
    };

    /**
     * Rewinds the middle marker once it has reached or passed the end, then restores the mode that
     * was active before playback.
     */
    TimerCallback loopListener = new TimerCallback() {
        public void onTimer() {
            if (middlePos >= endPos) {
                restoreMiddle();
            }
            setViewMode(savedViewMode);
            markers.post(updateDetailRunnable);
        }
    };
    /**
     * Non-null while polling runs; the synchronized start and stop methods guard it.
     */
    PlaybackThread playbackThread = null;

    /**
     * Reads the label fields when it runs, so updateLabels sets them before posting this.
     */
    Runnable updateLabelsRunnable = new Runnable() {
        public void run() {
            startView.setText(startLabel);
            endView.setText(endLabel);
            lengthView.setText(lengthLabel);
        }
    };
    String startLabel;
    String endLabel;
    String lengthLabel;
    /**
     * Start at -1 so the first updateLabels call builds both labels.
     */
    int cachedStartPos = -1;
    int cachedEndPos = -1;
    Runnable updateNameRunnable = new Runnable() {
        public void run() {
            nameView.setText(nameLabel);
        }
    };
    String nameLabel;

    /**
     * Seek bar maxima become the last frame index, and the second pair of views appears only for a
     * two-channel sample. rangeButtonB is enabled when a sample or clipboard file exists.
     */
    Runnable updateViewsRunnable = new Runnable() {
        public void run() {
            setMaxValues(getLastSamplePos());
            nameView.setText(nameLabel);
            primaryWaveform.setFloatBufferCursor(sampleCursor);
            primaryDetail.setFloatBufferCursor(sampleCursor);
            if (getPlaybackRate() == 2) {
                secondaryWaveform.setFloatBufferCursor(sampleCursor);
                secondaryDetail.setFloatBufferCursor(sampleCursor);
                secondaryWaveform.setVisibility(View.VISIBLE);
                secondaryDetail.setVisibility(View.VISIBLE);
            } else {
                secondaryWaveform.setFloatBufferCursor(null);
                secondaryDetail.setFloatBufferCursor(null);
                secondaryWaveform.setVisibility(View.GONE);
                secondaryDetail.setVisibility(View.GONE);
            }
            markers.setFloatBufferCursor(sampleCursor);
            if (sampleListener != null) {
                sampleListener.rangeButtonB.setEnabled((hasSource() || hasClipboard()));
            }
            refreshAll();
        }
    };

    Runnable updateColorsRunnable = new Runnable() {
        public void run() {
            applyColorScheme(viewMode, primaryDetail);
            applyColorScheme(viewMode, secondaryDetail);
        }
    };
    /**
     * -1 means unset; applyPendingState substitutes a default for each unset field.
     */
    private int pendingEndPos = -1;
    private int pendingMiddlePos = -1;
    private int pendingStartPos = -1;
    private int pendingViewMode = -1;

    boolean hasPendingState = false;
    /**
     * Edit mode saved when playback starts, since playback forces mode 2.
     */
    int savedViewMode = 2;
    boolean followPlayback = true;
    Runnable refreshRunnable = new Runnable() {
        public void run() {
            refreshAll();
        }
    };
    Runnable updateDetailRunnable = new Runnable() {
        public void run() {
            updateMiddlePos();
            applyCenterPositions();
        }
    };

    static float getTimeScale() {
        return (float)zoomNumerator / 1000.0F;
    }

    /**
     * For example, 2000 gives 0.5; a denominator of 0 gives float Infinity rather than an
     * exception.
     */
    static float getInverseTimeScale() {
        return 1.0F / ((float)zoomDenominator / 1000.0F);
    }


    /**
     * currentSample must be set, because isProjectFile reads its path. An editor file keeps
     * markers under its own name and any other file uses "orig.mrk". A missing file or a read
     * error leaves the markers unchanged.
     */
    void loadMarkers() {
        String dirName = AppDirs.getAudioEditorDir(samplePath).getAbsolutePath();
        String fileName;
        if (isProjectFile(currentSample)) {
            fileName = SampleFileHelper.joinPath(dirName, currentSample.name) + ".mrk";
        } else {
            fileName = SampleFileHelper.joinPath(dirName, "orig") + ".mrk";
        }
        File file = new File(fileName);
        if (!file.exists())
            return;
        try {
            byte[] bytes = AppSettings.userProfile.readBytes(fileName);
            String value = new String(bytes);
            restoreState(value);
        } catch (RuntimeException runtimeException) {
            // empty catch block
        }
    }

    /**
     * Tokens apply in the order start, end, middle, mode. A missing or non-numeric token throws a
     * RuntimeException that is caught, so earlier fields stay applied; "0|4799|1200|2" sets all
     * four.
     */
    private void restoreState(String value) {
        try {
            StringTokenizer st = new StringTokenizer(value, fieldSeparator);
            setStartPos(Integer.parseInt(st.nextToken()));
            setEndPos(Integer.parseInt(st.nextToken()));
            setMiddlePos(Integer.parseInt(st.nextToken()));
            setViewMode(Integer.parseInt(st.nextToken()));
        } catch (RuntimeException runtimeException) {
            // empty catch block
        }
    }

    /**
     * For example, start 0, end 4799, middle 1200 and mode 2 give "0|4799|1200|2".
     */
    private String serializeState() {
        StringBuffer tokenBuilder = new StringBuffer();
        tokenBuilder.append(startPos);
        tokenBuilder.append(fieldSeparator);
        tokenBuilder.append(endPos);
        tokenBuilder.append(fieldSeparator);
        tokenBuilder.append(middlePos);
        tokenBuilder.append(fieldSeparator);
        tokenBuilder.append(viewMode);
        return tokenBuilder.toString();
    }
    String getClipboardPath() {
        String dirPath = AppDirs.getAudioEditorDir(samplePath).getAbsolutePath();
        String filePath = SampleFileHelper.joinPath(dirPath, "clipboard");
        return filePath + SampleFileHelper.getFolderExtension(16);
    }

    String getNewSamplePath() {
        String dirPath = AppDirs.getAudioEditorDir(samplePath).getAbsolutePath();
        String filePath = SampleFileHelper.joinPath(dirPath, "newsample");
        return filePath + SampleFileHelper.getFolderExtension(16);
    }

    /**
     * Null unless both annotations are set; loadSample enables the upper control only when this
     * returns a path.
     */
    String getCombinedPath() {
        if (currentSample == null)
            return null;
        if (previousSample == null)
            return null;
        String dirPath = currentSample.path;
        String suffix = previousSample.path;
        return AppDirs.findFreeName(samplePath, dirPath, suffix);
    }

    String getTempRecordingPath() {
        String dirPath = AppDirs.getAudioEditorDir(samplePath).getAbsolutePath();
        String filePath = SampleFileHelper.joinPath(dirPath, "tmp.rec");
        return filePath;
    }

    /**
     * Same preconditions as getCombinedPath; a non-null result enables the lower control.
     */
    String getOutputPath() {
        if (currentSample == null)
            return null;
        if (previousSample == null)
            return null;
        String dirPath = currentSample.path;
        String suffix = previousSample.path;
        return AppDirs.findPreviousFile(samplePath, dirPath, suffix);
    }

    /**
     * Resumes from scrollPos if already playing, otherwise starts at the middle marker, with
     * endPos and startPos passed as the loop bounds. startPlaybackThread does nothing if polling
     * already runs.
     */
    public boolean startPlayback() {
        if (sampleSource == null)
            return false;
        float position = isPlaying() ? scrollPos : middlePos;
        playbackEngine.playLooped(sampleSource, position, endPos, cursorFollow, startPos);
        startPlaybackThread();
        return true;
    }

    /**
     * Modes other than 0 to 2 leave the view's center unchanged.
     */
    private void applyCenterPos(WaveformDetailVisualizer view) {
        switch (viewMode) {
            case 0:
                view.setCenterPos(startPos);
                break;
            case 1:
                view.setCenterPos(endPos);
                break;
            case 2:
                view.setCenterPos(middlePos);
                break;
        }
    }
    /**
     * Only end mode uses the divider color for scale and second color and priority 2; unknown
     * modes change nothing.
     */
    private void applyColorScheme(int mode, WaveformDetailVisualizer view) {
        switch (mode) {
            case 0:
                view.setWaveformColor1(ColorTheme.getBorderColor());
                view.setCenterScaleColor(ColorTheme.getBorderColor());
                view.setWaveformColor2(ColorTheme.getPanelColor());
                view.setCenterPriority(1);
                break;
            case 1:
                view.setWaveformColor1(ColorTheme.getPanelColor());
                view.setCenterScaleColor(ColorTheme.getDividerColor());
                view.setWaveformColor2(ColorTheme.getDividerColor());
                view.setCenterPriority(2);
                break;
            case 2:
                view.setWaveformColor1(ColorTheme.getPanelColor());
                view.setCenterScaleColor(ColorTheme.getHintColor());
                view.setWaveformColor2(ColorTheme.getPanelColor());
                view.setCenterPriority(1);
                break;
        }
    }

    /**
     * Unlike setStartPos and setEndPos, this rebuilds no labels; callers push the value with
     * updateMiddlePos.
     */
    void setMiddlePos(int value) {
        middlePos = value;
    }

    /**
     * Takes effect at the next applyPendingState; pass -1 for any field that should fall back to
     * its default.
     */
    void setPendingState(int startPos, int endPos, int middlePos, int viewMode) {
        pendingStartPos = startPos;
        pendingEndPos = endPos;
        pendingMiddlePos = middlePos;
        pendingViewMode = viewMode;
        hasPendingState = true;
    }

    boolean hasClipboard() {
        File file = new File(getClipboardPath());
        return file.exists();
    }

    void updateAllPositions() {
        updateStartPos();
        updateEndPos();
        updateMiddlePos();
    }

    /**
     * Centers the detail views first, then pushes all three markers.
     */
    void refreshAll() {
        applyCenterPositions();
        updateAllPositions();
    }

    int getMiddlePos() {
        return middlePos;
    }

    void updateEndPos() {
        markers.setEndPos(endPos);
        endSeekBar.setProgress(endPos);
    }

    public boolean isUpdatePending() {
        return updatePending;
    }

    /**
     * Rebuilds labels only when start or end changed since the last call. Duration in ms is frames
     * × 1000 / rate: start 0, end 44100 at rate 44100 gives "44100 / " plus 1000 ms formatted, and
     * 0 ms with no sample.
     */
    void updateLabels() {
        Resources resources = startView.getContext().getResources();
        boolean changed = false;
        if (startPos != cachedStartPos) {
            cachedStartPos = startPos;
            startLabel = resources.getString(StringIds.startLabelRes, String.valueOf(cachedStartPos));
            changed = true;
        }
        if (endPos != cachedEndPos) {
            cachedEndPos = endPos;
            endLabel = resources.getString(StringIds.endLabelRes, String.valueOf(cachedEndPos));
            changed = true;
        }
        if (!changed)
            return;
        int frameCount = endPos - startPos;
        // The long cast avoids int overflow: 3,000,000 frames × 1000 is above Integer.MAX_VALUE.
        long durationMs = (sampleCursor == null) ? 0L : ((long)frameCount * 1000L / sampleCursor.getRate());
        StringBuffer builder = new StringBuffer();
        builder.append(frameCount);
        builder.append(" / ");
        builder.append(DurationFormat.formatDurationWithMs(durationMs));
        lengthLabel = resources.getString(StringIds.lengthLabelRes, builder.toString());
        startView.post(updateLabelsRunnable);
    }

    void updateMiddlePos() {
        markers.setMiddlePos(middlePos);
        middleSeekBar.setProgress(middlePos);
    }

    /**
     * Only the empty-editor text is rebuilt here; a loaded sample gets its name from loadSample.
     */
    void updateNameText() {
        if (sampleSource == null) {
            nameLabel = buildNameText();
            nameView.post(updateNameRunnable);
        }
    }

    /**
     * Joins name, duration and format with ", ". With a sample, the name reads "<new recording>"
     * for a recording, "<new sample>" for the new-sample path, "<unknown>" when the annotation,
     * path or name is null, and otherwise the name cut to 22 characters.
     */
    String buildNameText() {
        StringBuffer tokenBuilder = new StringBuffer();
        Sample source = sampleSource;
        if (source == null) {
            AudioWriter.ExportSettings info = defaultSampleInfo;
            tokenBuilder.append("<new>");
            tokenBuilder.append(", ");
            tokenBuilder.append(TextFormatter.formatDuration(0L, 0));
            tokenBuilder.append(", ");
            tokenBuilder.append(TextFormatter.formatFormat(info.bitDepth, info.sampleRate, info.channels));
        } else {
            AudioFormat2 format = source.getFormat();
            if (previousSample == null) {
                tokenBuilder.append("<unknown>");
            } else if (previousSample.path != null && previousSample.name != null) {
                if (previousSample.path.startsWith(defaultSampleInfo.details) && previousSample.name.equals("recording")) {
                    tokenBuilder.append("<new recording>");
                } else if (previousSample.path.equals(getNewSamplePath())) {
                    tokenBuilder.append("<new sample>");
                } else {
                    tokenBuilder.append(TextSpacing.abbreviate(previousSample.name, 22, ".."));
                }
            } else {
                tokenBuilder.append("<unknown>");
            }
            tokenBuilder.append(", ");
            tokenBuilder.append(TextFormatter.formatDuration(format.getFrameCount(), format.sampleRate));
            tokenBuilder.append(", ");
            tokenBuilder.append(TextFormatter.formatFormat(format.bitDepth, format.sampleRate, format.channels));
        }
        return tokenBuilder.toString();
    }

    // Steps the edit mode: start -> middle -> end -> start
    void cycleViewMode() {
        // Any other value, such as -1, leaves the mode unchanged.
        switch (viewMode) {
            case 0:
                setViewMode(2);
                break;
            case 1:
                setViewMode(0);
                break;
            case 2:
                setViewMode(1);
                break;
        }
    }

    /**
     * Stores the position without clamping; clampByMode gives the matching limit first.
     */
    void setPosByMode(int pos) {
        switch (viewMode) {
            case 0:
                setStartPos(pos);
                break;
            case 1:
                setEndPos(pos);
                break;
            case 2:
                setMiddlePos(pos);
                break;
        }
    }

    int getEndPos() {
        return endPos;
    }

    void updateByMode() {
        switch (viewMode) {
            case 0:
                updateStartPos();
                break;
            case 1:
                updateEndPos();
                break;
            case 2:
                updateMiddlePos();
                break;
        }
    }

    /**
     * Forwarded at once, so the change also affects playback already running.
     */
    public void setCursorFollow(boolean value) {
        cursorFollow = value;
        playbackEngine.setLoop(cursorFollow);
    }

    void updateStartPos() {
        markers.setStartPos(startPos);
        startSeekBar.setProgress(startPos);
    }


    int getStartPos() {
        return startPos;
    }

    /**
     * Start is capped at end minus 10, end is raised to start plus 10, and middle is held inside
     * the region. With start 100 and end 4800, an end of 105 becomes 110 and a start of 4795
     * becomes 4790.
     */
    int clampByMode(int pos) {
        switch (viewMode) {
            case 0:
                return maxStartPos(pos);

            case 1:
                return minEndPos(pos);

            case 2:
                return clampMiddle(pos);
        }
        return pos;
    }

    /**
     * The lower bound is tested first; for example, 50 with start 100 gives 100.
     */
    int clampMiddle(int pos) {
        int min = startPos;
        int max = endPos;
        if (pos < min)
            return min;
        if (pos > max)
            return max;
        return pos;
    }

    /**
     * Skipped in middle mode, where the middle is edited directly; otherwise it pulls the middle
     * back into the region after start or end moved, so a middle of 200 with start 300 becomes
     * 300.
     */
    void clampMiddlePos() {
        if (viewMode == 2)
            return;
        int clamped = clampMiddle(middlePos);
        if (clamped != middlePos) {
            middlePos = clamped;
            updateMiddlePos();
        }
    }

    /**
     * Searches back from the start, at most snapRange frames; with no sample it returns the start
     * unchanged.
     */
    float getSnappedStart() {
        if (sampleCursor == null)
            return startPos;
        return sampleCursor.seekBackward(startPos, snapRange, true);
    }


    /**
     * The second detail view is centered only for two-channel samples, matching when it is
     * visible.
     */
    void applyCenterPositions() {
        applyCenterPos(primaryDetail);
        if (getPlaybackRate() == 2.0F)
            applyCenterPos(secondaryDetail);
    }

    /**
     * loadSample still calls the listener, so the listener is cleared only afterwards; passing
     * false keeps the original marker file.
     */
    void close() {
        stopPlayback();
        loadSample(null, null, false);
        sampleListener = null;
    }

    public void clearUpdatePending() {
        updatePending = false;
    }

    /**
     * The middle returns to scrollPos unless that reached the end or fell below the start; then
     * scrollPos is reset to start. With start 100 and end 4800, scroll 5000 gives 100, 50 gives
     * 100, and 2000 gives 2000.
     */
    void restoreMiddle() {
        int pos = (scrollPos >= endPos) ? startPos : scrollPos;
        if (pos < startPos)
            pos = startPos;
        setMiddlePos(pos);
        scrollPos = startPos;
    }

    /**
     * Returns without writing when no annotation is set; write errors are ignored.
     */
    void saveMarkers() {
        String state = serializeState();
        String dirName = AppDirs.getAudioEditorDir(samplePath).getAbsolutePath();
        if (currentSample == null)
            return;
        String fileName = isProjectFile(currentSample) ? (SampleFileHelper.joinPath(dirName, currentSample.name) + ".mrk") : (SampleFileHelper.joinPath(dirName, "orig") + ".mrk");
        try {
            DialogController.writeBytes(state.getBytes(), fileName);
        } catch (RuntimeException runtimeException) {
            // empty catch block
        }
    }


    /**
     * Posts a recolor only on a real change; centering is not redone here.
     */
    void setViewMode(int mode) {
        if (mode != viewMode) {
            viewMode = mode;
            primaryDetail.post(updateColorsRunnable);
        }
    }

    void setEndPos(int value) {
        endPos = value;
        updateLabels();
    }

    public void setUpdatePending() {
        updatePending = true;
    }

    /**
     * Zero with no sample; a sample with no frames gives -1.
     */
    int getLastSamplePos() {
        return (sampleCursor == null) ? 0 : (sampleCursor.getFrameCount() - 1);
    }

    /**
     * With no sample this is true whenever both markers are 0.
     */
    boolean isFullRange() {
        return (endPos == getLastSamplePos() && startPos == 0);
    }


    /**
     * sampleListener must be set. The cursor is built before applyPendingState because
     * getLastSamplePos reads it. With replace, the original marker file is deleted only when the
     * annotation is null or not an editor file.
     */
    void loadSample(Sample sample, Annotation sourceInfo, boolean replace) {
        sampleSource = sample;
        currentSample = sourceInfo;
        if (sourceInfo == null || !isProjectFile(sourceInfo)) {
            previousSample = sourceInfo;
            if (replace)
                AppDirs.deleteOriginalMarker(samplePath);
        }
        sampleCursor = (sample == null) ? null : new SampleView(sample);
        sampleListener.setRangeEnabled(hasSource());
        sampleListener.resetState();
        sampleListener.setLowerEnabled((getOutputPath() != null));
        sampleListener.setUpperEnabled((getCombinedPath() != null));
        applyPendingState();
        nameLabel = buildNameText();
        primaryWaveform.post(updateViewsRunnable);
        setUpdatePending();
    }

    /**
     * Pending fields fall back one by one and the result is written to the .mrk file; without
     * pending state the defaults apply and nothing is written. For example, only a pending middle
     * of 1200 on a 48000-frame sample gives 0, 47999, 1200, mode 2.
     */
    void applyPendingState() {
        if (hasPendingState) {
            if (pendingStartPos != -1) {
                setStartPos(pendingStartPos);
                pendingStartPos = -1;
            } else {
                setStartPos(0);
            }
            if (pendingEndPos != -1) {
                setEndPos(pendingEndPos);
                pendingEndPos = -1;
            } else {
                setEndPos(getLastSamplePos());
            }
            if (pendingMiddlePos != -1) {
                setMiddlePos(pendingMiddlePos);
                pendingMiddlePos = -1;
            } else {
                setMiddlePos(0);
            }
            if (pendingViewMode != -1) {
                setViewMode(pendingViewMode);
                pendingViewMode = -1;
            } else {
                setViewMode(2);
            }
            hasPendingState = false;
            saveMarkers();
        } else {
            setStartPos(0);
            setEndPos(getLastSamplePos());
            setMiddlePos(0);
            setViewMode(2);
        }
    }

    void savePendingState() {
        pendingStartPos = startPos;
        pendingEndPos = endPos;
        pendingMiddlePos = middlePos;
        pendingViewMode = viewMode;
        hasPendingState = true;
    }

    /**
     * Marks state pending with only the middle set; the other pending fields keep any values they
     * still hold.
     */
    void savePendingMiddle() {
        pendingMiddlePos = middlePos;
        hasPendingState = true;
    }

    /**
     * Always moves the engine, but remembers the position only while playing.
     */
    public void setScrollPos(int value) {
        playbackEngine.setPosition(value);
        if (isPlaying())
            scrollPos = value;
    }

    /**
     * Maxima are truncated to int.
     */
    void setMaxValues(float maxValue) {
        startSeekBar.setMax((int)maxValue);
        endSeekBar.setMax((int)maxValue);
        middleSeekBar.setMax((int)maxValue);
    }

    void setStartPos(int value) {
        startPos = value;
        updateLabels();
    }

    /** The file the editor shows; the control dialog keeps it when it cleans the editor folder. */
    String getRecordedFilePath() {
        return (currentSample == null) ? null : currentSample.path;
    }

    /** The recording in progress, kept while the core records. */
    String getSharedFilePath() {
        return getTempRecordingPath();
    }

    /** Moves the middle marker and the detail views to the current positions. */
    void redraw() {
        markers.post(updateDetailRunnable);
    }

    /** Stores a start set by snapping, together with the other markers. */
    void commitStart(int pos) {
        setStartPos(pos);
        saveMarkers();
    }

    /**
     * Writes all four marker values along with the new end.
     */
    void commitEnd(int pos) {
        setEndPos(pos);
        saveMarkers();
    }

    void refresh() {
        primaryWaveform.post(refreshRunnable);
    }

    /** Drops any pending markers: start 0, end at the last frame, middle 0, mode 2. */
    void applyDefaults() {
        hasPendingState = false;
        applyPendingState();
        primaryWaveform.post(refreshRunnable);
    }

    /** A range shorter than the whole sample is marked, so the beat edits have a region. */
    boolean hasBeats() {
        return hasSource() && !isFullRange();
    }

    /** The sample is one of the editor's own files. */
    boolean hasPreset() {
        return currentSample != null && isProjectFile(currentSample);
    }

    /**
     * True only when a sample is loaded and the end lies strictly after the start.
     */
    boolean hasTempo() {
        return hasSource() && endPos > startPos;
    }

    /** The sample is edited from its original file rather than from an editor file. */
    boolean isBasicMode() {
        return currentSample != null && !isProjectFile(currentSample);
    }

    /**
     * A null annotation with replace set also deletes the original marker file.
     */
    void unloadSample() {
        loadSample(null, null, true);
    }

    boolean isSampleInFolder() {
        return (currentSample != null && currentSample.path.startsWith(AppDirs.getAudioEditorDir(samplePath).getAbsolutePath()));
    }

    /**
     * Returns a channel count; callers compare it to 2 to decide on the second pair of views.
     */
    float getPlaybackRate() {
        return (sampleCursor == null) ? defaultSampleInfo.channels : sampleCursor.getChannelCount();
    }

    public boolean isCursorFollow() {
        return cursorFollow;
    }

    public boolean isPlaying() {
        return playbackEngine.isActive();
    }

    boolean isLooping() {
        // True only for a loaded two-channel sample.
        return (hasSource() && sampleCursor.getChannelCount() == 2);
    }

    boolean hasSource() {
        return (sampleSource != null);
    }

    public void setPlaybackRate(float value) {
        playbackEngine.setEndPosition(value);
    }

    public void setPitch(float value) {
        playbackEngine.setStartOffset(value);
    }

    /**
     * For example, start 100 gives a minimum end of 110.
     */
    int minEndPos(int pos) {
        int min = startPos + 10;
        if (pos < min)
            return min;
        return pos;
    }

    /**
     * For example, end 4800 gives a maximum start of 4790.
     */
    int maxStartPos(int pos) {
        int max = endPos - 10;
        if (pos > max)
            return max;
        return pos;
    }

    /**
     * Searches forward from the end, at most snapRange frames.
     */
    float getSnappedEnd() {
        if (sampleCursor == null)
            return endPos;
        return sampleCursor.seekForward(endPos, snapRange, true);
    }

    boolean isProjectFile(Annotation info) {
        // A recording under the details prefix named "recording" and the new-sample path count as
        // not editor files; any other path under the editor folder does. The annotation and its
        // path must be non-null.
        return ((info.path.startsWith(defaultSampleInfo.details) && info.name.equals("recording")) || info.path.equals(getNewSamplePath())) ? false : (!!info.path.startsWith(AppDirs.getAudioEditorDir(samplePath).getAbsolutePath()));
    }

    /**
     * Returns true on the first call only.
     */
    boolean consumeFirstRun() {
        if (!firstRun)
            return false;
        firstRun = false;
        return true;
    }

    /**
     * Saves the mode, seeds scrollPos from the middle and forces mode 2 so the detail views follow
     * playback; priority 5 equals Thread.NORM_PRIORITY. It is synchronized with
     * stopPlaybackThread, which the polling thread itself calls.
     */
    synchronized void startPlaybackThread() {
        if (playbackThread == null) {
            PlaybackThread thread = new PlaybackThread(playbackListener, loopListener, 25L);
            thread.setPriority(5);
            playbackThread = thread;
            savedViewMode = viewMode;
            scrollPos = middlePos;
            setViewMode(2);
            thread.start();
        }
    }

    /**
     * When the engine has already stopped, the middle is restored and redrawn; during playback it
     * stays where playback left it.
     */
    public void stopPlayback() {
        if (!isPlaying()) {
            restoreMiddle();
            updateMiddlePos();
            applyCenterPositions();
        }
        stopPlaybackThread();
        playbackEngine.pauseFader();
    }

    /**
     * Clearing the field lets the next startPlaybackThread create a new thread.
     */
    synchronized void stopPlaybackThread() {
        if (playbackThread != null) {
            playbackThread.cancel();
            playbackThread = null;
        }
    }
}
