/*
 * Posted after each timer tick to redraw the wheel's signed label, taken as progress minus 100,
 * and the bound panel's first wheel when one is set.
 */
package app.sequencer2;

import app.ui2.KeyboardRowPanel;
import app.audio.util.NumberFormats;

class SecondWheelRedrawTask implements Runnable {
    final SecondWheelListener listener;

    SecondWheelRedrawTask(SecondWheelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final int value2 = listener.wheel.getProgress()-100;
        listener.wheel.setValueText(NumberFormats.formatSigned(value2));

        final KeyboardRowPanel panel = listener.editor.boundPanel;
        if (panel!=null) panel.wheelOne.refresh();
    }
}
