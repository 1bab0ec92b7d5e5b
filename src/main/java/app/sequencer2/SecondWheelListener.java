/*
 * Works like the mod wheel's spring-back handling, but refreshes the editor's bound panel instead
 * of the bar slider. A press starts the repeating SecondWheelTimerTask unless editMode3 is set. A
 * user drag writes the wheel value to parameter 41 of the selected step, and a release cancels the
 * timer.
 */
package app.sequencer2;

import app.sequencer.Sequencer2;
import app.ui2.KeyboardRowPanel;
import com.jalvilix.android.common.seekbar.VerticalWheel;
import app.audio.util.NumberFormats;
import timer.RepeatTimer;
import timer.TimerCallback;
import widget.WheelListener;

class SecondWheelListener extends WheelListener {
    final PatternEditor editor;
    final VerticalWheel wheel;

    Runnable redrawTask2 = new SecondWheelRedrawTask(this);
    TimerCallback setModWheelRunnable2 = new SecondWheelTimerTask(this);

    RepeatTimer timer;

    SecondWheelListener(PatternEditor editor, VerticalWheel wheel) {
        this.editor = editor;
        this.wheel = wheel;
    }

    @Override
    public void onWheelPressed(VerticalWheel v) {
        // In editMode3 no timer starts, so the wheel keeps the dragged value after release.
        if (!editor.editMode3) startTimer();
    }

    @Override
    public void onWheelChanged(VerticalWheel wheel2, int progress, boolean fromUser) {
        if (!fromUser) return;

        final Sequencer2 sequencer2 = editor.sequencer;
        if (sequencer2==null) return;

        if (sequencer2.sequencerType==1) {
            int index = sequencer2.selectedIndex;
            // Progress 100 maps to 0 and progress 75 to -25; values outside the byte range wrap.
            byte modVal = (byte) (progress-100);
            editor.applyPatternStep(index, 41, modVal, false, -999);
            wheel.setValueText(NumberFormats.formatSigned(modVal));
            final KeyboardRowPanel panel = editor.boundPanel;
            if (panel!=null) {
                panel.wheelOne.refresh();
                editor.updateProgress(editor.boundPanel);
            }
        }
    }

    @Override
    public void onWheelReleased(VerticalWheel v) {
        stopTimer();
    }

    void startTimer() {
        timer = new RepeatTimer(10, 1, setModWheelRunnable2, true);
    }

    void stopTimer() {
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
}
