/*
 * Tracks which slot the panel shows, by index and type with -1 meaning none. It switches the
 * container between visible and invisible and posts a prefixed number to the pad button.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;

public class SlotPanel extends BasePanel {
    public View container;
    boolean visible = false;
    public ReleaseAwarePaddingButton padButton;
    /**
     * -1 in slotIndex and slotType means no slot is assigned; clearSlot restores both.
     */
    public int slotIndex = -1;
    public byte slotType = -1;
    String pendingText;
    public String prefix;

    public LabelButtonState[] labelButtons;

    private Runnable textRunnable = new Runnable() {
        @Override
        public void run() {
            padButton.setText(pendingText);
        }
    };

    public void setSlot(int slotIndex, byte slotType) {
        this.slotIndex = slotIndex;
        this.slotType = slotType;
    }

    public void clearSlot() {
        this.slotIndex = -1;
        this.slotType = -1;
    }

    /**
     * When the container is null, it returns before storing the flag, so a later call with the
     * same value still tries again. INVISIBLE hides the container but keeps its layout space.
     */
    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            if (container == null) return;
            this.visible = visible;
            if (visible) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With prefix "P" and number 3, the button shows "P3". A null prefix skips both the text and
     * the post.
     */
    public void setNumberedText(int number) {
        if (prefix != null) {
            this.pendingText = prefix + String.valueOf(number);
            this.padButton.post(this.textRunnable);
        }
    }
}
