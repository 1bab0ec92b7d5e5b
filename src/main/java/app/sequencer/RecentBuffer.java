/*
 * Keeps a bounded, oldest-first history of entries held in five parallel arrays, alongside a byte
 * slot array and a small mode state. Once the history is full, each append drops the oldest entry,
 * and can first copy it into a bank of the same capacity that stores the newest entry first;
 * flushBank and evict move banked entries back into the history. saveState/restoreSnapshot and
 * saveSlot14/restoreSlot14 each hold at most one pending snapshot. Main and bank arrays are
 * allocated on first insert and set to null whenever they empty, so count and bankCount decide
 * which indices are valid.
 */
package app.sequencer;

/**
 * History of up to twelve entries (key, tag, stamp, weight, selection) with a bank that keeps
 * displaced entries, a byte array of slots, and a saveable mode state.
 */
public class RecentBuffer {
    /**
     * Parallel per-entry arrays: index i of keys, tags, stamps, weights and selected together form
     * one entry. Only indices below count are valid, index 0 is the oldest entry, and all five
     * arrays are null while the history is empty.
     */
    public short[] keys;
    public byte[] tags;
    public byte[] stamps;
    public byte[] weights;
    public boolean[] selected;
    /**
     * Number of valid entries, from 0 up to capacity; it is reset to 0 whenever the entry arrays
     * are dropped.
     */
    public int count;
    public boolean active;
    public boolean paused;
    public byte mode;
    public byte scoreBase;
    public byte scoreExtra;
    public boolean dirty;
    /**
     * Slot bytes, where -128 is the value written when a slot is cleared; writeShort and readShort
     * treat two neighbouring slots as one little-endian short.
     */
    public byte[] slots;
    /**
     * The bank mirrors the main arrays but has no selection flags; bank index 0 is the most
     * recently pushed entry, and the arrays are null whenever bankCount is 0.
     */
    private int bankCount;
    private short[] bankKeys;
    private byte[] bankTags;
    private byte[] bankStamps;
    private byte[] bankWeights;
    /**
     * Values saved by saveState and by saveSlot14; when no snapshot is held they go back to these
     * defaults.
     */
    private boolean savedActive = false;
    private boolean savedPaused = false;
    private byte savedMode = 127;
    private byte savedScoreBase = 0;
    private byte savedScoreExtra = 0;
    private byte savedSlot14 = -128;
    public boolean hasSnapshot = false;
    public boolean hasSlotSnapshot = false;
    /**
     * Fixed at construction and never above 12; it sizes both the main arrays and the bank arrays.
     */
    public final byte capacity;
    public RecentBuffer(int slotCount, int historyCapacity) {
        this.slots = new byte[slotCount];
        // Any request above 12 is capped, so 20 gives 12 and 5 stays 5; reset then starts the
        // buffer with no entries, every slot at -128 and mode 127.
        this.capacity = (byte)(historyCapacity > 12 ? 12 : historyCapacity);
        this.reset();
    }

