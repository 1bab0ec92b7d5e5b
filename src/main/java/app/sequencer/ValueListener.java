/*
 * Callback that receives a single integer value.
 */
package app.sequencer;

public interface ValueListener {
    void onValue(int val);
}
