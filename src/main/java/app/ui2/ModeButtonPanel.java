/*
 * Drives a grid of twelve slot buttons and three number displays. applyMode maps a mode number to
 * one slot and repaints all twelve slots, so that slot alone gets its highlight drawable and its
 * virtual-on flag; it does this at once on the calling thread. setLabelsActive stores a flag and
 * posts labelUpdater, which swaps all twelve captions between the active and default label sets
 * when it runs. The three number setters format an int and write it straight to titleText,
 * valueText or valueDisplay.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * <p>Panel with twelve slot buttons, one of which is highlighted
 * according to the selected mode, two label sets for these buttons
 * and a few value displays.</p>
 */
public abstract class ModeButtonPanel extends BasePanel {

    public View contentPanel;
    /**
     * Receives the unpadded decimal text from setValueText.
     */
    public DynamicTextView titleText;
    /**
     * Receives the zero-padded text from setTwoDigitValue.
     */
    public DynamicTextView valueText;

    public VerticalSeekBar volumeSlider;
    public VerticalSeekBar levelSlider;

    public CustomButton confirmButton;

    /**
     * Slots 1 to 12 are addressed one by one by field name in every applyMode case and in both
     * labelUpdater branches, so adding or removing a slot means editing each of those places.
     */
    public CustomButton slotButton1;
    public CustomButton slotButton2;
    public CustomButton slotButton3;
    public CustomButton slotButton4;
    public CustomButton slotButton5;
    public CustomButton slotButton6;
    public CustomButton slotButton7;
    public CustomButton slotButton8;
    public CustomButton slotButton9;
    public CustomButton slotButton10;
    public CustomButton slotButton11;
    public CustomButton slotButton12;

    public CustomButton modeButton1;
    public CustomButton modeButton2;
    public CustomButton modeButton3;
    public CustomButton modeButton4;

    /**
     * Shows the setSignedValue output; setLabelsActive also posts its caption update through this
     * view, although the update changes only the slot buttons.
     */
    public DynamicTextView valueDisplay;
    public CustomButton resetButton;

    /**
     * Sized twelve; every entry is null until assigned from outside.
     */
    public ToggleButtonControl[] toggleRows = new ToggleButtonControl[12];

    /**
     * Resting backgrounds of slots 1 to 7, with H for slot 1 through N for slot 7; applyMode gives
     * each of these slots this drawable whenever it is not the mode's highlighted slot.
     */
    public Drawable defaultBackgroundH;
    public Drawable defaultBackgroundI;
    public Drawable defaultBackgroundJ;
    public Drawable defaultBackgroundK;
    public Drawable defaultBackgroundL;
    public Drawable defaultBackgroundM;
    public Drawable defaultBackgroundN;

    /**
     * Highlight backgrounds for slots 1 to 7, same letter-to-slot order; applyMode hands out at
     * most one of them per call.
     */
    public Drawable activeBackgroundH;
    public Drawable activeBackgroundI;
    public Drawable activeBackgroundJ;
    public Drawable activeBackgroundK;
    public Drawable activeBackgroundL;
    public Drawable activeBackgroundM;
    public Drawable activeBackgroundN;

    /**
     * Resting backgrounds of slots 8 to 12, with O for slot 8 through S for slot 12; these slots
     * take an off drawable in every case except the one that highlights them.
     */
    public Drawable offBackgroundO;
    public Drawable offBackgroundP;
    public Drawable offBackgroundQ;
    public Drawable offBackgroundR;
    public Drawable offBackgroundS;

    /**
     * Highlight backgrounds for slots 8 to 12, used in place of the off drawable of the selected
     * slot.
     */
    public Drawable altBackgroundO;
    public Drawable altBackgroundP;
    public Drawable altBackgroundQ;
    public Drawable altBackgroundR;
    public Drawable altBackgroundS;

    /**
     * Captions for slots 1 to 12 in letter order, H for slot 1 through S for slot 12, shown while
     * labelsActive is true.
     */
    public CharSequence activeLabelH;
    public CharSequence activeLabelI;
    public CharSequence activeLabelJ;
    public CharSequence activeLabelK;
    public CharSequence activeLabelL;
    public CharSequence activeLabelM;
    public CharSequence activeLabelN;
    public CharSequence activeLabelO;
    public CharSequence activeLabelP;
    public CharSequence activeLabelQ;
    public CharSequence activeLabelR;
    public CharSequence activeLabelS;

    /**
     * Captions for the same twelve slots in the same letter order, shown while labelsActive is
     * false.
     */
    public CharSequence defaultLabelH;
    public CharSequence defaultLabelI;
    public CharSequence defaultLabelJ;
    public CharSequence defaultLabelK;
    public CharSequence defaultLabelL;
    public CharSequence defaultLabelM;
    public CharSequence defaultLabelN;
    public CharSequence defaultLabelO;
    public CharSequence defaultLabelP;
    public CharSequence defaultLabelQ;
    public CharSequence defaultLabelR;
    public CharSequence defaultLabelS;

    /**
     * Read by labelUpdater when it runs, so the caption set shown follows the last setLabelsActive
     * call made before the post is handled.
     */
    boolean labelsActive;

