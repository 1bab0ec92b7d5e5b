/*
 * Keeps the display state of one sampler slot panel and pushes it into Android views. Public entry
 * points (bindSample, setState, setToggleChecked, showHeader, showContent, setPressKeyIndex and
 * updateLabels) first write fields and then post one of five Runnables through a view. Each
 * Runnable reads those fields when it runs on the UI thread, not when it was posted, so it always
 * applies the latest values. bindSample turns a Frame's VoiceSettings into label strings that
 * labelsRunnable copies into the text views. setState feeds applyState, which sets button
 * backgrounds, the single virtually-on button, the enabled groups and the toggle text for state
 * codes 0 to 11. The view, drawable and text fields are public and are used without null checks,
 * so they must be assigned before any posted Runnable runs.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

import app.sequencer.Frame;
import app.util.TextSpacing;
import plugin.Annotation;
import synth.VoiceSettings;
import sampler.PitchUtil;

/**
 * Панель управления слотом.
 *
 * Отображает параметры выбранного слота и имя назначенного сэмпла.
 */
public class SlotControlView extends BasePanel {

    /**
     * Set only by the constructor. Its one use here is as the second argument to
     * TextSpacing.abbreviate when building the name label, and it is independent of the idx passed
     * to bindSample.
     */
    private int slotIndex;

    /**
     * Last checked value handed to toggleRunnable. It starts false, and setToggleChecked compares
     * against it so that a repeated equal request posts nothing.
     */
    public boolean checked;
    /**
     * Read by headerRunnable: true hides contentView and shows emptyView. headerMode picks the
     * header text only for 0 and 1.
     */
    public boolean headerShown;
    public int headerMode;
    /**
     * Written by setState and read by stateRunnable. pressKeyIndex is written by setPressKeyIndex
     * and read by pressHintRunnable.
     */
    int stateCode;
    int pressKeyIndex;
    boolean shiftDown;
    boolean ctrlDown;
    /**
     * Toggle button texts chosen by applyState: firstText for state 0, normalText for 1, 2, 3, 7
     * and 8, pressedText for 4, 5 and 6, disabledText for 9, and warningText for 10 and 11.
     */
    public CharSequence warningText;
    public CharSequence firstText;
    public CharSequence normalText;
    public CharSequence pressedText;
    public CharSequence disabledText;
    /**
     * headerTextA is shown for headerMode 0 and headerTextB for headerMode 1.
     */
    public CharSequence headerTextA;
    public CharSequence headerTextB;
    /**
     * Candidates returned by getLabelText and stored in shapeText.
     */
    public CharSequence textSlotDefault;
    public CharSequence textSlot0;
    public CharSequence textSlot1;
    public CharSequence textSlot2;
    public CharSequence textSlot3;
    public CharSequence textSlot4;
    public CharSequence textSlot5;
    public CharSequence textSlotA;
    public CharSequence textSlotB;
    /**
     * Label strings filled by bindSample and copied one-to-one into the matching views by
     * labelsRunnable. indexText goes to indexView and nameText to titleView.
     */
    public String nameText;
    public CharSequence indexText;
    public String percentText;
    public String ctsText;
    public String gainText;
    public String pitchText;
    public String lowText;
    public String highText;
    public String velocityText;
    public String panText;
    public CharSequence shapeText;
    public String detailText;
    public String extraText;

    public DynamicTextView titleView;
    public DynamicTextView headerView;

