/*
 * Copies pattern and song data from one sequencer object into another, either into a freshly
 * created target or into an existing one. The public entry points read a FlagSet and, for each
 * kind of data, turn a pair of flags into a copy mode through mergeFlags (0 both, 1 first only, 2
 * second only, -1 neither). That mode and a "copy rows" flag flow down to copyTrackData, which
 * copies the baseline and extra byte arrays and then, unless the mode is -1, every cell through
 * copyFromMasked. An optional trackMap makes destination track t read from source track
 * trackMap[t]. When the source is shorter than the destination, each copied block then calls a
 * range or seek method on the destination.
 */
package app.sequencer;

import app.audio.SynthAudioSource;
import app.collections.IntIntMap;
import app.collections.ObjectList;
import app.core.SecondaryPlaybackSession;
import app.fileio.FlagSet;
import plugin.Annotation;

/**
 * Helpers to copy pattern data between patterns and tracks.
 */
public final class PopupController
{
    /**
     * Copy patch fields if requested by mode and perform a raw copy of track data.
     */
    private static void copyTrackState(PatternGrid src, PatternGrid dst, int mode, boolean copyActive, boolean copyValue, boolean copyExtraA, boolean copyExtraB, int[] trackMap)
    {
        // Modes 0 and 1 are the modes in which the first flag given to mergeFlags was set. Only
        // then are the running, swing, enabled and cursor fields copied.
        if (mode == 0 || mode == 1)
        {
            dst.running = src.running;
            dst.swingLevel = src.swingLevel;
            dst.enabled = src.enabled;
            dst.cursor = src.cursor;
        }

        // The same copyValue flag also decides, further down in copyTrackData and copyChannel,
        // whether the baseline and extra arrays and each step's programIndex are copied.
        if (copyValue)
        {
            dst.savedParam = src.savedParam;
        }
        if (copyActive)
        {
            // A new Annotation is filled from the source and given to both dst.track and
            // setTrackSimple, so the destination never holds the source's own Annotation
            // reference.
            Annotation track = new Annotation();
            track.copyFrom(src.track);
            dst.track = track;
            dst.setTrackSimple(track);
        }

        if (copyExtraA)
        {
            dst.volume = src.volume;
        }
        if (copyExtraB)
        {
            dst.pan = src.pan;
        }

        // keepRow is -1, so no destination row value is preserved; when mode is -1 only the byte
        // arrays are copied and the cells are left untouched.
        copyTrackData(src, dst, mode, copyValue, -1, trackMap);

        // The loop is bounded by the source step count, so dst.steps must be at least as long or
        // an ArrayIndexOutOfBoundsException is thrown.
        int count = src.steps.length;
        for (int i = 0; i < count; i++)
        {
            copyChannel(src.steps[i], dst.steps[i], mode, copyValue, trackMap);
        }
    }

    //##############################################################
    //  COPY DATA WITH FILL
    //##############################################################

    /**
     * Copy cells from a pattern grid into a track editor, using the given key
     * where no earlier value is found in slot 14.
     */
    public static void copyWithFill(PatternGrid src, TrackEditor dst,
            int scale, int numerator, byte keyMode, short volume)
    {
        // A null trackMap copies track t to track t.
        copyWithFillSelected(src, dst, scale, numerator, keyMode, volume, null);
    }

