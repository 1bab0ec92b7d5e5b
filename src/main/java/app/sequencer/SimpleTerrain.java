package app.sequencer;

import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import sampler.EncoderSettings;

/**
 * Lightweight pattern grid that directly drives a {@link Sequencer2} renderer.
 *
 * <p>Unlike {@link Terrain}, this variant does not manage audio tracks. Instead,
 * every parameter change for every tile (including both primary and auxiliary
 * slots) is forwarded to the {@link Sequencer2} renderer via
 * {@link Sequencer2#applyParam} or {@link Sequencer2#applyByte}. Events are still queued to the
 * {@link EventCursor} but the track slots are unused.</p>
 */
public class SimpleTerrain extends PatternTrack {
    protected Sequencer2 renderer;

    public SimpleTerrain(int ph, int pw, boolean dm, EncoderSettings opt, Sequencer2 renderer) {
        super(ph, pw, dm, opt);
        this.renderer = renderer;
    }

    /**
     * Uses -1 for both h and w, like Terrain.refresh.
     */
    public void refresh2() {
        refreshRegion(-1, -1);
    }

    /** Forwards all parameter and byte values to the renderer without a queue. */
    void refreshRegion(int h, int w) {

        ParameterHolder kVals = this.source;
        Sequencer2 renderer = this.renderer;
        int size, i;

        // Unlike Terrain, indexes 14 and 15 get no special handling and there are no secondary
        // writes.
        for (i = 0, size = cellWidth; i < size; i++) {
            byte val = kVals.getParamValue(i);
            renderer.emitGlobalParam(i, val, h, w);
        }

        for (i = 0, size = cellStride; i < size; i++) {
            byte val = kVals.getStaticValue(i);
            renderer.emitGlobalExtraParam(i, val, h, w);
        }
    }


    void applyTileUpdate(EventCursor pe, int h, int w, boolean newB) {

        // The batch state changes before the bounds check, as in Terrain.applyTile.
        if (newB) {
            attributes.beginBatch();
        } else {
            attributes.endBatch();
        }

        if (h < 0 || h >= cells.length) return;
        RecentBuffer[] sr = cells[h];
        if (sr == null || w < 0 || w >= sr.length) return;
        RecentBuffer cs = sr[w];
        if (cs == null) return;

        Sequencer2 renderer = this.renderer;
        for (int i = 0, len = cs.slots.length; i < len; i++) {
            byte cid = cs.slots[i];
            // -128 marks an empty slot. Every other slot, including 14 and 15, is forwarded and
            // queued.
            if (cid != -128) {

                renderer.emitGlobalParam(i, cid, h, w);

                CellState ev = attributes.obtain();
                if (ev != null) {
                    ev.kind = 3;
                    ev.start = i;
                    ev.level = cid;
                    ev.index = source.mode; // mode
                    pe.queue.add(ev);
                }
            }
        }
    }

    /** Fully resets this pattern to blank and optionally refreshes the display. */
    public void resetAll(boolean update) {

        createBaseData();
        createExtraData();

        if (update) {
            prepare();
            refresh2();
        }
    }

    /** Initializes grid from an existing pattern, sharing arrays where possible. */
    public void copyFrom(PatternTrack sr, boolean update) {

        // A null source behaves like a full reset.
        if (sr == null) {
            resetAll(update);
            return;
        }

        // Arrays are shared by reference, so edits through either pattern show in both.
        byte[] data = sr.baseline;
        if (data != null) {
            baseline = data;
        } else {
            createBaseData();
        }

        data = sr.extra;
        if (data != null) {
            extra = data;
        } else {
            createExtraData();
        }


        if (update) {
            prepare();
            refresh2();
        }
    }

    /**
     * There is no bounds check, so cells[h][w] must exist. Every resolved value, slot 15 included,
     * goes to the static values.
     */
    void updateRegion(int h, int w, int amount, int z1) {

        int v2;
        Sequencer2 renderer = this.renderer;


        for (int i = 0, j = cells[h][w].slots.length; i < j; i++) {

            v2 = findPreviousByte(i, h, w, amount, z1);

            if (v2 == -128) continue;

            source.setParamValue(i, (byte) v2);

            renderer.emitGlobalParam(i, (byte) v2, h, w);
        }
    }
   }