    /**
     * textBackground is used on the toggle in states 4, 5, 6 and 9; normalTextBackground in every
     * other handled state. keyOnBackground is used on mainButton only in state 0, and
     * keyOffBackground in states 1 to 11.
     */
    public Drawable normalTextBackground;
    public Drawable textBackground;
    public Drawable keyOnBackground;
    public Drawable keyOffBackground;
    /**
     * Suffixes L to V map in order to button1 to button11. The off set is used only in state 0
     * when flag1 is false. In state n from 1 to 11, button n gets its altOn drawable and every
     * other button gets its on drawable.
     */
    public Drawable offBackgroundL;
    public Drawable offBackgroundM;
    public Drawable offBackgroundN;
    public Drawable offBackgroundO;
    public Drawable offBackgroundP;
    public Drawable offBackgroundQ;
    public Drawable offBackgroundR;
    public Drawable offBackgroundS;
    public Drawable offBackgroundT;
    public Drawable offBackgroundU;
    public Drawable offBackgroundV;
    public Drawable onBackgroundL;
    public Drawable onBackgroundM;
    public Drawable onBackgroundN;
    public Drawable onBackgroundO;
    public Drawable onBackgroundP;
    public Drawable onBackgroundQ;
    public Drawable onBackgroundR;
    public Drawable onBackgroundS;
    public Drawable onBackgroundT;
    public Drawable onBackgroundU;
    public Drawable onBackgroundV;
    public Drawable altOnBackgroundL;
    public Drawable altOnBackgroundM;
    public Drawable altOnBackgroundN;
    public Drawable altOnBackgroundO;
    public Drawable altOnBackgroundP;
    public Drawable altOnBackgroundQ;
    public Drawable altOnBackgroundR;
    public Drawable altOnBackgroundS;
    public Drawable altOnBackgroundT;
    public Drawable altOnBackgroundU;
    public Drawable altOnBackgroundV;

    /**
     * Receives text, line count, background and force-normal flag from applyState and its checked
     * value from toggleRunnable.
     */
    public CustomToggleButton toggleButton;

    /**
     * bottomButtonA with rightButton form the right group, and bottomButtonB with leftButton form
     * the left group. button1 to button11 are enabled together by setButtonsEnabled. extraButton
     * is not touched here.
     */
    public CustomButton extraButton;
    public CustomButton bottomButtonB;
    public CustomButton bottomButtonA;
    public CustomButton rightButton;
    public CustomButton leftButton;
    public CustomButton mainButton;
    public CustomButton button1;
    public CustomButton button2;
    public CustomButton button3;
    public CustomButton button4;
    public CustomButton button5;
    public CustomButton button6;
    public CustomButton button7;
    public CustomButton button8;
    public CustomButton button9;
    public CustomButton button10;
    public CustomButton button11;

    /**
     * pitchView, lowView and highView can also show the "Press Key" hint from pressHintRunnable,
     * which stays until labelsRunnable runs again.
     */
    public DynamicTextView indexView;
    public DynamicTextView percentView;
    public DynamicTextView ctsView;
    public DynamicTextView gainView;
    public DynamicTextView pitchView;
    public DynamicTextView lowView;
    public DynamicTextView highView;
    public DynamicTextView velocityView;
    public DynamicTextView panView;
    public DynamicTextView shapeView;
    public DynamicTextView detailView;
    public DynamicTextView extraView;

    /**
     * headerRunnable shows exactly one of contentView and emptyView. separatorView is not touched
     * here.
     */
    public View contentView;
    public View emptyView;
    public View separatorView;

    /**
     * Cached enabled state used to skip redundant setEnabled calls. The constructor sets all three
     * true, so a first request for true does not call setEnabled; the views are treated as
     * starting enabled.
     */
    boolean leftEnabled;
    boolean rightEnabled;
    boolean buttonsEnabled;

    /**
     * Stores only the index and the cached enabled flags. Every view and drawable field is
     * assigned from outside before use.
     */
    public SlotControlView(int idx) {
        leftEnabled = true;
        rightEnabled = true;
        buttonsEnabled = true;
        slotIndex = idx;
    }

    /**
     * Builds a one-based label with a hair space (U+200A). For example, 0 gives "S", hair space,
     * "1", and 9 gives "S", hair space, "10".
     */
    public static String formatSlotName(int i) {
        return "S\u200a" + (i + 1);
    }

    /**
     * Re-posts the current label strings without recomputing them, so the views show whatever
     * bindSample last stored.
     */
    public void updateLabels() {
        titleView.post(labelsRunnable);
    }

