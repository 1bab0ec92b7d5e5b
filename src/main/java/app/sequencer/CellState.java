/*
 * A pooled record of byte, int and short fields that reset sets back to -1, with flagged set to
 * false, both on construction and on each recycle.
 */
package app.sequencer;

import app.pool.Resettable;

public class CellState extends Resettable {

   public byte kind;

   public byte mode;

   public byte level;

   public int index;

   public int end;

   public int start;

   public short value;

   public boolean flagged;

   public CellState() {
      this.reset();
   }

   @Override
   public void recycle() {
      this.reset();
   }

   @Override
   public boolean hasMoreData() {
      // A kind of -1 is the reset value, so this reports data only once kind has been set to
      // something else.
      return this.kind != -1;
   }

   @Override
   public void reset() {
      this.kind = -1;
      this.mode = -1;
      this.level = -1;
      this.index = -1;
      this.end = -1;
      this.start = -1;
      this.value = -1;
      this.flagged = false;
   }
}
