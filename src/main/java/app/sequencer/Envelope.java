package app.sequencer;

/**
 * A target that takes a parameter value, with flags for scaling the value and for recalculating
 * what depends on it.
 */
public interface Envelope {
    void setParameter(int id, byte value, boolean scaled, boolean recalculate);
}