    /**
     * Callable from any thread because only the posted Runnable touches views. If two calls arrive
     * before it runs, both posted runs apply the second call's values.
     */
    public void setState(int stateCode, boolean shiftDown, boolean ctrlDown) {
        this.stateCode = stateCode;
        this.shiftDown = shiftDown;
        this.ctrlDown = ctrlDown;
        mainButton.post(stateRunnable);
    }

    /**
     * idx is used only for indexText, for example idx 2 gives "S", hair space, "3:". A null frame
     * sets nameText to "<no sample>" and every value label to "-". s1 starts as "-" and, in the
     * non-null branch, is reused to hold the abbreviated name.
     */
    public void bindSample(Frame frame, int idx) {
        String s1 = "-";
        indexText = formatSlotName(idx) + ":";
        if(frame == null) {
            nameText = "<no sample>";
            percentText = s1;
            gainText = s1;
            ctsText = s1;
            pitchText = s1;
            lowText = s1;
            highText = s1;
            velocityText = s1;
            panText = s1;
            shapeText = s1;
            detailText = s1;
            extraText = s1;
        } else {
            // A missing annotation gives the name "-", which is still passed through abbreviate.
            Annotation annotation = frame.currentValue;
            String smpName = annotation != null? annotation.name : s1;
            VoiceSettings settings = frame.frame;
            s1 = TextSpacing.abbreviate(smpName, slotIndex, "..");
            nameText = s1;
            // For example, curveShape 20 shows 120%, 0 shows 100% and -100 shows 50%. Both branches
            // give 100% at zero. Integer division truncates toward zero, so -51 gives 49 / 2 = 24
            // and shows 74%.
            int k = settings.curveShape;
            // значения выше нуля отображаются напрямую, остальные — в половинном масштабе
            if(k > 0) {
                percentText = String.valueOf(100 + k)  + "%";
            } else {
                percentText = String.valueOf(50 + (k + 100) / 2)  + "%";
            }
            // A byte, so the range is -128 to 127. Positive values get a "+" sign. 3 gives "+3",
            // hair space, "cts"; 0 gives "0", hair space, "cts"; -2 gives "-2", hair space, "cts".
            byte by = settings.rateCode;
            if(by > 0) {
                ctsText = "+" +  String.valueOf(by) + "\u200acts";
            } else {
                ctsText = String.valueOf(by) + "\u200acts";
            }
            // Same sign rule as rateCode, but with no unit. For example, 4 gives "+4", 0 gives "0"
            // and -6 gives "-6".
            byte gain = settings.rateDepth;
            if(gain > 0)
                gainText = "+" + String.valueOf(gain);
            else
                gainText = String.valueOf(gain);
            // The format is note name, thin space, then the raw number in parentheses. For
            // example, attackCode 60 gives the name from PitchUtil followed by " (60)".
            pitchText = PitchUtil.midiToNoteName(settings.attackCode) + "\u2009(" + String.valueOf(settings.attackCode) + ")";
            // Same note-name plus raw-number format as pitchText, built from delayCode.
            lowText = PitchUtil.midiToNoteName(settings.delayCode) + "\u2009(" + String.valueOf(settings.delayCode) + ")";
            // The high label comes from sustainCode, the velocity label from releaseCode and the pan label
            // from levelCode.
            highText = PitchUtil.midiToNoteName(settings.sustainCode) + "\u2009(" + String.valueOf(settings.sustainCode) + ")";
            // Velocity and pan labels are plain decimal numbers with no sign prefix or unit.
            velocityText = String.valueOf(settings.releaseCode);
            panText = String.valueOf(settings.levelCode);
            // Uses the current textSlot fields, so those must be assigned before bindSample for
            // the shape label to be non-null.
            shapeText = getLabelText(settings.mode, settings.targetIndex);
            // Both cut values pass through an int cast before formatting, so the labels show whole
            // numbers only.
            detailText = String.valueOf((int) settings.getLowCut());
            extraText = String.valueOf((int) settings.getHighCut());
        }
        // Posted after every field is set, in both branches, so the Runnable sees a complete set
        // of labels.
        titleView.post(labelsRunnable);
    }

