/*
 * Shows a slider's level as text. setLevel stores the value and posts levelUpdater to levelText,
 * which renders the latest stored level when it runs.
 */
package app.ui2;

import android.content.res.Resources;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.util.NumberFormats;
import com.jalvilix.gstompercommon.StringIds;

public class SeekBarLabel extends BasePanel {

    public SeekBar slider;
    public TextView levelText;

    float level;

    private Runnable levelUpdater = new Runnable() {
        @Override
        public void run() {
            showLevelText(level);
        }
    };

    public void setLevel(float level) {
        this.level = level;
        levelText.post(levelUpdater);
    }

    public void showLevelText(float value) {
        final Resources res = levelText.getResources();

        // The number is formatted first and then inserted into the StringIds.valueFormat resource
        // string.
        levelText.setText(res.getString(StringIds.valueFormat, NumberFormats.formatDecimalOptionalPad(value, false)));
    }
}
