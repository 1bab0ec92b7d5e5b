/*
 * Holds a text and a length limit; toString shortens the text to that limit through
 * TextSpacing.abbreviate with a "..." marker.
 */
package app.filebrowser;

import app.util.TextSpacing;

public class LabelValue {
    int limit;
    String text;

    public LabelValue(String text, int limit) {
        this.limit = limit;
        this.text = text;
    }

    @Override
    public String toString() {
        String label = text;
        label = TextSpacing.abbreviate(label, limit, "...");
        return label;
    }
}