    /**
     * Forces false in states 0, 1, 2, 3, 7, 8, 10 and 11, so the toggle can only become checked in
     * states 4, 5, 6, 9 or an unhandled code. It reads the stateCode field stored by setState,
     * even if stateRunnable has not run yet. For example, with stateCode 4, enable true and
     * checked false, checked becomes true and toggleRunnable is posted.
     */
    public void setToggleChecked(boolean enable) {
        // в этих состояниях переключатель всегда выключен
        if(stateCode == 0 || stateCode == 1 || stateCode == 2 || stateCode == 3 || stateCode == 7 || stateCode == 8 || stateCode == 10 || stateCode == 11)
            enable = false;
        // Posting only on change means equal consecutive requests cost nothing. The toggle still
        // reflects the cached value even if something else changed the widget.
        if(enable != checked) {
            checked = enable;
            toggleButton.post(toggleRunnable);
        }
    }

    /**
     * Any headerMode other than 0 or 1 still hides the content, but leaves the header text as it
     * was.
     */
    public void showHeader(int mode) {
        headerShown = true;
        headerMode = mode;
        contentView.post(headerRunnable);
    }

    /**
     * Mode 1 picks textSlotB when subtype is 1 and textSlotA otherwise. Modes 2 to 5 ignore
     * subtype. Any other mode, including 0 and negatives, falls through to the subtype test: mode
     * 0 with subtype 1 gives textSlot1, and mode 7 with subtype 3 gives textSlotDefault.
     */
    public CharSequence getLabelText(int mode, int subtype) {
        switch(mode) {
            case 1: // '\001'
                return subtype != 1 ? textSlotA : textSlotB;

            case 2: // '\002'
                return textSlot2;

            case 3: // '\003'
                return textSlot3;

            case 4: // '\004'
                return textSlot4;

            case 5: // '\005'
                return textSlot5;
        }
        if(subtype == 0)
            return textSlot0;
        if(subtype == 1)
            return textSlot1;
        return textSlotDefault;
    }

    /**
     * Leaves headerMode untouched, so a later showHeader call sets it again anyway.
     */
    public void showContent() {
        headerShown = false;
        contentView.post(headerRunnable);
    }

    /**
     * Runs on the UI thread when called from applyState. The cached flag skips setEnabled when
     * nothing changes.
     */
    void setRightGroupEnabled(boolean enable) {
        if(enable != rightEnabled) {
            rightEnabled = enable;
            bottomButtonA.setEnabled(enable);
            rightButton.setEnabled(enable);
        }
    }

    void setLeftGroupEnabled(boolean enable) {
        if(enable != leftEnabled) {
            leftEnabled = enable;
            bottomButtonB.setEnabled(enable);
            leftButton.setEnabled(enable);
        }
    }