    /**
     * Always copies running and swingLevel, then visits each cell in the first scale tracks and
     * first numerator steps, for example 4 x 16 = 64 cells. For every cell it asks the source for
     * the previous byte in slot 14. If that lookup returns 0x80, the caller's keyMode is used and
     * the last replaceWith argument is false. Otherwise the found byte is used, and the last
     * argument is true only when the cell's own slot 14 is not 0x80. Rows that are null on either
     * side are skipped.
     */
    private static void copyWithFillSelected(PatternGrid src, TrackEditor dst,
            int scale, int numerator, byte keyMode, short volume, int[] trackMap)
    {
        dst.running = src.running;
        dst.swingLevel = src.swingLevel;

        // Without a map, the tracks are paired by index, so both grids need at least scale rows in
        // cells.
        if (trackMap == null)
        {
            for (int t = 0; t < scale; t++)
            {
                RecentBuffer[] lineSrc = src.cells[t];
                RecentBuffer[] lineDst = dst.cells[t];
                if (lineSrc == null || lineDst == null)
                {
                    continue;
                }
                for (int n = 0; n < numerator; n++)
                {
                    // The lookup takes the slot, the track and step, and both grid dimensions.
                    byte key = src.findPreviousByte(14, t, n, scale, numerator);
                    if (key == (byte) 0x80)
                    {
                        lineDst[n].replaceWith(lineSrc[n], keyMode, volume, false);
                    }
                    else
                    {
                        lineDst[n].replaceWith(lineSrc[n], key, volume, lineSrc[n].slots[14] != (byte) 0x80);
                    }
                }
            }
        }
        else
        {
            // With a map, the loop count is the map length, not scale. For example, {2, 0} fills
            // destination track 0 from source track 2 and destination track 1 from source track 0.
            int count = trackMap.length;
            for (int t = 0; t < count; t++)
            {
                RecentBuffer[] lineSrc = src.cells[trackMap[t]];
                RecentBuffer[] lineDst = dst.cells[t];
                if (lineSrc == null || lineDst == null)
                {
                    continue;
                }
                for (int n = 0; n < numerator; n++)
                {
                    // The slot-14 lookup uses the source track index trackMap[t], not the
                    // destination index t.
                    byte key = src.findPreviousByte(14, trackMap[t], n, scale, numerator);
                    if (key == (byte) 0x80)
                    {
                        lineDst[n].replaceWith(lineSrc[n], keyMode, volume, false);
                    }
                    else
                    {
                        lineDst[n].replaceWith(lineSrc[n], key, volume, lineSrc[n].slots[14] != (byte) 0x80);
                    }
                }
            }
        }
    }

    //##############################################################
    //  DATA COPY PROCEDURES
    //##############################################################
    /**
     * Copy channel headers and track data.
     */
    private static void copyChannel(ParamPatch src, ParamPatch dst, int mode, boolean copyData, int[] trackMap)
    {
        // programIndex is gated by the same flag that gates the row arrays.
        if (copyData)
        {
            dst.programIndex = src.programIndex;
        }
        copyTrackData(src, dst, mode, copyData, -1, trackMap);
    }

    /**
     * Copy row data and, unless mode is -1, cell data; keepRow keeps the
     * destination's value in that row.
     */
    private static void copyTrackData(Layer src, Layer dst, int mode, boolean copyData, int keepRow, int[] trackMap)
    {
        // A new array of the source length replaces the destination's baseline, so the destination
        // never shares the source array and takes the source length even if its old array
        // differed.
        if (copyData && src.baseline != null)
        {
            // The kept value is read before the baseline is replaced. If the destination had no
            // baseline, it stays 0. For example, with keepRow 0, destination row 0 = 120 and
            // source row 0 = 90, the new array keeps 120.
            int keepValue = 0;
            if (keepRow != -1 && dst.baseline != null)
            {
                keepValue = dst.baseline[keepRow];
            }

            byte[] rowBuf = new byte[src.baseline.length];
            System.arraycopy(src.baseline, 0, rowBuf, 0, rowBuf.length);
            if (keepRow != -1)
            {
                rowBuf[keepRow] = (byte) keepValue;
            }
            dst.baseline = rowBuf;
        }
        if (copyData && src.extra != null)
        {
            byte[] rowBuf = new byte[src.extra.length];
            System.arraycopy(src.extra, 0, rowBuf, 0, rowBuf.length);
            dst.extra = rowBuf;
        }

        // Mode -1 means neither cell flag was set, so only the arrays above are copied.
        if (mode == -1)
        {
            return;
        }
        // Slot 14 is passed to copyFromMasked only for PatternGrid sources; every other layer type
        // passes -1.
        int slot = (src instanceof PatternGrid) ? 14 : -1;
        if (trackMap == null)
        {
            // Without a map, the loop runs over the source's track count, so dst.cells must have
            // at least as many rows. Null rows on either side are skipped.
            for (int t = 0; t < src.cells.length; t++)
            {
                RecentBuffer[] sourceTrackArray = src.cells[t];
                RecentBuffer[] targetTrackArray = dst.cells[t];
                if (sourceTrackArray == null || targetTrackArray == null)
                {
                    continue;
                }
                // The step count comes from the source row; the destination row must be at least
                // that long.
                for (int n = 0; n < sourceTrackArray.length; n++)
                {
                    targetTrackArray[n].copyFromMasked(sourceTrackArray[n], mode, slot, keepRow);
                }
            }
        }
        else
        {
            // With a map, destination track t copies from source track trackMap[t], and only
            // trackMap.length tracks are touched.
            for (int t = 0; t < trackMap.length; t++)
            {
                RecentBuffer[] sourceTrackArray = src.cells[trackMap[t]];
                RecentBuffer[] targetTrackArray = dst.cells[t];
                if (sourceTrackArray == null || targetTrackArray == null)
                {
                    continue;
                }
                for (int n = 0; n < sourceTrackArray.length; n++)
                {
                    targetTrackArray[n].copyFromMasked(sourceTrackArray[n], mode, slot, keepRow);
                }
            }
        }
    }

