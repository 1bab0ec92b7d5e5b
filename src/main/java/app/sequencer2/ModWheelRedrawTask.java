/*
 * Redraws the wheel's signed label, taken as progress minus 100, and the bar slider's first wheel;
 * the timer callback posts it after each tick.
 */
package app.sequencer2;

import app.ui2.KeyboardRowPanel;
import app.audio.util.NumberFormats;

class ModWheelRedrawTask implements Runnable {
    final ModWheelListener listener;

    ModWheelRedrawTask(ModWheelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final int value = listener.wheel.getProgress()-100;
        listener.wheel.setValueText(NumberFormats.formatSigned(value));
        final KeyboardRowPanel panel2 = listener.editor.barSlider;
        if (panel2!=null) panel2.wheelOne.refresh();
    }
}
