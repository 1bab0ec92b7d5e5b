/*
 * TileLayer edits one instrument track. It writes the track's parameters, static values and its
 * running, highlighted and selected flags to the tertiary playback window, and hands per-band work
 * to the Equalizer2Band objects held in steps. createTiles is the per-cell playback step: it
 * counts down queued notes and releases the expired ones, starts the cell's new notes, then writes
 * and queues the cell's parameter slots. copyFrom and copyAndRefresh take another editor's arrays
 * and entry chains, rebuilding each Frame through createEntry. updateTiles rolls parameters back
 * to the values found for a snapshot.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.collections.IntIntIntMap;
import app.collections.ObjectList;
import app.core.TertiaryPlaybackSession;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import sampler.EfxProvider;

/**
 * TrackEditor 的具体子类：音色图层。
 *
 * <p>除参数外，还向 tile 列写入 active/highlighted/selected 三个标志，
 * 并把频段的绘制、事件生成与增量更新委托给各 Equalizer2Band。</p>
 */
public class TileLayer extends TrackEditor {
    /** 高亮状态标志（写入控制槽 92） */
    public boolean highlighted;

    /** 选中状态标志（写入控制槽 91） */
    public boolean selected;

    /** Set by TrackSet.configureFirstMidi; renderTracks plays the track on the pass whose primerDamage matches. */
    public boolean primed;

    public TileLayer(int w, int h, AudioSourceBase audio, CellBuffer[] psgPool) {
        // The column count always comes from EmulatorCore.columnCount.
        super(w, h, EmulatorCore.columnCount, audio, psgPool);
    }

    /**
     * 创建频段追踪对象 Equalizer2Band（第三个参数固定为 2）。
     */
    @Override
    protected ParamPatch createTrack(int cols, int rows, int trackIndex,
                                        int paramCount, EfxProvider efx) {
        // trackIndex is not used; each band is built from the grid size, the parameter count and
        // the effect provider.
        return new Equalizer2Band(cols, rows, 2, paramCount, efx);
    }

    public void paintTiles(int track) {
        putTiles(-1, -1, track);
    }

    void putTiles(int row, int trackCol, int track) {
        // state is read here through the ParameterHolder view, while createTiles casts the same
        // field to SynthAudioSource to reach its note queue.
        ParameterHolder src = state;
        PatternPlayer tc = TertiaryPlaybackSession.tertiaryWindow;
        int pc = cellWidth;
        for (int i = 0; i < pc; i++) {
            tc.writeParamFlagged(track, i, src.getParamValue(i), row, trackCol, true);
            // Slots 1 and 2 are also sent to a virtual track id that is looked up per slot and
            // track, in addition to the flagged write.
            if (i == 1 || i == 2) {
                int vt = MidiParamTables.getVirtualTrackId(i, track);
                tc.sendEventSimple(vt, src.getParamValue(i), row, trackCol, true);
            }
        }
        int sc = cellStride;
        for (int i = 0; i < sc; i++) {
            tc.writeStatic(track, i, src.getStaticValue(i), row, trackCol, true);
        }
        // Control ids 90, 92 and 91 carry running, highlighted and selected, each as 1 or 0.
        tc.sendSynthParam(track, 90, (byte) (running ? 1 : 0), row, trackCol, true);
        tc.sendSynthParam(track, 92, (byte) (highlighted ? 1 : 0), row, trackCol, true);
        tc.sendSynthParam(track, 91, (byte) (selected ? 1 : 0), row, trackCol, true);
        int bc = steps.length;
        // Each band draws with its own index, so every element of steps must be an Equalizer2Band.
        for (int i = 0; i < bc; i++) ((Equalizer2Band) steps[i]).drawBand(row, trackCol, i, track);
    }