    /**
     * Copy the header layer of a multi track.
     */
    private static void copyTrackDataOnly(LineTrack src, LineTrack dst, int mode, boolean copyRows, int[] trackMap)
    {
        // Forwards to copyTrackData with keepRow -1, so the whole header row array is copied when
        // copyRows is set.
        copyTrackData(src, dst, mode, copyRows, -1, trackMap);
    }

    /**
     * Clone a pattern track into a new destination track.
     */
    public static BandLayout copyPattern(BandLayout src)
    {
        // Passes no trackMap; the target channel is derived inside copyPatternAt.
        return copyPatternAt(src, null);
    }

    /**
     * Create a new pattern of the same kind in the secondary window and copy the source into it.
     */
    public static BandLayout createPatternCopy(BandLayout src, int channelNum, int[] trackMap)
    {
        // Needs the secondary window for its track getters; without one, a RuntimeException is
        // thrown.
        Sequencer3 popWnd = SecondaryPlaybackSession.secondaryWindow;
        if (popWnd == null)
        {
            throw new RuntimeException("ERROR: Operation not supported in this application!");
        }
        BandLayout dst;
        // The first matching instanceof branch picks the getter, and each getter is called with
        // true.
        if (src instanceof GridView)
        {
            dst = popWnd.getSnapshotTrack(true);
        }
        else if (src instanceof SynthTrack)
        {
            // Instrument and audio targets need a channel number; -1 is what copyPatternAt passes
            // for sources that are not SequencerTrack, so such sources are rejected here.
            if (channelNum == -1)
            {
                throw new RuntimeException("ERROR: Invalid destination drum seq: " + channelNum);
            }
            dst = popWnd.getInstrumentTrack(channelNum, true);
        }
        else if (src instanceof ChannelView2)
        {
            if (channelNum == -1)
            {
                throw new RuntimeException("ERROR: Invalid destination synth seq: " + channelNum);
            }
            dst = popWnd.getAudioTrack(channelNum, true);
        }
        else if (src instanceof MultiTrack)
        {
            dst = popWnd.getControlSnapshot(true);
        }
        else if (src instanceof MultiChannelView)
        {
            dst = popWnd.getAuxTrack(true);
        }
        else
        {
            throw new RuntimeException("ERROR: Unknown Pattern type");
        }
        // Copies with the same FlagSet(true) that copyPatternWithOptions uses for null flags, and
        // with no fill key or volume.
        copyPatternInto(src, dst, new FlagSet(true), trackMap);
        return dst;
    }

    /**
     * Clone a pattern at its source channel.
     */
    public static BandLayout copyPatternAt(BandLayout src, int[] trackMap)
    {
        // Only a SequencerTrack supplies a channel, its context's selectedIndex; every other
        // source gets -1.
        int channelNum = (src instanceof SequencerTrack) ? ((SequencerTrack) src).context.selectedIndex : -1;
        return createPatternCopy(src, channelNum, trackMap);
    }

    /**
     * Copy a pattern track into an existing track.
     */
    public static void copyPatternInto(BandLayout src, BandLayout dst, FlagSet flags, int[] trackMap)
    {
        // Passing -1 for keyMode and volume turns off the SynthTrack-to-ChannelView2 fill branch.
        copyPatternWithOptions(src, dst, flags, trackMap, (byte) -1, (short) -1);
    }

