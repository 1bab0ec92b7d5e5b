package midi;

/**
 * MIDI device features that are switched on or off for the whole app.
 */
public final class FeatureFlags {
    // The "allow virtual MIDI devices" setting: virtual (software) MIDI devices are offered and
    // opened only while it is set.
    public static boolean virtualDevicesEnabled = false;
}