    void createTiles(EventCursor state, int row, int trackCol, boolean showCursor,
                                  boolean direction, int framesPerRow, boolean autoDetect, int track, boolean scheduling) {
        // As in StateLayer, the batch changes before the bounds checks are made.
        if (direction) attributes.beginBatch(); else attributes.endBatch();
        if (row < 0 || row >= cells.length) return;
        RecentBuffer[] rowSlots = cells[row];
        if (rowSlots == null || trackCol < 0 || trackCol >= rowSlots.length) return;
        RecentBuffer tc = rowSlots[trackCol];
        if (tc == null) return;
        // Each queued note stores a row countdown in values and a second value in values2, which
        // is used to compute the release timing.
        IntIntIntMap noteQueue = ((SynthAudioSource) this.state).eventQueue;
        if (direction) {
            // 倒计时到期的音符发送 note-off 并移出队列
            for (int i = 0; i < noteQueue.size; i++) {
                // The countdown only runs on forward calls. For example, a note queued with delay
                // 2 drops to 1 on the next forward call and is released on the one after that,
                // when it reaches 0.
                while (i < noteQueue.size && --noteQueue.values[i] <= 0) {
                    byte note = (byte) noteQueue.keys[i];
                    CellState relCmd = allocNote(note);
                    TertiaryPlaybackSession.tertiaryWindow.writeNoteOff(track, note, row, trackCol, scheduling);
                    if (relCmd != null) {
                        // The release timing uses the token stored with the note when it was
                        // queued.
                        relCmd.end = computeSwingFrames((byte) noteQueue.values2[i], framesPerRow);
                        state.queue.add(relCmd);
                    }
                    noteQueue.removeAt(i);
                    if (autoDetect) TertiaryPlaybackSession.tertiaryWindow.onCellChanged(track, note, false, false);
                }
            }
        }
        // New notes are queued after the countdown, so they are not decremented in the same call.
        if (showCursor) {
            // 写入本格的新音符并登记到队列
            int nc = tc.count;
            if (nc > 0) {
                short[] delays = tc.keys; byte[] notes = tc.tags;
                byte[] vels = tc.stamps; byte[] toks = tc.weights;
                // When the cell has no velocity array, no notes start even if count is positive.
                if (vels != null) {
                    for (int i = 0; i < nc; i++) {
                        CellState onCmd = allocNoteWithExtra(notes[i], vels[i]);
                        TertiaryPlaybackSession.tertiaryWindow.writeNote(track, notes[i], vels[i], row, trackCol, scheduling);
                        if (onCmd != null) {
                            onCmd.end = computeSwingFrames(toks[i], framesPerRow);
                            state.queue.add(onCmd);
                        }
                        // delays[i] becomes the countdown that the release loop above decrements
                        // on later forward calls.
                        noteQueue.put(notes[i], delays[i], toks[i]);
                        if (autoDetect) TertiaryPlaybackSession.tertiaryWindow.onCellChanged(track, notes[i], true, false);
                    }
                }
            }
        }
        int si;
        int[] activeTracks;
        int tl;
        int v;
        if (AudioSourceBase.sEnabled) {
            // 只处理 SynthAudioSource.PARAM_INDEXES 列出的槽，不处理频段
            activeTracks = SynthAudioSource.PARAM_INDEXES;
            tl = activeTracks.length;
            for (si = 0; si < tl; si++) {
                v = activeTracks[si];
                byte val = tc.slots[v];
                if (val == -128) continue;
                TertiaryPlaybackSession.tertiaryWindow.writeParamFlagged(track, v, val, row, trackCol, scheduling);
                CellState cmd = attributes.obtain();
                if (cmd != null) { cmd.kind = 3; cmd.start = v; cmd.level = val; cmd.index = this.state.mode; state.queue.add(cmd); }
            }
        } else {
            tl = tc.slots.length;
            for (si = 0; si < tl; si++) {
                byte val = tc.slots[si];
                if (val == -128) continue;
                TertiaryPlaybackSession.tertiaryWindow.writeParamFlagged(track, si, val, row, trackCol, scheduling);
                if (si == 1 || si == 2) {
                    int vt = MidiParamTables.getVirtualTrackId(si, track);
                    TertiaryPlaybackSession.tertiaryWindow.sendEventSimple(vt, val, row, trackCol, scheduling);
                }
                CellState cmd = attributes.obtain();
                if (cmd != null) { cmd.kind = 3; cmd.start = si; cmd.level = val; cmd.index = this.state.mode; state.queue.add(cmd); }
            }
            int bc = steps.length;
            // Each band gets the same direction and scheduling flags, plus its own index.
            for (si = 0; si < bc; si++) ((Equalizer2Band) steps[si]).fillEvents(state, row, trackCol, direction, si, track, scheduling);
        }
    }

    /**
     * 重置音色数据到默认值，然后重新绘制。
     *
     * @param paint  true 表示重置后刷新并重新绘制 tile 列
     * @param track  目标轨道序号
     */
    public void resetAndPaint(boolean paint, int track) {
        // Only the two arrays are reset; ordering, envelope and the entry chains are handled
        // separately by copyFrom.
        createBaseData();
        createExtraData();
        if (paint) {
            refreshTracks();
            paintTiles(track);
        }
    }