    /**
     * Copy a pattern track into another with options and optional fill.
     */
    public static void copyPatternWithOptions(BandLayout src, BandLayout dst, FlagSet flags, int[] trackMap, byte keyMode, short volume)
    {
        // A null FlagSet is replaced with the same default that createPatternCopy passes.
        if (flags == null)
        {
            flags = new FlagSet(true);
        }
        // flagS copies the timing dimensions. setRange receives the destination's current scale
        // first and the source scale second.
        if (flags.flagS)
        {
            dst.numerator = src.numerator;
            dst.setRange(dst.scale, src.scale);
            dst.denominator = src.denominator;

            if (src instanceof SequencerTrack && dst instanceof SequencerTrack)
            {
                SequencerTrack srcSt = (SequencerTrack) src;
                SequencerTrack dstSt = (SequencerTrack) dst;

                dstSt.count = srcSt.count;

                // The loop runs over the source flags length, so the destination's flags array
                // must be at least as long.
                for (int t = 0, len = srcSt.flags.length; t < len; t++)
                {
                    dstSt.flags[t] = srcSt.flags[t];
                }
            }
        }
        // Evaluated after the flagS block, against whatever dst.scale is then. For example,
        // src.scale 4 and dst.scale 8 give true, and each block below with a mode other than -1
        // then calls setRange or applyRange with (4, 8).
        boolean ptrnChanged = (src.scale < dst.scale);

        if ((flags.flagO || flags.flagP) && src instanceof GridView && dst instanceof GridView)
        {
            GridView srcMp = (GridView) src;
            GridView dstMp = (GridView) dst;
            // mergeFlags(false, flagP) gives only 2 or -1, so flagP alone decides whether cells
            // are copied, while flagO alone copies just the row arrays.
            int copyVal = mergeFlags(false, flags.flagP);
            boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

            copyNoteData(srcMp.grid, dstMp.grid, copyVal, flags.flagO, trackMap);

            if (fixPtrn)
            {
                dst.setRange(src.scale, dst.scale);
            }
        }

        if (src instanceof SynthTrack && dst instanceof SynthTrack)
        {
            SynthTrack srcAp = (SynthTrack) src;
            SynthTrack dstAp = (SynthTrack) dst;

            if (flags.flag3)
            {
                dstAp.muteFlag = srcAp.muteFlag;
                dstAp.soloFlag = srcAp.soloFlag;
                dstAp.lockFlag = srcAp.lockFlag;
                dstAp.recordFlag = srcAp.recordFlag;
            }

            // For example, flagK true and flagL false give mode 1, which also makes copyTrackState
            // copy running, swingLevel, enabled and cursor.
            int copyVal = mergeFlags(flags.flagK, flags.flagL);
            boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

            // flag1 copies the Annotation, flag2 copies values and row arrays, flag4 copies volume
            // and flag5 copies pan.
            copyTrackState(srcAp.synth, dstAp.synth, copyVal, flags.flag1, flags.flag2, flags.flag4, flags.flag5, trackMap);

            if (fixPtrn)
            {
                // Unlike setRange, applyRange also receives the copy mode.
                dst.applyRange(src.scale, dst.scale, copyVal);
            }
        }

        if (src instanceof ChannelView2 && dst instanceof ChannelView2)
        {
            ChannelView2 srcCp = (ChannelView2) src;
            ChannelView2 dstCp = (ChannelView2) dst;
            int copyVal = mergeFlags(flags.flagM, flags.flagN);
            boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

            // flag6 is passed as both copyPtrns and copyValue, so copySynthWithTracks takes only
            // its "both" or its "neither" branch here.
            copySynthWithTracks(srcCp.panel, dstCp.panel, copyVal,
                    flags.flag6, flags.flag6, flags.flag7, flags.flag8, trackMap);

            if (fixPtrn)
            {
                dst.applyRange(src.scale, dst.scale, copyVal);
            }
        }

        // This cross-type fill runs only when both keyMode and volume differ from -1.
        if (src instanceof SynthTrack && dst instanceof ChannelView2)
        {
            if (keyMode != -1 && volume != -1)
            {
                SynthTrack srcAp = (SynthTrack) src;
                ChannelView2 dstCp = (ChannelView2) dst;
                // This mode only decides whether the range fix runs, because copyWithFillSelected
                // takes no mode and always copies the cells.
                int copyVal = mergeFlags(flags.flagK, false);
                boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

                // The source's scale and numerator bound the cells filled, not the destination's.
                copyWithFillSelected(srcAp.synth, dstCp.panel, src.scale, src.numerator, keyMode, volume, trackMap);

                if (fixPtrn)
                {
                    dst.applyRange(src.scale, dst.scale, copyVal);
                }
            }
        }

        if ((flags.flag9 || flags.flagQ) && src instanceof MultiTrack && dst instanceof MultiTrack)
        {
            MultiTrack srcGp = (MultiTrack) src;
            MultiTrack dstGp = (MultiTrack) dst;
            // flag9 copies the row arrays and program indices; flagQ copies the cells.
            int copyVal = mergeFlags(false, flags.flagQ);
            boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

            // The header is copied first, then each track; the tracks loop over the source count,
            // so the destination needs at least as many.
            copyTrackDataOnly(srcGp.header, dstGp.header, copyVal, flags.flag9, trackMap);

            for (int t = 0, len = srcGp.tracks.length; t < len; t++)
            {
                ParamPatch srcAgp = srcGp.tracks[t];
                ParamPatch dstAgp = dstGp.tracks[t];

                copyChannel(srcAgp, dstAgp, copyVal, flags.flag9, trackMap);
            }

            if (fixPtrn)
            {
                dst.setRange(src.scale, dst.scale);
            }
        }

        if ((flags.flag10 || flags.flagR) && src instanceof MultiChannelView && dst instanceof MultiChannelView)
        {
            MultiChannelView srcVp = (MultiChannelView) src;
            MultiChannelView dstVp = (MultiChannelView) dst;
            int copyVal = mergeFlags(false, flags.flagR);
            boolean fixPtrn = ((copyVal != -1) && ptrnChanged);

            // The master layer is copied first, then each channel, all with one mode and one row
            // flag.
            copyEffectData(srcVp.master, dstVp.master, copyVal, flags.flag10, trackMap);

            for (int x = 0, len = srcVp.channels.length; x < len; x++)
            {
                ParamPatch srcAgp = srcVp.channels[x];
                ParamPatch dstAgp = dstVp.channels[x];

                copyChannel(srcAgp, dstAgp, copyVal, flags.flag10, trackMap);
            }

            if (fixPtrn)
            {
                dst.setRange(src.scale, dst.scale);
            }
        }

        // Runs after every block; with a map, the destination range is set to the number of mapped
        // tracks.
        if (trackMap != null)
        {
            dst.setRange(dst.scale, trackMap.length);
        }
    }