    private Runnable labelUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run rewrites all twelve captions from one set, so the slots never show a mix of
            // active and default labels.
            if (labelsActive) {
                slotButton1.setText(activeLabelH);
                slotButton2.setText(activeLabelI);
                slotButton3.setText(activeLabelJ);
                slotButton4.setText(activeLabelK);
                slotButton5.setText(activeLabelL);
                slotButton6.setText(activeLabelM);
                slotButton7.setText(activeLabelN);
                slotButton8.setText(activeLabelO);
                slotButton9.setText(activeLabelP);
                slotButton10.setText(activeLabelQ);
                slotButton11.setText(activeLabelR);
                slotButton12.setText(activeLabelS);
            }
            else {
                // Mirrors the active branch slot for slot; keep both branches in step when
                // changing a slot.
                slotButton1.setText(defaultLabelH);
                slotButton2.setText(defaultLabelI);
                slotButton3.setText(defaultLabelJ);
                slotButton4.setText(defaultLabelK);
                slotButton5.setText(defaultLabelL);
                slotButton6.setText(defaultLabelM);
                slotButton7.setText(defaultLabelN);
                slotButton8.setText(defaultLabelO);
                slotButton9.setText(defaultLabelP);
                slotButton10.setText(defaultLabelQ);
                slotButton11.setText(defaultLabelR);
                slotButton12.setText(defaultLabelS);
            }
        }
    };

    /**
     * Highlights the slot button that belongs to the given mode;
     * unknown modes leave the buttons unchanged.
     */
    public void applyMode(int mode) {
        // Every handled case resets all twelve backgrounds and all twelve virtual-on flags, so the
        // slot lit by the previous mode is cleared without remembering which one it was. Mode
        // numbers are not slot numbers: 4 lights slot 1 and 16 lights slot 3, for example. Modes
        // 0, 1, 13, 14 and 15, negative values and values above 16 fall to default.
        switch (mode) {
            // Mode 2 lights slot 7 with activeBackgroundN; slots 1 to 6 get default drawables and
            // slots 8 to 12 keep their off drawables.
            case 2:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(activeBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                // In each case exactly one slot is set virtual-on, the same slot given the
                // highlight background; editing one list without the other would separate the look
                // from the flag.
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(true);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 3 lights slot 4 with activeBackgroundK; every other slot takes its resting
            // drawable.
            case 3:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(activeBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(true);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 4 lights slot 1, the first slot in the grid, with activeBackgroundH.
            case 4:
                slotButton1.setBackground(activeBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(true);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 5 lights slot 8, the first slot of the off/alt group, so the highlight is
            // altBackgroundO rather than an active drawable.
            case 5:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(altBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(true);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 6 lights slot 5 with activeBackgroundL.
            case 6:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(activeBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(true);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 7 lights slot 10 by swapping offBackgroundQ for altBackgroundQ.
            case 7:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(altBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(true);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 8 lights slot 2 with activeBackgroundI.
            case 8:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(activeBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(true);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 9 lights slot 12, the last slot, through altBackgroundS.
            case 9:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(altBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(true);
                break;
            // Mode 10 lights slot 9 through altBackgroundP.
            case 10:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(altBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(true);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 11 lights slot 11 through altBackgroundR; this is the only case in which the
            // mode number and the slot number match.
            case 11:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(altBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(true);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 12 lights slot 6 with activeBackgroundM.
            case 12:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(defaultBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(activeBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(true);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            // Mode 16 lights slot 3 with activeBackgroundJ; there are no cases for 13 to 15, so
            // those modes change nothing.
            case 16:
                slotButton1.setBackground(defaultBackgroundH);
                slotButton2.setBackground(defaultBackgroundI);
                slotButton3.setBackground(activeBackgroundJ);
                slotButton4.setBackground(defaultBackgroundK);
                slotButton5.setBackground(defaultBackgroundL);
                slotButton6.setBackground(defaultBackgroundM);
                slotButton7.setBackground(defaultBackgroundN);
                slotButton8.setBackground(offBackgroundO);
                slotButton9.setBackground(offBackgroundP);
                slotButton10.setBackground(offBackgroundQ);
                slotButton11.setBackground(offBackgroundR);
                slotButton12.setBackground(offBackgroundS);

                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(true);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                slotButton8.setVirtualOn(false);
                slotButton9.setVirtualOn(false);
                slotButton10.setVirtualOn(false);
                slotButton11.setVirtualOn(false);
                slotButton12.setVirtualOn(false);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike applyMode, this does not touch the buttons itself; the captions change only when the
     * posted labelUpdater runs. There is no change check, so every call posts.
     */
    public void setLabelsActive(boolean active) {
        labelsActive = active;
        valueDisplay.post(labelUpdater);
    }

    /**
     * Pads single-digit values with a leading zero.
     */
    public void setTwoDigitValue(int value) {
        String text = String.valueOf(value);

        // Pads to at least two characters: 7 becomes "07" and 0 becomes "00", while 42 and 123 are
        // left as they are. A negative one-digit value already has two characters, so -5 stays
        // "-5".
        if (text.length() < 2) {
            text = "0" + text;
        }
        // Written at once on the calling thread, not posted like the caption update.
        valueText.setText(text);
    }

    public void setValueText(int value) {
        String text = String.valueOf(value);

        // Plain decimal with no padding, so 7 shows as "7" and -12 as "-12".
        titleText.setText(text);
    }

    public void setSignedValue(int value) {
        final String dashText = "-";
        String text;

        // Any negative value shows a lone dash in place of its digits. For example, -3 shows "-",
        // 4 shows "04" and 15 shows "15".
        if (value < 0) {
            text = dashText;
        }
        else {
            text = String.valueOf(value);

            if (text.length() < 2) {
                text = "0" + text;
            }
        }
        valueDisplay.setText(text);
    }
}
