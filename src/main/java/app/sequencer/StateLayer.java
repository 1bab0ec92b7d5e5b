/*
 * StateLayer mirrors one TrackSet of state parameters through the inherited baseline and extra
 * byte arrays and writes its values to the tertiary playback window. prepareBuffers reads
 * stateData into the arrays and notifyChanged writes them back, while paintState, paintRange and
 * updateCells send values to the window. Slots 1 and 2 are treated as one short value;
 * prepareBuffers fills that short from the window's speed. A byte of -128 or a short of -32640 is
 * skipped as unset. savedB and savedC hold a backup that copyFromWithSave takes once and
 * restoreOrRefresh brings back.
 */
package app.sequencer;

import app.core.TertiaryPlaybackSession;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;

/**
 * Layer 的具体子类：状态图层。
 *
 * <p>没有频段，只管理单一的 {@code stateData} 实例，
 * 并把它的参数同步到 tile 列。</p>
 */
public class StateLayer extends Layer {
    /** 备份的 baseline 仓 */
    byte[] savedB;

    /** 备份的 extra 仓 */
    byte[] savedC;

    /** 状态数据 */
    public TrackSet stateData;

    /**
     * The superclass receives 3 and 0 as its third and fourth arguments. attributes is replaced by
     * the window's pool only when the window exists.
     */
    public StateLayer(int w, int h, TrackSet state) {
        super(w, h, 3, 0);
        stateData = state;
        ParameterHolder tc = TertiaryPlaybackSession.tertiaryWindow;
        if (tc != null) {
            attributes = tc.pool;
        }
    }

    // ==================== 存档备份 / 恢复 ====================

    /**
     * 保存当前仓状态到备份字段（供 {@link #restoreState()} 恢复）。
     */
    private void saveState() {
        prepareBuffers();
        // The backup holds references to the arrays, not copies. copyFrom later assigns other
        // arrays to baseline and extra, so these fields keep the pre-copy arrays.
        savedB = baseline;
        savedC = extra;
    }

    /**
     * 从备份字段恢复仓。
     *
     * @return true 若存在备份并已恢复，false 表示无备份数据
     */
    private boolean restoreState() {
        if (savedB != null) {
            baseline = savedB;
            // savedC needs no separate null check because saveState always sets it together with
            // savedB.
            extra = savedC;
            clearSaved();
            return true;
        }
        return false;
    }

    // ==================== 数据加载与绘制 ====================

    /**
     * 确保双仓已初始化，再把仓中的值同步到 stateData。
     */
    public void ensureBuffers2() {
        if (baseline == null) createBaseData();
        if (extra == null) createExtraData();
        // notifyChanged dereferences stateData, so this requires that clearState has not been
        // called.
        notifyChanged();
    }

    /**
     * 尝试从备份恢复，否则从 stateData 重新读取仓。
     */
    public void restoreOrRefresh() {
        // When a backup exists, its arrays come back and the backup is dropped; otherwise the
        // current arrays are refreshed from stateData.
        if (!restoreState()) prepareBuffers();
    }

    /**
     * 向 tile 列写入全部状态值。
     */
    public void paintAll() {
        paintState(-1, -1);
    }

    /**
     * 向 tile 列写入当前状态值（槽 1、2 除外）。
     */
    void paintState(int row, int trackCol) {
        TrackSet data = stateData;
        PatternPlayer tc = TertiaryPlaybackSession.tertiaryWindow;
        int pc = cellWidth;
        for (int i = 0; i < pc; i++) {
            // Slots 1 and 2 are skipped here, consistent with the rest of this class, where they
            // form a single short.
            if (i != 1 && i != 2)
                tc.writeParam(i, data.getParamValue(i), row, trackCol);
        }
        int sc = cellStride;
        for (int i = 0; i < sc; i++) {
            tc.writeStaticParam(i, data.getStaticValue(i), row, trackCol);
        }
        // Control ids 102, 103, 104 and 99 carry cursor, endTick, position and the enabled flag,
        // each narrowed to a byte, so values above 127 wrap; for example, endTick 200 is sent as
        // -56.
        tc.sendEventSimple(102, (byte) data.cursor, row, trackCol, true);
        tc.sendEventSimple(103, (byte) data.endTick, row, trackCol, true);
        tc.sendEventSimple(104, (byte) data.position, row, trackCol, true);
        tc.sendEventSimple(99, (byte) (data.enabled ? 1 : 0), row, trackCol, true);
    }

    /**
     * 清空备份的仓数据。
     */
    public void clearSaved() {
        savedB = null;
        savedC = null;
    }

    /**
     * 把指定格的状态值写入 tile 列，并生成状态指令加入队列。
     */
    void paintRange(EventCursor state, int row, int trackCol, boolean direction) {
        // The batch begins or ends before the bounds checks, so it changes even when the cell is
        // out of range and nothing is queued.
        if (direction) attributes.beginBatch();
        else attributes.endBatch();
        if (row < 0 || row >= cells.length) return;
        RecentBuffer[] rowSlots = cells[row];
        if (rowSlots == null || trackCol < 0 || trackCol >= rowSlots.length) return;
        RecentBuffer tc = rowSlots[trackCol];
        if (tc == null) return;
        // Every command queued in this call gets the window's mode, read once, as its index.
        int track = TertiaryPlaybackSession.tertiaryWindow.mode;
        int tl = tc.slots.length;
        // Example with four slots: slot 0 is written and queued as kind 3, slot 1 is queued as a
        // kind 4 short built from slots 1 and 2, slot 2 is skipped, and slot 3 is skipped if it
        // holds -128.
        for (int si = 0; si < tl; si++) {
            if (si == 1) {
                // 槽 1 与槽 2 合成一个 short 值
                short v = tc.readShort(si);
                // Unlike the byte slots, the short is only queued and is not written to the window
                // here.
                if (v == -32640) continue;
                CellState cmd = attributes.obtain();
                // When obtain yields null, nothing is queued, although for byte slots the window
                // write has already happened.
                if (cmd != null) {
                    cmd.kind = 4;
                    cmd.start = si;
                    cmd.value = v;
                    cmd.index = track;
                    state.queue.add(cmd);
                }
            } else if (si == 2) {
                continue;
            } else {
                byte val = tc.slots[si];
                if (val == -128) continue;
                TertiaryPlaybackSession.tertiaryWindow.writeParam(si, val, row, trackCol);
                CellState cmd = attributes.obtain();
                if (cmd != null) {
                    cmd.kind = 3;
                    cmd.start = si;
                    cmd.level = val;
                    cmd.index = track;
                    state.queue.add(cmd);
                }
            }
        }
    }