    /**
     * Copy note grid data.
     */
    private static void copyNoteData(PatternGrid2 src, PatternGrid2 dst, int mode, boolean copyData, int[] filter)
    {
        // Forwards with keepRow -1, so the whole baseline is taken.
        copyTrackData(src, dst, mode, copyData, -1, filter);
    }

    /**
     * Copy row 0 and, for modes 0 and 2, slot 0 of every cell.
     */
    private static void copyVolumeData(Layer src, Layer dst, int mode, boolean copyData, int[] filter)
    {
        // Only row 0 of the baseline is copied; the destination gets a baseline from
        // createBaseData if it had none, and its other rows are untouched.
        if (copyData && src.baseline != null)
        {
            if (dst.baseline == null)
            {
                dst.createBaseData();
            }
            dst.baseline[0] = src.baseline[0];
        }
        // Modes 0 and 2 are the ones where mergeFlags's second flag was set; only then is slot 0
        // of each cell copied.
        if (mode != 0 && mode != 2)
        {
            return;
        }

        if (filter == null)
        {
            for (int t = 0; t < src.cells.length; t++)
            {
                RecentBuffer[] sourceTrackArray = src.cells[t];
                RecentBuffer[] targetTrackArray = dst.cells[t];
                if (sourceTrackArray == null || targetTrackArray == null)
                {
                    continue;
                }
                for (int n = 0; n < sourceTrackArray.length; n++)
                {
                    // Only slot 0 of each cell is copied, not the whole cell as in copyTrackData.
                    targetTrackArray[n].copySlot(sourceTrackArray[n], 0);
                }
            }
        }
        else
        {
            for (int t = 0; t < filter.length; t++)
            {
                RecentBuffer[] sourceTrackArray = src.cells[filter[t]];
                RecentBuffer[] targetTrackArray = dst.cells[t];
                if (sourceTrackArray == null || targetTrackArray == null)
                {
                    continue;
                }
                for (int n = 0; n < sourceTrackArray.length; n++)
                {
                    targetTrackArray[n].copySlot(sourceTrackArray[n], 0);
                }
            }
        }
    }

