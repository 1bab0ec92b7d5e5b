package overlay;

import android.widget.TextView;

/**
 * The overlay text view that a running live export writes its status into; the export screen
 * hands it to the song editor when the overlay is shown.
 */
public class OverlayBinding {

    public TextView textView;
}
