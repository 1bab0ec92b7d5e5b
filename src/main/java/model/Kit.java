package model;

import app.collections.ObjectList;

/**
 * Sample kit: one row per slot, each row holding one SampleSlot per layer.
 */
public class Kit {
    public ObjectList<SampleSlot>[] rows;

    @SuppressWarnings("unchecked")
    public Kit(int slotCount, int layerCount) {
        rows = new ObjectList[slotCount];
        for (int i = 0; i < slotCount; i++) {
            rows[i] = new ObjectList<>(SampleSlot.class, layerCount);
            for (int j = 0; j < layerCount; j++) {
                rows[i].add(new SampleSlot());
            }
        }
    }

    /**
     * Empties one layer of one slot. The layer itself stays, so the layers above keep their
     * index.
     */
    public void removeSample(int slot, int layer) {
        rows[slot].items[layer].annotation = null;
    }
}