    /**
     * Clone a song into a fresh track set.
     */
    public static TrackSet cloneSong(TrackSet src)
    {
        // Passes no map, so every track is copied to its own index.
        return cloneSongWithTracks(src, null);
    }

    /**
     * Clone a song and restrict track copies to the given indices.
     */
    public static TrackSet cloneSongWithTracks(TrackSet src, int[] trackMap)
    {
        // The new set takes its sizes from EmulatorCore and two constants, then is filled by
        // copySong with the default FlagSet.
        TrackSet dst = new TrackSet(EmulatorCore.pageSize,
                EmulatorCore.lineCount,
                8,
                16);

        copySong(src, dst, new FlagSet(true), trackMap);
        return dst;
    }

    /**
     * Copy a song into an existing track set, applying selected options.
     */
    public static void copySong(TrackSet src, TrackSet dst, FlagSet flags, int[] trackMap)
    {
        if (flags == null)
        {
            flags = new FlagSet(true);
        }
        // Title, artist, album and genre are copied only when flags.all() holds.
        if (flags.all())
        {
            dst.title = src.title;
            dst.artist = src.artist;
            dst.album = src.album;
            dst.genre = src.genre;
        }

        if (flags.flagS)
        {
            dst.gain = src.gain;
            dst.endTick = src.endTick;
            // seekAll receives the destination's current position first and the source position
            // second; position itself is not assigned here.
            dst.seekAll(dst.position, src.position);
            dst.scale = src.scale;
            dst.cursor = src.cursor;
            for (int t = 0, len = src.flags.length; t < len; t++)
            {
                dst.flags[t] = src.flags[t];
            }
        }

        if (flags.flag9)
        {
            dst.loopMode = src.loopMode;
        }

        if (flags.flagV)
        {
            dst.enabled = src.enabled;
            // Each selection array is copied at the source length, so the destination arrays must
            // be at least as long or an IndexOutOfBoundsException is thrown.
            System.arraycopy(src.audioSelection, 0, dst.audioSelection, 0, src.audioSelection.length);
            System.arraycopy(src.midiSelection, 0, dst.midiSelection, 0, src.midiSelection.length);
        }

        if (flags.flag3)
        {
            System.arraycopy(src.selectedA, 0, dst.selectedA, 0, src.selectedA.length);
            System.arraycopy(src.selectedB, 0, dst.selectedB, 0, src.selectedB.length);
            System.arraycopy(src.selectedC, 0, dst.selectedC, 0, src.selectedC.length);
            System.arraycopy(src.selectedD, 0, dst.selectedD, 0, src.selectedD.length);
            dst.ignoreA = src.ignoreA;
            dst.ignoreB = src.ignoreB;
            dst.ignoreC = src.ignoreC;
            dst.ignoreD = src.ignoreD;
        }

        // For songs the length test compares position, where patterns compare scale.
        boolean ptrnChanged = (src.position < dst.position);
        boolean fixPtrn;
        int copyVal;

        if (flags.flagS || flags.flagT)
        {
            copyVal = mergeFlags(false, flags.flagT);
            fixPtrn = ((copyVal != -1) && ptrnChanged);

            // The tempo layer keeps the destination's row 0 baseline value, because copyTempoData
            // passes keepRow 0.
            copyTempoData(src.masterTrack, dst.masterTrack, copyVal, flags.flagS, trackMap);
            if (fixPtrn)
            {
                dst.seekSecondary(src.position, dst.position);
            }
        }

        // One mode for all audio tracks, computed once before the loop.
        copyVal = mergeFlags(flags.flagK, flags.flagL);
        fixPtrn = ((copyVal != -1) && ptrnChanged);

        for (int x = 0, len = src.audioTracks.length; x < len; x++)
        {
            Terrain srcAp = src.audioTracks[x];
            Terrain dstAp = dst.audioTracks[x];

            if (flags.flagU)
            {
                dstAp.cachedStateA = srcAp.cachedStateA;
                // The assignment is also the argument, so setAudioOpen receives the value just
                // copied into cachedStateB.
                dst.setAudioOpen(x, dstAp.cachedStateB = srcAp.cachedStateB);
            }

            copyTrackState(srcAp, dstAp, copyVal, flags.flag1, flags.flag2, flags.flag4, flags.flag5, trackMap);
            if (fixPtrn)
            {
                dst.seekAudio(src.position, dst.position, x, copyVal);
            }
        }

        // One mode for all MIDI tracks; flag6 again stands for both the patterns and the values.
        copyVal = mergeFlags(flags.flagM, flags.flagN);
        fixPtrn = ((copyVal != -1) && ptrnChanged);

        for (int x = 0, len = src.midiTracks.length; x < len; x++)
        {
            TileLayer srcCp = src.midiTracks[x];
            TileLayer dstCp = dst.midiTracks[x];

            if (flags.flagU)
            {
                dstCp.highlighted = srcCp.highlighted;
                dst.setMidiOpen(x, dstCp.selected = srcCp.selected);
            }

            copySynthWithTracks(srcCp, dstCp, copyVal,
                    flags.flag6, flags.flag6, flags.flag7, flags.flag8, trackMap);
            if (fixPtrn)
            {
                dst.seekTrack(src.position, dst.position, x, copyVal);
            }
        }

        if (flags.flag9 || flags.flagQ)
        {
            copyVal = mergeFlags(false, flags.flagQ);
            fixPtrn = ((copyVal != -1) && ptrnChanged);

            for (int x = 0, len = src.controlTracks.length; x < len; x++)
            {
                ParamPatch srcAgp = src.controlTracks[x];
                ParamPatch dstAgp = dst.controlTracks[x];

                copyChannel(srcAgp, dstAgp, copyVal, flags.flag9, trackMap);
                if (fixPtrn)
                {
                    dst.seekByIndex(src.position, dst.position, x);
                }
            }

            // copyVolumeData applies its own rule to this mode: slot 0 of each master cell is
            // copied only for modes 0 and 2, that is, when flagQ is set.
            copyVolumeData(src.masterTrack, dst.masterTrack, copyVal, flags.flag9, trackMap);
            if (fixPtrn)
            {
                dst.seekBoth(src.position, dst.position);
            }
        }

        if (flags.flag10 || flags.flagR)
        {
            copyVal = mergeFlags(false, flags.flagR);
            fixPtrn = ((copyVal != -1) && ptrnChanged);

            // The master control layer is copied before the aux tracks, and its seek happens
            // before theirs.
            copyEffectData(src.masterControl, dst.masterControl, copyVal, flags.flag10, trackMap);
            if (fixPtrn)
            {
                dst.seekVoice(src.position, dst.position);
            }

            for (int x = 0, len = src.auxTracks.length; x < len; x++)
            {
                ParamPatch srcAgp = src.auxTracks[x];
                ParamPatch dstAgp = dst.auxTracks[x];

                copyChannel(srcAgp, dstAgp, copyVal, flags.flag10, trackMap);
                if (fixPtrn)
                {
                    dst.seekWithPattern(src.position, dst.position, x);
                }
            }
        }

        // Runs last; with a map, seekAll gets the number of mapped tracks.
        if (trackMap != null)
        {
            dst.seekAll(dst.position, trackMap.length);
        }
    }