    public void deselectAll() {
        int i = 0;
        try {
            // While the history is empty, count is 0 and the null selected array is never touched.
            while(i < this.count) {
                this.selected[i] = false;
                ++i;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Discards all entries, then seeds a single one only when the source is active or forceSeed is
     * set; because of add's argument order, the source's mode goes into stamps and its scoreBase
     * into weights.
     */
    public void replaceWith(RecentBuffer buffer, byte seedTag, short seedKey, boolean forceSeed) {
        this.clearEntries();
        if(buffer.active || forceSeed) {
            this.add(seedKey, seedTag, buffer.mode, buffer.scoreBase);
        }
    }

    /**
     * part 0 resets everything, part 1 resets only state, entries, bank and snapshots, and part 2
     * resets only slots; any other value does nothing.
     */
    public void resetPart(int part, int keepSlot) {
        if(part == 0 || part == 1) {
            // resetAt clears keepSlot itself, so with part 0 that slot still ends at -128 even
            // though the slot loop below skips it.
            this.resetAt(keepSlot);
            this.clearEntries();
            this.clearAll();
        }
        if(part == 0 || part == 2) {
            int length = this.slots.length;
            int i = 0;
            while(i < length) {
                // With keepSlot -1, no index matches and every slot is cleared.
                if(i != keepSlot) {
                    this.slots[i] = (byte)-128;
                }
                ++i;
            }
        }
    }

    public boolean anySelected() {
        int i = 0;
        try {
            while(i < this.count) {
                if(this.selected[i]) {
                    return true;
                }
                ++i;
            }
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * Reinserts every banked entry at the front of the main history and then discards the bank.
     * Bank entries are walked from newest to oldest, and each one is inserted at index 0, so the
     * oldest banked entry ends first. Example: bank [B2, B1] and main [A] give [B2, A] and then
     * [B1, B2, A].
     */
    public void flushBank() {
        if(this.bankKeys == null) {
            return;
        }
        int i = 0;
        while(i < this.bankCount) {
            if(this.keys == null) {
                this.allocateMain();
            }
            // Shifts the whole array by capacity-1 no matter what count is; when the history is
            // already full, the entry in the last index is dropped.
            System.arraycopy(this.keys, 0, this.keys, 1, this.capacity - 1);
            System.arraycopy(this.tags, 0, this.tags, 1, this.capacity - 1);
            System.arraycopy(this.stamps, 0, this.stamps, 1, this.capacity - 1);
            System.arraycopy(this.weights, 0, this.weights, 1, this.capacity - 1);
            System.arraycopy(this.selected, 0, this.selected, 1, this.capacity - 1);
            this.keys[0] = this.bankKeys[i];
            this.tags[0] = this.bankTags[i];
            this.stamps[0] = this.bankStamps[i];
            this.weights[0] = this.bankWeights[i];
            // Selection is not banked, so restored entries always come back unselected.
            this.selected[0] = false;
            if(this.count < this.capacity) {
                ++this.count;
            }
            ++i;
        }
        this.bankCount = 0;
        this.bankKeys = null;
        this.bankTags = null;
        this.bankStamps = null;
        this.bankWeights = null;
    }

    /**
     * Without a pending snapshot the state falls back to the defaults: inactive, unpaused and mode
     * 127 with zero scores. Restoring also resets the saved fields to their defaults, so the next
     * saveState records a fresh snapshot. The dirty flag is not part of the snapshot.
     */
    public void restoreSnapshot() {
        if(!this.hasSnapshot) {
            this.active = false;
            this.paused = false;
            this.resetMode();
            return;
        }
        this.active = this.savedActive;
        this.savedActive = false;
        this.paused = this.savedPaused;
        this.savedPaused = false;
        this.mode = this.savedMode;
        this.savedMode = 127;
        this.scoreBase = this.savedScoreBase;
        this.savedScoreBase = 0;
        this.scoreExtra = this.savedScoreExtra;
        this.savedScoreExtra = 0;
        this.hasSnapshot = false;
    }

    /**
     * removeKey always takes the highest matching index, so repeated removal leaves only the
     * earliest entry whose tag equals key.
     */
    public void keepSingle(byte key) {
        while(this.countKey(key) > 1) {
            this.removeKey(key);
        }
    }

    /**
     * Stores the value little-endian in two slots: 0x1234 becomes slots[pos]=0x34 and
     * slots[pos+1]=0x12. pos+1 must be within slots.
     */
    public void writeShort(int pos, short value) {
        this.slots[pos] = (byte)(value & 255);
        this.slots[pos + 1] = (byte)(value >>> 8 & 255);
    }

    public void clearDirty() {
        this.dirty = false;
    }

    public void clearSlotAt(int pos) {
        this.slots[pos] = (byte)-128;
    }

    public void resetMode() {
        this.setMode((byte)127);
    }

    /**
     * Passing -1 as pos skips the slot; the dirty flag is cleared only when a slot is actually
     * cleared.
     */
    public void clearSlot(int pos, boolean full) {
        if(pos != -1) {
            this.clearSlotAt(pos);
            this.clearDirty();
        }
        if(full) {
            this.active = false;
            this.paused = false;
            this.resetMode();
        }
    }

    /**
     * The third argument is stored in stamps and the fourth in weights, because addEntry writes
     * its weight parameter into stamps.
     */
    public byte add(short key, byte tag, byte weight, byte stamp) {
        return this.addEntry(key, tag, weight, stamp, false, false);
    }

    public void reset() {
        this.resetPart(0, -1);
    }

    public boolean hasBank() {
        return this.bankCount > 0;
    }

    public void copyFromRange(RecentBuffer buffer, int scope, int slotPos) {
        this.copyFromMasked(buffer, scope, slotPos, -1);
    }

    /**
     * Slot 14 has its own one-deep snapshot, separate from saveState; without one, the slot is
     * cleared to -128. Both methods need slots to have at least 15 elements.
     */
    public void restoreSlot14() {
        if(!this.hasSlotSnapshot) {
            this.slots[14] = (byte)-128;
            return;
        }
        this.slots[14] = this.savedSlot14;
        this.savedSlot14 = (byte)-128;
        this.hasSlotSnapshot = false;
    }

    /**
     * Only the first call after a restore records anything; later calls are ignored until
     * restoreSnapshot consumes the snapshot.
     */
    public void saveState() {
        if(this.hasSnapshot) {
            return;
        }
        this.savedActive = this.active;
        this.savedPaused = this.paused;
        this.savedMode = this.mode;
        this.savedScoreBase = this.scoreBase;
        this.savedScoreExtra = this.scoreExtra;
        this.hasSnapshot = true;
    }

    /**
     * Only selected entries change, and results are clamped to 0..31; for example, 29 with delta 5
     * gives 31, and 2 with delta -5 gives 0.
     */
    public void adjustWeights(int delta) {
        int i = 0;
        while(i < this.count) {
            if(this.selected[i]) {
                int weight = this.weights[i] + delta;
                if(weight > 31) {
                    weight = 31;
                } else if(weight < 0) {
                    weight = 0;
                }
                this.weights[i] = (byte)weight;
            }
            ++i;
        }
    }

    public void clearSlotPair(int pos) {
        this.slots[pos] = (byte)-128;
        this.slots[pos + 1] = (byte)-128;
    }

    /**
     * Copies everything, meaning state, entries and all slots, with no slot excluded.
     */
    public void copyFrom(RecentBuffer buffer) {
        this.copyFromRange(buffer, 0, -1);
    }

    public void saveSlot14() {
        if(this.hasSlotSnapshot) {
            return;
        }
        this.savedSlot14 = this.slots[14];
        this.hasSlotSnapshot = true;
    }

    /**
     * Changing the mode always zeroes both score fields.
     */
    public void setMode(byte value) {
        this.mode = value;
        this.scoreBase = 0;
        this.scoreExtra = 0;
    }

    public void copySlot(RecentBuffer buffer, int pos) {
        this.slots[pos] = buffer.slots[pos];
    }

    /**
     * If the arrays are ever shorter than count, the exception makes the result 0 rather than a
     * partial count.
     */
    public int countSelected() {
        int result = 0;
        try {
            int i = 0;
            while(i < this.count) {
                if(this.selected[i]) {
                    ++result;
                }
                ++i;
            }
            return result;
        } catch(Exception e) {
            return 0;
        }
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean toggleDirty() {
        // Flips the flag and returns its new value.
        return this.dirty ^= true;
    }

    public void removeKey(byte key) {
        int index = this.lastIndexOfKey(key);
        if(index == -1) {
            return;
        }
        this.removeAt(index);
    }

    /**
     * Drops both snapshots and the whole bank; it leaves live state, entries and slots alone.
     */
    public void clearAll() {
        this.savedActive = false;
        this.savedPaused = false;
        this.savedMode = 127;
        this.savedScoreBase = 0;
        this.savedScoreExtra = 0;
        this.savedSlot14 = (byte)-128;
        this.hasSlotSnapshot = false;
        this.hasSnapshot = false;
        this.bankCount = 0;
        this.bankKeys = null;
        this.bankTags = null;
        this.bankStamps = null;
        this.bankWeights = null;
    }

    /**
     * With clearMain set, every main entry with this tag is removed first. Then the first bank
     * match is always removed from the bank. It is re-added to the end of the main history only if
     * no main entry with that tag remains. That re-add does not bank anything it displaces from a
     * full history.
     */
    public void evict(byte key, boolean clearMain) {
        if(clearMain) {
            int index = this.lastIndexOfKey(key);
            while(index != -1) {
                this.removeAt(index);
                index = this.lastIndexOfKey(key);
            }
        }
        int bankIndex = this.findInBank(key);
        if(bankIndex == -1) {
            return;
        }
        int index = this.lastIndexOfKey(key);
        if(index == -1) {
            // The banked stamp is passed in addEntry's weight position, which writes it to stamps,
            // so stamps and weights keep their meaning.
            this.addEntry(this.bankKeys[bankIndex], this.bankTags[bankIndex], this.bankStamps[bankIndex], this.bankWeights[bankIndex], false, false);
            this.removeFromBank(bankIndex);
        } else {
            this.removeFromBank(bankIndex);
        }
    }

    /**
     * Inverse of writeShort: the high byte keeps its sign and the low byte is masked. For example,
     * slots 0xFE and 0xFF read back as -2.
     */
    public short readShort(int pos) {
        return (short)(this.slots[pos + 1] << 8 | this.slots[pos] & 255);
    }

    /**
     * Matching uses tags. The target entry is first moved to the last index. If some entry already
     * carries the replacement tag, it is copied into the bank and also stays in main. Only then is
     * the moved entry retagged. If target equals replacement, the moved entry itself is the one
     * banked.
     */
    public void replaceKey(byte target, byte replacement) {
        int index = this.lastIndexOfKey(target);
        if(index == -1) {
            return;
        }
        index = this.swapWithLast(index);
        int duplicate = this.lastIndexOfKey(replacement);
        if(duplicate != -1) {
            this.pushBank(duplicate);
        }
        this.tags[index] = replacement;
    }

    /**
     * Keys of selected entries are clamped to 1..128; for example, 126 with delta 5 gives 128.
     */
    public void adjustKeys(int delta) {
        int i = 0;
        while(i < this.count) {
            if(this.selected[i]) {
                int key = this.keys[i] + delta;
                if(key > 128) {
                    key = 128;
                } else if(key < 1) {
                    key = 1;
                }
                this.keys[i] = (short)key;
            }
            ++i;
        }
    }

    /**
     * Stamps of selected entries are clamped to 1..127.
     */
    public void adjustStamps(int delta) {
        int i = 0;
        while(i < this.count) {
            if(this.selected[i]) {
                int stamp = this.stamps[i] + delta;
                if(stamp > 127) {
                    stamp = 127;
                } else if(stamp < 1) {
                    stamp = 1;
                }
                this.stamps[i] = (byte)stamp;
            }
            ++i;
        }
    }

    /**
     * Compares against tags, despite its name, and scans from the newest entry down, so it returns
     * the highest matching index or -1.
     */
    public int lastIndexOfKey(byte key) {
        try {
            int i = this.count - 1;
            while(i >= 0) {
                if(key == this.tags[i]) {
                    return i;
                }
                --i;
            }
            return -1;
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Shifts later bank entries down over bankIndex. Once the bank is empty, its arrays are
     * dropped so that hasBank and findInBank see no bank.
     */
    public void removeFromBank(int bankIndex) {
        int plus1Idx = bankIndex + 1;
        try {
            System.arraycopy(this.bankKeys, plus1Idx, this.bankKeys, bankIndex, this.capacity - plus1Idx);
            System.arraycopy(this.bankTags, plus1Idx, this.bankTags, bankIndex, this.capacity - plus1Idx);
            System.arraycopy(this.bankStamps, plus1Idx, this.bankStamps, bankIndex, this.capacity - plus1Idx);
            System.arraycopy(this.bankWeights, plus1Idx, this.bankWeights, bankIndex, this.capacity - plus1Idx);
            --this.bankCount;
            if(this.bankCount != 0) {
                return;
            }
            this.bankKeys = null;
            this.bankTags = null;
            this.bankStamps = null;
            this.bankWeights = null;
        } catch(Exception e) {
        }
    }

    public void copyShortAt(RecentBuffer buffer, int pos) {
        this.writeShort(pos, buffer.readShort(pos));
    }

    /**
     * Shifts every later entry down by one, leaving the last element duplicated past count. When
     * the history becomes empty, the arrays are dropped and addEntry allocates them again.
     */
    public void removeAt(int index) {
        int nextIndex = index + 1;
        try {
            System.arraycopy(this.keys, nextIndex, this.keys, index, this.capacity - nextIndex);
            System.arraycopy(this.tags, nextIndex, this.tags, index, this.capacity - nextIndex);
            System.arraycopy(this.stamps, nextIndex, this.stamps, index, this.capacity - nextIndex);
            System.arraycopy(this.weights, nextIndex, this.weights, index, this.capacity - nextIndex);
            System.arraycopy(this.selected, nextIndex, this.selected, index, this.capacity - nextIndex);
            --this.count;
            if(this.count != 0) {
                return;
            }
            this.keys = null;
            this.tags = null;
            this.stamps = null;
            this.weights = null;
            this.selected = null;
        } catch(Exception e) {
        }
    }

    /**
     * scope 0 copies state, entries and slots, scope 1 copies only state and entries, and scope 2
     * copies only slots. In scope 1, only clearSlot is copied from the source. In scope 2, every
     * slot except clearSlot and preserveSlot is copied.
     */
    public void copyFromMasked(RecentBuffer buffer, int scope, int clearSlot, int preserveSlot) {
        if(scope == 0 || scope == 1) {
            this.active = buffer.active;
            this.paused = buffer.paused;
            this.mode = buffer.mode;
            this.scoreBase = buffer.scoreBase;
            this.scoreExtra = buffer.scoreExtra;
            if(clearSlot != -1) {
                this.slots[clearSlot] = buffer.slots[clearSlot];
            }
            // Entries are rebuilt through add, so selection flags come out false. The bank and
            // snapshots of this buffer are left unchanged.
            this.clearEntries();
            int i = 0;
            while(i < buffer.count) {
                this.add(buffer.keys[i], buffer.tags[i], buffer.stamps[i], buffer.weights[i]);
                ++i;
            }
        }
        if(scope == 0 || scope == 2) {
            int length = this.slots.length;
            int i = 0;
            while(i < length) {
                if(i != clearSlot && i != preserveSlot) {
                    this.slots[i] = buffer.slots[i];
                }
                ++i;
            }
        }
    }

    /**
     * Exchanges all five fields of index with those of the last valid entry and returns count-1 as
     * the entry's new position; count must be above 0.
     */
    int swapWithLast(int index) {
        int lastIndex = this.count - 1;
        short keySnapshot = this.keys[lastIndex];
        byte tagSnapshot = this.tags[lastIndex];
        byte stampSnapshot = this.stamps[lastIndex];
        byte weightSnapshot = this.weights[lastIndex];
        boolean selectedSnapshot = this.selected[lastIndex];
        this.keys[lastIndex] = this.keys[index];
        this.tags[lastIndex] = this.tags[index];
        this.stamps[lastIndex] = this.stamps[index];
        this.weights[lastIndex] = this.weights[index];
        this.selected[lastIndex] = this.selected[index];
        this.keys[index] = keySnapshot;
        this.tags[index] = tagSnapshot;
        this.stamps[index] = stampSnapshot;
        this.weights[index] = weightSnapshot;
        this.selected[index] = selectedSnapshot;
        return lastIndex;
    }

    public boolean toggleSelected(int index) {
        return this.selected[index] ^= true;
    }

    /**
     * Appends when there is room and returns -1. When the history is full, it can copy the oldest
     * entry to the bank, then drops the oldest entry, shifts the rest down and writes the new
     * entry in the last index, returning the dropped tag. The weight parameter is stored in stamps
     * and stamp in weights.
     */
    public byte addEntry(short key, byte tag, byte weight, byte stamp, boolean selectedState, boolean saveBank) {
        byte evictedTag = (byte)-1;
        try {
            if(this.keys == null) {
                this.allocateMain();
            }
            if(this.count < this.capacity) {
                this.keys[this.count] = key;
                this.tags[this.count] = tag;
                this.stamps[this.count] = weight;
                this.weights[this.count] = stamp;
                this.selected[this.count] = selectedState;
                ++this.count;
                return evictedTag;
            }
            if(saveBank) {
                this.pushBank(0);
            }
            evictedTag = this.tags[0];
            System.arraycopy(this.keys, 1, this.keys, 0, this.count - 1);
            System.arraycopy(this.tags, 1, this.tags, 0, this.count - 1);
            System.arraycopy(this.stamps, 1, this.stamps, 0, this.count - 1);
            System.arraycopy(this.weights, 1, this.weights, 0, this.count - 1);
            System.arraycopy(this.selected, 1, this.selected, 0, this.count - 1);
            this.keys[this.count - 1] = key;
            this.tags[this.count - 1] = tag;
            this.stamps[this.count - 1] = weight;
            this.weights[this.count - 1] = stamp;
            this.selected[this.count - 1] = selectedState;
        } catch(Exception ignored) {
        }
        return evictedTag;
    }

    /**
     * Copies main entry mainIndex to bank index 0 without removing it from main. Once bankCount
     * reaches capacity, the oldest banked entry falls off the end.
     */
    public void pushBank(int mainIndex) {
        if(this.bankKeys == null) {
            this.bankCount = 0;
            this.bankKeys = new short[this.capacity];
            this.bankTags = new byte[this.capacity];
            this.bankStamps = new byte[this.capacity];
            this.bankWeights = new byte[this.capacity];
        }
        System.arraycopy(this.bankKeys, 0, this.bankKeys, 1, this.capacity - 1);
        System.arraycopy(this.bankTags, 0, this.bankTags, 1, this.capacity - 1);
        System.arraycopy(this.bankStamps, 0, this.bankStamps, 1, this.capacity - 1);
        System.arraycopy(this.bankWeights, 0, this.bankWeights, 1, this.capacity - 1);
        this.bankKeys[0] = this.keys[mainIndex];
        this.bankTags[0] = this.tags[mainIndex];
        this.bankStamps[0] = this.stamps[mainIndex];
        this.bankWeights[0] = this.weights[mainIndex];
        if(this.bankCount < this.capacity) {
            ++this.bankCount;
        }
    }

    public void clearEntries() {
        this.count = 0;
        this.keys = null;
        this.tags = null;
        this.stamps = null;
        this.weights = null;
        this.selected = null;
    }

    /**
     * Copies state, saved values, dirty, slots and entries together with their selection. The
     * hasSnapshot and hasSlotSnapshot flags and the bank are not copied, so the clone starts with
     * both flags false and no bank.
     */
    public RecentBuffer copy() {
        RecentBuffer clone = new RecentBuffer(this.slots.length, this.capacity);
        clone.active = this.active;
        clone.paused = this.paused;
        clone.mode = this.mode;
        clone.scoreBase = this.scoreBase;
        clone.scoreExtra = this.scoreExtra;
        clone.savedActive = this.savedActive;
        clone.savedPaused = this.savedPaused;
        clone.savedMode = this.savedMode;
        clone.savedScoreBase = this.savedScoreBase;
        clone.savedScoreExtra = this.savedScoreExtra;
        clone.savedSlot14 = this.savedSlot14;
        clone.dirty = this.dirty;
        System.arraycopy(this.slots, 0, clone.slots, 0, this.slots.length);
        if(this.count > 0) {
            int i = 0;
            while(i < this.count) {
                clone.addEntry(this.keys[i], this.tags[i], this.stamps[i], this.weights[i], this.selected[i], false);
                ++i;
            }
        }
        return clone;
    }

    /**
     * Clears the given slot; -1 leaves all slots alone.
     */
    private void resetAt(int keepIndex) {
        this.active = false;
        this.paused = false;
        this.resetMode();
        this.clearDirty();
        if(keepIndex != -1) {
            this.clearSlotAt(keepIndex);
        }
    }

    // Counts matches among the first count entries of the main tags.
    private int countKey(byte key) {
        int result = 0;
        try {
            int i = 0;
            while(i < this.count) {
                if(key == this.tags[i]) {
                    ++result;
                }
                ++i;
            }
        } catch(Exception e) {
        }
        return result;
    }

    /**
     * Returns the first, newest match by tag among banked entries, or -1 when there is no bank.
     */
    private int findInBank(byte key) {
        if(this.bankTags == null) {
            return -1;
        }
        try {
            int i = 0;
            while(i < this.bankCount) {
                if(key == this.bankTags[i]) {
                    return i;
                }
                ++i;
            }
        } catch(Exception ignored) {
        }
        return -1;
    }

    private void allocateMain() {
        this.keys = new short[this.capacity];
        this.tags = new byte[this.capacity];
        this.stamps = new byte[this.capacity];
        this.weights = new byte[this.capacity];
        this.selected = new boolean[this.capacity];
    }

    /**
     * Unlike lastIndexOfKey, returns the lowest, oldest index whose tag matches.
     */
    public int indexOfKey(byte key) {
        try {
            int i = 0;
            while(i < this.count) {
                if(key == this.tags[i]) {
                    return i;
                }
                ++i;
            }
        } catch(Exception ignored) {
        }
        return -1;
    }
}
