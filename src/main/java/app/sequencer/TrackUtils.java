/*
 * Static helper that returns the current frame from PatternPlayer.readFrame.
 */
package app.sequencer;

public final class TrackUtils {
    public static int getCurrentFrame() {
        return PatternPlayer.readFrame();
    }
}
