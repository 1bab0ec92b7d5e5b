/*
 * Drives the spring-back of the second wheel on each timer tick. The current parameter 41 value
 * from the synth state is moved toward zero and written to the selected step and the wheel
 * position. The timer is cancelled once the stored value is zero.
 */
package app.sequencer2;

import app.sequencer.ChannelView2;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.audio.SynthAudioSource;
import app.ui2.KeyboardRowPanel;
import timer.TimerCallback;

class SecondWheelTimerTask implements TimerCallback
{
    final SecondWheelListener listener;

    SecondWheelTimerTask(SecondWheelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimer()
    {
        // Ignores ticks delivered after stopTimer has cleared the timer field.
        if (listener.timer==null) return;

        // Entering editMode3 cancels the timer, though this tick still applies one step.
        if (listener.editor.editMode3) listener.stopTimer();

        final Sequencer2 sequencer2 = listener.editor.sequencer;

        if (sequencer2==null) return;

        if (sequencer2.sequencerType==1)
        {
            int index = sequencer2.selectedIndex;
            final ChannelView2 sc = (ChannelView2) sequencer2.currentPattern;
            final Sequencer sequencer = sc.panel;
            SynthAudioSource state = (SynthAudioSource) sequencer.state;
            // Move the wheel value back towards zero by at most 5 per tick
            int modVal = state.getParamValue(41);
            final int modValAbs = (modVal<0) ? -modVal : modVal;
            // Example: -8 becomes -3 on one tick and 0 on the next, since the step is capped at
            // the remaining magnitude.
            final byte modValDec = (byte) ((modValAbs<5) ? modValAbs : 5);
            if (modVal>0)
                modVal-=modValDec;
            else if (modVal<0)
                modVal+=modValDec;
            listener.editor.applyPatternStep(index, 41, (byte)modVal, false, -999);
            listener.wheel.setProgress(modVal+100);

            listener.wheel.post(listener.redrawTask2);

            KeyboardRowPanel panel2 = listener.editor.boundPanel;

            if (panel2!=null) listener.editor.updateProgress(panel2);

            if (state.getParamValue(41)==0) {
                listener.stopTimer();
            }
        }
    }

}