    /**
     * 从另一个图层复制数据（无备份保存）。
     *
     * <p>复制参数仓、ordering、envelope、title、author 以及各条目链；
     * 源为 null 时只重置本图层。</p>
     *
     * @param effect      源图层（可为 null）
     * @param clearCells  true 表示复制后重新绘制 tile 列
     * @param defaults    true 则调用 clearAll()，否则丢弃 blockLists
     * @param track       目标轨道序号
     */
    public void copyFrom(TrackEditor effect, boolean clearCells, boolean defaults, int track) {
        if (effect == null) {
            // With a null source, the layer is reset, then onFinish runs and the lists are cleared
            // or dropped before initLists rebuilds them.
            resetAndPaint(clearCells, track);
            onFinish();
            if (defaults) clearAll(); else blockLists = null;
            initLists();
            return;
        }
        // The arrays, ordering and envelope are shared by reference with the source, and any that
        // are missing fall back to defaults.
        if (effect.baseline != null) baseline = effect.baseline;
        else createBaseData();
        if (effect.extra != null) extra = effect.extra;
        else createExtraData();
        if (effect.ordering != null) ordering = effect.ordering;
        else ordering = SynthAudioSource.DEFAULT_INTERVALS;
        if (effect.envelope != null) envelope = effect.envelope;
        else envelope = SynthAudioSource.defaultModMatrix();
        title = effect.title;
        author = effect.author;
        // The old chains are reset before copying, so createEntry appends to freshly initialised
        // lists.
        onFinish();
        if (defaults) clearAll(); else blockLists = null;
        initLists();
        int lc = effect.blockLists.length;
        for (int i = 0; i < lc; i++) {
            ObjectList srcChain = effect.blockLists[i];
            // Only the first size elements of each chain's item array are valid.
            Frame[] nodes = (Frame[]) srcChain.items;
            int nodeCount = srcChain.size;
            for (int j = 0; j < nodeCount; j++) {
                Frame src = nodes[j];
                Frame dst = this.createEntry(i);
                // setValue first loads the source's sample into the new entry. copyFrom then
                // overwrites its annotations and parameters and shares the source's pendingValue
                // and savedFrame.
                dst.setValue(src.currentValue);
                dst.copyFrom(src);
            }
        }
        if (clearCells) {
            refreshTracks();
            paintTiles(track);
        }
    }

    /**
     * 若尚无备份则先备份，再复制并重新绘制。
     */
    public void copyAndRefresh(TrackEditor effect, int track) {
        // If no backup exists, one is taken and defaults is false, so blockLists is dropped
        // instead of clearAll being called. If a backup already exists, clearAll runs.
        boolean skipBackup = false;
        if (backupBytesB == null) {
            backup();
            skipBackup = true;
        }
        copyFrom(effect, true, !skipBackup, track);
    }

    // ==================== 图层级操作 ====================

    /**
     * 按快照回溯每个参数的前值，写回参数与 tile 列，再更新各频段。
     */
    void updateTiles(int rowIndex, int trackIndex, int snapshot, int x, int track) {
        // The slot count comes from the cell itself, so that cell must not be null.
        int paramNum = cells[rowIndex][trackIndex].slots.length;
        for (int i = 0; i < paramNum; i++) {
            byte v = findPreviousByte(i, rowIndex, trackIndex, snapshot, x);
            if (v != -128) {
                // Unlike StateLayer.updateCells, slots 1 and 2 are rolled back as plain bytes and
                // are also sent to their virtual track.
                state.setParamValue(i, v);
                TertiaryPlaybackSession.tertiaryWindow.writeParamFlagged(track, i, v, rowIndex, trackIndex, false);
                if (i == 1 || i == 2) {
                    int vt = MidiParamTables.getVirtualTrackId(i, track);
                    TertiaryPlaybackSession.tertiaryWindow.sendEventSimple(vt, v, rowIndex, trackIndex, false);
                }
            }
        }
        // The bands are rolled back only after all parameter slots have been handled.
        int bandCount = steps.length;
        for (int i = 0; i < bandCount; i++)
            ((Equalizer2Band) steps[i]).updateBands(rowIndex, trackIndex, snapshot, x, i, track);
    }
}