    // ==================== 图层级操作 ====================

    /**
     * 重置状态图层到默认值，然后重新绘制。
     */
    public void resetState(boolean paint) {
        // New default arrays replace the old ones and any backup is left alone. stateData is
        // updated only when paint is true, through ensureBuffers2.
        createBaseData();
        createExtraData();
        if (paint) {
            ensureBuffers2();
            paintAll();
        }
    }

    /**
     * 复制另一个 StateLayer 的数据到自身。
     *
     * <p>若源 layer 为 null，执行 {@code resetState(clearCells)} 重置。</p>
     *
     * @param effect      源状态图层（可为 null）
     * @param clearCells  true 表示复制后同步并重新绘制
     */
    public void copyFrom(StateLayer effect, boolean clearCells) {
        if (effect == null) {
            resetState(clearCells);
            return;
        }
        // The source's arrays are shared by reference, so later in-place edits show in both
        // layers. stateData itself is not copied.
        if (effect.baseline != null) baseline = effect.baseline;
        else createBaseData();
        if (effect.extra != null) extra = effect.extra;
        else createExtraData();
        if (clearCells) {
            ensureBuffers2();
            paintAll();
        }
    }

    /**
     * 若尚无备份则先备份，再复制。
     */
    public void copyFromWithSave(StateLayer effect) {
        // Only the first call makes a backup, so repeated copies keep the state from before the
        // first copy until restoreOrRefresh or clearSaved runs.
        if (savedB == null) saveState();
        copyFrom(effect, true);
    }

    /**
     * 按快照回溯每个参数的前值，写回 stateData 与 tile 列。
     */
    void updateCells(int rowIndex, int trackIndex, int snapshot, int x) {
        // The slot count comes from the cell itself, so cells[rowIndex][trackIndex] must not be
        // null.
        int paramNum = cells[rowIndex][trackIndex].slots.length;
        for (int i = 0; i < paramNum; i++) {
            if (i == 1) {
                // 槽 1 与槽 2 合成一个 short 值
                short v = findPreviousShort(i, rowIndex, trackIndex, snapshot, x);
                if (v != -32640) {
                    // The short value goes only to setHiresParam; stateData is not updated for it,
                    // unlike for the byte slots.
                    TertiaryPlaybackSession.tertiaryWindow.setHiresParam(i, v);
                }
            } else if (i == 2) {
                continue;
            } else {
                byte v = findPreviousByte(i, rowIndex, trackIndex, snapshot, x);
                // A -128 result leaves both stateData and the window unchanged for that slot.
                if (v != -128) {
                    stateData.setParameter(i, v);
                    TertiaryPlaybackSession.tertiaryWindow.writeParam(i, v, rowIndex, trackIndex);
                }
            }
        }
    }

    /** 清空状态图层的状态数据引用。 */
    public void clearState() {
        stateData = null;
    }

    /**
     * 把仓中的参数与静态参数写入 stateData。
     */
    @Override
    public void notifyChanged() {
        int pc = cellWidth;
        for (int i = 0; i < pc; i++) {
            // Slots 1 and 2 are written as raw bytes here, without being combined into a short.
            // baseline must hold at least cellWidth bytes and extra at least cellStride bytes.
            stateData.setParameter(i, baseline[i]);
        }
        int sc = cellStride;
        for (int i = 0; i < sc; i++) {
            stateData.setStaticParameter(i, extra[i]);
        }
    }

    @Override
    public void createBaseData() {
        // Slot 0 starts at 0 and slots 1 and 2 at -128, the value the paint and update methods
        // skip. The other slots are 0 by Java default. cellWidth must be at least 3.
        baseline = new byte[cellWidth];
        baseline[0] = 0;
        baseline[1] = -128;
        baseline[2] = -128;
    }

    @Override
    public void createExtraData() {
        // Every static parameter starts at 0.
        extra = new byte[cellStride];
    }

    @Override
    public void prepareBuffers() {
        // Missing arrays are not created here; only arrays that already exist are refreshed.
        if (baseline != null) {
            int pc = cellWidth;
            for (int i = 0; i < pc; i++) {
                if (i == 1) {
                    // 槽 1 与槽 2 存放同一个 short 值的两个字节
                    short v = FixedPoint.floatToShort(TertiaryPlaybackSession.tertiaryWindow.getSpeed());
                    baseline[1] = FixedPoint.lowByte(v);
                    baseline[2] = FixedPoint.highByte(v);
                } else if (i == 2) {
                    continue;
                } else {
                    baseline[i] = stateData.getParamValue(i);
                }
            }
        }
        if (extra != null) {
            int sc = cellStride;
            for (int i = 0; i < sc; i++) {
                extra[i] = stateData.getStaticValue(i);
            }
        }
    }
}