    /**
     * Unhandled state codes change nothing. Only state 0 calls setButtonsEnabled, so button1 to
     * button11 keep whatever enabled state state 0 last gave them through states 1 to 11. For
     * example, state 0 with flag1 false disables them, and they stay disabled in later states
     * until state 0 runs with flag1 true.
     */
    void applyState(int state, boolean flag1, boolean flag2) {
        switch(state) {
            default:
                break;

            // State 0 is the only one where mainButton is virtually on and no numbered button is.
            // flag1 picks the on or off drawable set for button1 to button11 and also their
            // enabled state.
            case 0: // '\0'
                mainButton.setBackground(keyOnBackground);
                if(flag1) {
                    button1.setBackground(onBackgroundL);
                    button2.setBackground(onBackgroundM);
                    button3.setBackground(onBackgroundN);
                    button4.setBackground(onBackgroundO);
                    button5.setBackground(onBackgroundP);
                    button6.setBackground(onBackgroundQ);
                    button7.setBackground(onBackgroundR);
                    button8.setBackground(onBackgroundS);
                    button9.setBackground(onBackgroundT);
                    button10.setBackground(onBackgroundU);
                    button11.setBackground(onBackgroundV);
                } else {
                    button1.setBackground(offBackgroundL);
                    button2.setBackground(offBackgroundM);
                    button3.setBackground(offBackgroundN);
                    button4.setBackground(offBackgroundO);
                    button5.setBackground(offBackgroundP);
                    button6.setBackground(offBackgroundQ);
                    button7.setBackground(offBackgroundR);
                    button8.setBackground(offBackgroundS);
                    button9.setBackground(offBackgroundT);
                    button10.setBackground(offBackgroundU);
                    button11.setBackground(offBackgroundV);
                }
                mainButton.setVirtualOn(true);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setButtonsEnabled(flag1);
                // In state 0, flag2 enables or disables both side groups together. States 1 to 8
                // always enable both groups.
                if(flag2) {
                    setLeftGroupEnabled(true);
                    setRightGroupEnabled(true);
                } else {
                    setLeftGroupEnabled(false);
                    setRightGroupEnabled(false);
                }
                // Two lines here, which states 9, 10 and 11 also use, while states 1 to 8 use one
                // line.
                toggleButton.setMaxLines(2);
                toggleButton.setText(firstText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            // States 1 to 11 share one pattern: mainButton shows keyOffBackground and is not
            // virtually on, and button n alone gets its altOn drawable and is virtually on. States
            // 1, 2 and 3 use normalText with the force-normal flag set.
            case 1: // '\001'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(altOnBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(true);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(normalText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            case 2: // '\002'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(altOnBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(true);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(normalText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            case 3: // '\003'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(altOnBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(true);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(normalText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            // States 4, 5 and 6 are the only single-line states that switch the toggle to
            // pressedText on textBackground with force-normal cleared. These are also among the
            // states where setToggleChecked honours a true request.
            case 4: // '\004'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(altOnBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(true);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(pressedText);
                toggleButton.setBackground(textBackground);
                toggleButton.setForceNormalButton(false);
                break;

            case 5: // '\005'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(altOnBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(true);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(pressedText);
                toggleButton.setBackground(textBackground);
                toggleButton.setForceNormalButton(false);
                break;

            case 6: // '\006'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(altOnBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(true);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(pressedText);
                toggleButton.setBackground(textBackground);
                toggleButton.setForceNormalButton(false);
                break;

            // States 7 and 8 match 1 to 3 in toggle appearance. setToggleChecked still forces
            // their checked value false.
            case 7: // '\007'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(altOnBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(true);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(normalText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            case 8: // '\b'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(altOnBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(true);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(true);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(1);
                toggleButton.setText(normalText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            // State 9 is the only case with mixed groups: left disabled and right enabled. The
            // toggle shows two lines of disabledText on textBackground.
            case 9: // '\t'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(altOnBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(true);
                button10.setVirtualOn(false);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(false);
                setRightGroupEnabled(true);
                toggleButton.setMaxLines(2);
                toggleButton.setText(disabledText);
                toggleButton.setBackground(textBackground);
                toggleButton.setForceNormalButton(false);
                break;

            // States 10 and 11 disable both side groups and show two lines of warningText on the
            // normal background. setToggleChecked forces them unchecked.
            case 10: // '\n'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(altOnBackgroundU);
                button11.setBackground(onBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(true);
                button11.setVirtualOn(false);
                setLeftGroupEnabled(false);
                setRightGroupEnabled(false);
                toggleButton.setMaxLines(2);
                toggleButton.setText(warningText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;

            case 11: // '\013'
                mainButton.setBackground(keyOffBackground);
                button1.setBackground(onBackgroundL);
                button2.setBackground(onBackgroundM);
                button3.setBackground(onBackgroundN);
                button4.setBackground(onBackgroundO);
                button5.setBackground(onBackgroundP);
                button6.setBackground(onBackgroundQ);
                button7.setBackground(onBackgroundR);
                button8.setBackground(onBackgroundS);
                button9.setBackground(onBackgroundT);
                button10.setBackground(onBackgroundU);
                button11.setBackground(altOnBackgroundV);
                mainButton.setVirtualOn(false);
                button1.setVirtualOn(false);
                button2.setVirtualOn(false);
                button3.setVirtualOn(false);
                button4.setVirtualOn(false);
                button5.setVirtualOn(false);
                button6.setVirtualOn(false);
                button7.setVirtualOn(false);
                button8.setVirtualOn(false);
                button9.setVirtualOn(false);
                button10.setVirtualOn(false);
                button11.setVirtualOn(true);
                setLeftGroupEnabled(false);
                setRightGroupEnabled(false);
                toggleButton.setMaxLines(2);
                toggleButton.setText(warningText);
                toggleButton.setBackground(normalTextBackground);
                toggleButton.setForceNormalButton(true);
                break;
        }
    }

    /**
     * Only indexes 4, 5 and 6 change a view: pitch, low and high. The hint replaces that label's
     * value until labelsRunnable runs again, so a later bindSample or updateLabels clears it.
     */
    public void setPressKeyIndex(int i) {
        pressKeyIndex = i;
        pitchView.post(pressHintRunnable);
    }

    /**
     * Changes all eleven numbered buttons at once. The cached flag means an unchanged request
     * makes no setEnabled calls.
     */
    void setButtonsEnabled(boolean enable) {
        if(enable != buttonsEnabled) {
            buttonsEnabled = enable;
            button1.setEnabled(enable);
            button2.setEnabled(enable);
            button3.setEnabled(enable);
            button4.setEnabled(enable);
            button5.setEnabled(enable);
            button6.setEnabled(enable);
            button7.setEnabled(enable);
            button8.setEnabled(enable);
            button9.setEnabled(enable);
            button10.setEnabled(enable);
            button11.setEnabled(enable);
        }
    }

    /**
     * Passes the stored shift and ctrl flags as applyState's flag1 and flag2.
     */
    private Runnable stateRunnable = new Runnable() {

        public void run() {
            applyState(stateCode, shiftDown, ctrlDown);
        }
    };

    /**
     * Applies the cached checked value at run time, so several quick setToggleChecked calls end
     * with the last stored value.
     */
    private Runnable toggleRunnable = new Runnable() {

        public void run() {
            toggleButton.setChecked(checked);
        }
    };

    /**
     * Header text is set before the visibility swap. The swap always happens even when headerMode
     * matches neither case.
     */
    private Runnable headerRunnable = new Runnable() {

        public void run() {
            if(headerShown) {
                switch(headerMode) {
                case 0: // '\0'
                    headerView.setText(headerTextA);
                    break;

                case 1: // '\001'
                    headerView.setText(headerTextB);
                    break;
                }
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Copies all thirteen label fields in one pass. A field that bindSample has never filled is
     * passed to setText as null.
     */
    private Runnable labelsRunnable = new Runnable() {

        public void run() {
            titleView.setText(nameText);
            indexView.setText(indexText);
            percentView.setText(percentText);
            ctsView.setText(ctsText);
            gainView.setText(gainText);
            pitchView.setText(pitchText);
            lowView.setText(lowText);
            highView.setText(highText);
            velocityView.setText(velocityText);
            panView.setText(panText);
            shapeView.setText(shapeText);
            detailView.setText(detailText);
            extraView.setText(extraText);
        }
    };

    /**
     * Uses the same hair-space spacing as the other labels. Any other pressKeyIndex leaves every
     * view as it is.
     */
    private Runnable pressHintRunnable = new Runnable() {

        public void run() {
            switch(pressKeyIndex) {
            case 4: // '\004'
                pitchView.setText("Press\u200aKey");
                break;
            case 5: // '\005'
                lowView.setText("Press\u200aKey");
                break;
            case 6: // '\006'
                highView.setText("Press\u200aKey");
                break;
            }
        }
    };
}
