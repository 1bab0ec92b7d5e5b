package fileio;

/**
 * Options of an export, held by PatternPlayer.midiOut; unset (null) by default.
 */
public class ExportOptions {
}