    /**
     * Copy tempo track data, keeping the destination's row 0 value.
     */
    private static void copyTempoData(StateLayer src, StateLayer dst, int mode, boolean copyData, int[] filter)
    {
        // keepRow 0 keeps the destination's own row 0 while every other baseline row comes from
        // the source.
        copyTrackData(src, dst, mode, copyData, 0, filter);
    }

    /**
     * Copy effect/global sequencer track data.
     */
    private static void copyEffectData(PatternTrack src, PatternTrack dst, int mode, boolean copyData, int[] filter)
    {
        copyTrackData(src, dst, mode, copyData, -1, filter);
    }

    /**
     * Copy metadata and envelope settings.
     */
    private static void copyMeta(TrackEditor src, TrackEditor dst)
    {
        // ordering gets a fresh array. The envelope is rebuilt in a new default matrix holding the
        // first size keys and values, so that matrix must have room for src.envelope.size entries.
        dst.title = src.title;
        dst.author = src.author;

        int[] copyOrder = new int[src.ordering.length];
        System.arraycopy(src.ordering, 0, copyOrder, 0, copyOrder.length);
        dst.ordering = copyOrder;

        IntIntMap iim = SynthAudioSource.newDefaultMatrix();
        System.arraycopy(src.envelope.keys, 0, iim.keys, 0, src.envelope.size);
        System.arraycopy(src.envelope.values, 0, iim.values, 0, src.envelope.size);
        iim.size = src.envelope.size;
        dst.envelope = iim;
    }

