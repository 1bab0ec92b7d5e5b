/*
 * Pairs a mutable count with a timestamp as one plain public record.
 */
package app.sequencer;

public class Checkpoint {

  public int count;
  public long timestamp;
}