    /**
     * Copy a synth patch or its pattern data and track data.
     */
    public static void copySynth(TrackEditor src, TrackEditor dst, int mode, boolean copyPtrns, boolean copyValue, boolean copyExtraA, boolean copyExtraB)
    {
        copySynthWithTracks(src, dst, mode, copyPtrns, copyValue, copyExtraA, copyExtraB, null);
    }

    private static void copySynthWithTracks(TrackEditor src, TrackEditor dst, int mode, boolean copyPtrns, boolean copyValue, boolean copyExtraA, boolean copyExtraB, int[] trackMap)
    {
        // The rest of this method branches on the four combinations of copyValue and copyPtrns;
        // the mode and row copies happen in every branch.
        if (mode == 0 || mode == 1)
        {
            dst.running = src.running;
            dst.swingLevel = src.swingLevel;
        }

        if (copyValue && !copyPtrns)
        {
            if (dst.extra == null)
            {
                dst.createExtraData();
            }

            // These two bytes are saved because copyTrackData replaces dst.extra with a copy of
            // the source array when src.extra is not null. Putting them back keeps the
            // destination's own values, and the array must have at least 65 entries.
            byte lfoVector = dst.extra[63];
            byte counter = dst.extra[64];

            copyMeta(src, dst);
            copyTrackData(src, dst, mode, copyValue, -1, trackMap);

            dst.extra[63] = lfoVector;
            dst.extra[64] = counter;
        }
        else if (!copyValue && copyPtrns)
        {
            if (dst.extra == null)
            {
                dst.createExtraData();
            }
            if (src.extra == null)
            {
                src.createExtraData();
            }

            copySynthPatterns(src, dst);
            copyTrackData(src, dst, mode, copyValue, -1, trackMap);

            dst.extra[63] = src.extra[63];
            dst.extra[64] = src.extra[64];
        }
        else if (copyValue && copyPtrns)
        {
            // With both flags, nothing is preserved: the extra array, bytes 63 and 64 included, is
            // replaced whenever the source has one.
            copySynthPatterns(src, dst);
            copyMeta(src, dst);
            copyTrackData(src, dst, mode, copyValue, -1, trackMap);
        }
        else
        {
            // With neither flag, only the cells selected by the mode are copied.
            copyTrackData(src, dst, mode, copyValue, -1, trackMap);
        }
        if (copyExtraA)
        {
            dst.volume = src.volume;
        }
        if (copyExtraB)
        {
            dst.pan = src.pan;
        }

        // Every step is copied with the same mode and value flag; dst.steps must be at least as
        // long as the source's.
        for (int i = 0, count = src.steps.length; i < count; i++)
        {
            ParamPatch srcAgp = src.steps[i];
            ParamPatch dstAgp = dst.steps[i];

            copyChannel(srcAgp, dstAgp, mode, copyValue, trackMap);
        }
    }

    /**
     * Copy synth patterns and active state.
     */
    private static void copySynthPatterns(TrackEditor src, TrackEditor dst)
    {
        // The destination's lists are cleared and rebuilt first, so the copied entries replace the
        // old ones rather than being added to them.
        dst.clearAll();
        dst.initLists();

        for (int t = 0, len = src.blockLists.length; t < len; t++)
        {
            ObjectList beBuffer = src.blockLists[t];

            // Only the first size items of the backing array are valid entries; the rest of the
            // array is ignored.
            Frame[] array = (Frame[]) beBuffer.items;
            int count = beBuffer.size;

            for (int n = 0; n < count; n++)
            {
                Frame peSrc = array[n];
                // createEntry(t) adds an entry to destination list t; its value is set before
                // copyFrom is called on it.
                Frame peDst = dst.createEntry(t);

                peDst.setValue(peSrc.currentValue);
                peDst.copyFrom(peSrc);
            }
        }
    }

    /**
     * Combine two flags into a copy mode: 0 both, 1 only the first, 2 only the second, -1 neither.
     */
    private static int mergeFlags(boolean noteA, boolean noteB)
    {
        // For example, (true, true) gives 0, (true, false) gives 1, (false, true) gives 2, and
        // (false, false) gives -1.
        return (noteB && noteA) ? 0
                : (noteB && !noteA) ? 2
                        : (!noteB && noteA) ? 1 : -1;
    }

}
