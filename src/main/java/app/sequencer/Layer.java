/*
 * Holds a grid of RecentBuffer cells, rows by cols, in which only a leading run of rows is
 * allocated, plus baseline and extra byte arrays that subclasses create and refresh through the
 * abstract hooks. Editing methods work on one slot index across the grid. Empty bytes are -128 and
 * empty shorts are -32640, and fillMissing, the interpolate methods and the find-previous walks
 * fill these or look past them in row-major order, wrapping from the last cell back to the first.
 * maxValue, copyBaseToCells and copyBaseByte call prepareBuffers before reading baseline, and
 * reset and rearrangeExtra end with notifyChanged. Row and grid rotations move cell references
 * rather than copying contents.
 */
package app.sequencer;

import app.util.RoundingUtils;
import app.curve.Curve;
import java.util.ArrayList;
import java.util.Random;
import app.pool.ParamPool;

public abstract class Layer {

   public int cellWidth;

   public int cellStride;

   /**
    * Passed to every new RecentBuffer; the four-argument constructor sets it to 0.
    */
   private int cellHeight;

   private int rows;

   private int cols;

   /**
    * Indexed [row][col]. Rows from some index on may be null, and the walks over the whole grid
    * stop at the first null row, so allocated rows must stay a prefix.
    */
   public RecentBuffer[][] cells;

   public CellBuffer painter;

   public byte[] baseline;

   public byte[] extra;

   protected ParamPool<CellState> attributes;

   /**
    * One generator shared by every layer, used for the offsets in randomize.
    */
   protected static final Random random = new Random();

   public Layer(int rows, int cols, int cellWidth, int cellStride) {
      this(rows, cols, cellWidth, cellStride, 0);
   }

   public Layer(int rows, int cols, int cellWidth, int cellStride, int cellHeight) {
      this.rows = rows;
      this.cols = cols;
      this.cellWidth = cellWidth;
      this.cellStride = cellStride;
      this.cellHeight = cellHeight;
      // Only row 0 gets buffers here; setRowCount allocates more rows later.
      this.cells = this.allocateCells(this.cellWidth, this.cellHeight, 1);
   }

   // Empty slots (-128) take the value of the last set slot before them.
   private void fillMissing(int slot, int rowCount, int colCount) {
      // The walk starts by reading cell (0, 0) and then wraps backward. So last is the value of
      // (0, 0) if it is set, else the last set value in row-major order, and any empty cells at
      // the start of the grid take the value from its end.
      byte last = this.findPreviousByte(slot, 0, 0, rowCount, colCount);
      if (last != -128) {
         for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
               byte[] slots = this.cells[row][col].slots;
               byte value = slots[slot];
               if (value == -128) {
                  slots[slot] = last;
               } else {
                  last = value;
               }
            }
         }
      } else {
         // No cell in the range holds a value, so every allocated cell takes the baseline byte
         // instead.
         this.copyBaseByte(slot);
      }
   }

   public abstract void prepareBuffers();

   /**
    * Only the first filledRows rows get buffers and the rest stay null. The outer array always has
    * this.rows entries, and each allocated row has this.cols cells.
    */
   private RecentBuffer[][] allocateCells(int width, int height, int filledRows) {
      int rowCount = this.rows;
      RecentBuffer[][] grid = new RecentBuffer[rowCount][];

      for (int row = 0; row < rowCount; row++) {
         if (row < filledRows) {
            grid[row] = new RecentBuffer[this.cols];

            for (int col = 0; col < grid[row].length; col++) {
               grid[row][col] = new RecentBuffer(width, height);
            }
         } else {
            grid[row] = null;
         }
      }

      return grid;
   }

   /**
    * Returns the largest byte at slot over the first rowCount by colCount cells. If the max is
    * still -128 because every cell is empty, it returns baseline[slot] after prepareBuffers has
    * refreshed baseline.
    */
   public byte maxValue(int slot, int rowCount, int colCount) {
      byte max = -128;

      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            byte value = this.cells[row][col].slots[slot];
            if (value > max) {
               max = value;
            }
         }
      }

      if (max == -128) {
         this.prepareBuffers();
         max = this.baseline[slot];
      }

      return max;
   }

   public void randomize(int slot, int rowCount, int colCount, int percent, int low, int high, boolean perColumn, int sourceRow, boolean[] selectedRows) {
      // Empty cells are filled first, so the offsets are added to real values rather than to the
      // -128 marker.
      this.fillMissing(slot, rowCount, colCount);
      // The spread is percent of the low-to-high span, rounded half up. For example, low 0, high
      // 127 and percent 10 give 12.7 + 0.5 = 13.2, so range is 13 and offsets run from -13 to 13.
      int range = (int)((float)(high - low) * (float)percent / 100.0F + 0.5F);
      // With perColumn, one offset per column is added to the source row and the selected rows
      // only. Otherwise each cell of every row gets its own offset, and selectedRows and sourceRow
      // play no part.
      if (perColumn) {
         int[] offsets = new int[colCount];
         for (int col = 0; col < colCount; col++) {
            offsets[col] = random.nextInt(range * 2 + 1) - range;
         }

         for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {
               if (selectedRows[row] || row == sourceRow) {
                  byte[] slots = this.cells[row][col].slots;
                  int value = slots[slot] + offsets[col];
                  // The sum is clamped to [low, high] before it is narrowed to a byte, so it
                  // cannot wrap around.
                  if (value > high) {
                     value = high;
                  } else if (value < low) {
                     value = low;
                  }

                  slots[slot] = (byte)value;
               }
            }
         }
      } else {
         for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
               RecentBuffer cell = this.cells[row][col];
               int offset = random.nextInt(range * 2 + 1) - range;
               byte[] slots = cell.slots;
               int value = slots[slot] + offset;
               if (value > high) {
                  value = high;
               } else if (value < low) {
                  value = low;
               }

               slots[slot] = (byte)value;
            }
         }
      }

   }

   /**
    * Maps old cells, in row-major order, to new positions index * step, where step = scale *
    * factor / (oldRows * oldCols). For example, 16 old cells with scale * factor 8 give step 0.5,
    * so cells 0, 2, 4 and so on land on new positions 0, 1, 2. Cells whose position has a fraction
    * are dropped, and the walk stops once a position reaches newRows * newCols.
    */
   void reflow(int slot, int stepCount, int oldRows, int newRows, float scale, int oldCols, int newCols, float factor) {
      int capacity = newRows * newCols;
      float step = scale * factor * 1.0F / (oldRows * oldCols);
      int allocatedRows;
      // The new grid gets buffers in the larger of the old and new row counts.
      if (newRows < oldRows) {
         allocatedRows = oldRows;
      } else {
         allocatedRows = newRows;
      }

      RecentBuffer[][] grid = this.allocateCells(this.cellWidth, this.cellHeight, allocatedRows);
      boolean full = false;
      int index = 0;

      for (int row = 0; row < oldRows; row++) {
         for (int col = 0; col < oldCols; col++) {
            RecentBuffer cell = this.cells[row][col];
            float position = RoundingUtils.roundFloat((float)index * step, 5);
            if (position >= (float)capacity) {
               full = true;
               break;
            }

            // only cells landing exactly on a new position are kept
            int target = (int)position;
            if ((float)target == position) {
               // The target is spread row-major over newCols. With newCols 8, target 11 goes to
               // row 1, column 3.
               grid[target / newCols][target % newCols].copyFrom(cell);
            }

            index++;
         }

         if (full) {
            break;
         }
      }

      // Cells that no old cell landed on keep the fresh buffers from allocateCells.
      this.cells = grid;
   }

   // Allocates missing rows below count and drops the rows from count on.
   public void setRowCount(int count) {
      // The walk ends at grid.length, so a count above the constructor's row count adds nothing
      // more. When dropping rows, it stops at the first null row, because in a prefix-allocated
      // grid every row after it is null too.
      int row = 0;

      while (true) {
         RecentBuffer[][] grid = this.cells;
         if (row >= grid.length) {
            return;
         }

         if (row < count) {
            if (grid[row] == null) {
               grid[row] = new RecentBuffer[this.cols];
               int col = 0;

               while (true) {
                  RecentBuffer[][] current = this.cells;
                  if (col >= current[row].length) {
                     break;
                  }

                  current[row][col] = new RecentBuffer(this.cellWidth, this.cellHeight);
                  col++;
               }
            }
         } else if (row >= count) {
            if (grid[row] == null) {
               return;
            }

            grid[row] = null;
         }

         row++;
      }
   }

   public void refreshCells(int slot) {
      // PatternGrid layers pass 14 as the part limit and all other layers pass -1. mixInto and
      // mixRowInto make the same choice.
      int partLimit;
      if (this instanceof PatternGrid) {
         partLimit = 14;
      } else {
         partLimit = -1;
      }

      RecentBuffer[][] grid = this.cells;
      int rowCount = grid.length;

      for (int row = 0; row < rowCount; row++) {
         RecentBuffer[] rowCells = grid[row];
         // A null row ends the walk, since the allocated rows form a prefix.
         if (rowCells == null) {
            return;
         }

         int colCount = rowCells.length;

         for (int col = 0; col < colCount; col++) {
            rowCells[col].resetPart(slot, partLimit);
         }
      }

   }

   public abstract void notifyChanged();

   /**
    * Refreshes slot across the cells. When rebuild is set, it recreates baseline and extra; the
    * extra entries at keptIndices are copied out before createExtraData and written back after it,
    * so those values survive the rebuild.
    */
   public void rearrangeExtra(int slot, boolean rebuild, boolean preserveRows, boolean preserveCols, int[] keptIndices) {
      this.refreshCells(slot);
      if (rebuild) {
         this.createBaseData();
         if (keptIndices != null && this.extra != null) {
            int count = keptIndices.length;
            byte[] kept = new byte[count];

            int i;
            for (i = 0; i < count; i++) {
               kept[i] = this.extra[keptIndices[i]];
            }

            this.createExtraData();

            for (i = 0; i < count; i++) {
               this.extra[keptIndices[i]] = kept[i];
            }
         } else {
            this.createExtraData();
         }

         // Listeners are notified only when the arrays were rebuilt.
         this.notifyChanged();
      }

   }

   /**
    * Arrays are created only when they are null. prepareBuffers runs after both exist and before
    * notifyChanged.
    */
   public void reset() {
      this.refreshCells(0);
      if (this.baseline == null) {
         this.createBaseData();
      }

      if (this.extra == null) {
         this.createExtraData();
      }

      this.prepareBuffers();
      this.notifyChanged();
   }

   /**
    * Stores the value little-endian: 0x1234 puts 0x34 at offset and 0x12 at offset + 1. readShort
    * reverses this.
    */
   public void writeShort(int offset, short value) {
      byte[] data = this.baseline;
      data[offset] = (byte)(value & 255);
      data[offset + 1] = (byte)(value >>> 8 & 255);
   }

   public abstract void createBaseData();

   public abstract void createExtraData();

   /**
    * Rotates the first count row references up by one: with count 3, rows A, B, C become B, C, A.
    * count must be at least 1, or cells[count - 1] is out of range.
    */
   public void rotateRowsUp(int count) {
      RecentBuffer[] first = null;

      for (int row = 0; row < count; row++) {
         if (row == 0) {
            first = this.cells[row];
         } else {
            this.cells[row - 1] = this.cells[row];
         }
      }

      this.cells[count - 1] = first;
   }

   /**
    * The inverse of rotateRowsUp: with count 3, rows A, B, C become C, A, B.
    */
   public void rotateRowsDown(int count) {
      int lastRow = count - 1;
      RecentBuffer[] last = null;

      for (int row = lastRow; row >= 0; row--) {
         if (row == lastRow) {
            last = this.cells[row];
         } else {
            this.cells[row + 1] = this.cells[row];
         }
      }

      this.cells[0] = last;
   }

   /**
    * Moves cell references one step back in row-major order over rowCount by colCount, so a 2 by 2
    * grid a b / c d becomes b c / d a. Column 0 of each later row wraps to the last column of the
    * row above, and the first cell ends up last.
    */
   public void rotateGridBack(int rowCount, int colCount) {
      RecentBuffer first = null;

      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            if (first == null) {
               first = this.cells[row][col];
            } else if (col > 0) {
               this.cells[row][col - 1] = this.cells[row][col];
            } else {
               this.cells[row - 1][colCount - 1] = this.cells[row][col];
            }
         }
      }

      this.cells[rowCount - 1][colCount - 1] = first;
   }

   /**
    * The reverse of rotateGridBack: a b / c d becomes d a / b c. The last column wraps to column 0
    * of the next row, and the final cell ends up at (0, 0).
    */
   public void rotateGridForward(int rowCount, int colCount) {
      RecentBuffer last = null;

      for (int row = rowCount - 1; row >= 0; row--) {
         int lastCol = colCount - 1;

         for (int col = lastCol; col >= 0; col--) {
            if (last == null) {
               last = this.cells[row][col];
            } else if (col < lastCol) {
               this.cells[row][col + 1] = this.cells[row][col];
            } else {
               this.cells[row + 1][0] = this.cells[row][col];
            }
         }
      }

      this.cells[0][0] = last;
   }

   /**
    * Creates only the arrays that are null and leaves existing baseline and extra contents in
    * place.
    */
   public void ensureBuffers() {
      if (this.baseline == null) {
         this.createBaseData();
      }

      if (this.extra == null) {
         this.createExtraData();
      }

   }

   /**
    * Missing arrays are created first, so the engine values can always be read into them.
    */
   public void ensureAllocated() {
      this.ensureBuffers();
      this.prepareBuffers();
   }

   /**
    * Copies the short at slot in cell (row, col) to the same cell of the rows that the mask mode
    * links to row. Callers pass EmulatorCore.maskMode, which updateMask reads.
    */
   public void propagateShort(int row, int rowCount, int col, int slot, int mode) {
      EmulatorCore.updateMask(row);
      this.blendPartial(row, rowCount, col, slot, EmulatorCore.mask);
   }

   /**
    * The byte counterpart of propagateShort. EmulatorCore.mask is passed on only after
    * updateMask(row) has run, and applyPartial then copies the byte at slot to the masked rows.
    */
   public void propagateByte(int row, int rowCount, int col, int slot, int mode) {
      EmulatorCore.updateMask(row);
      this.applyPartial(row, rowCount, col, slot, EmulatorCore.mask);
   }

   // Fills empty (-32640) shorts linearly between set cells, wrapping past the end.
   public void interpolateShorts(int slot, int rowCount, int colCount) {
      this.prepareBuffers();
      // pending holds the last set cell followed by the empty cells after it, and the gap is
      // filled at the next set cell in pending.size() steps. For example, 10, empty, empty, 40
      // gives size 3 and delta 10, so the two empties become 20 and 30.
      ArrayList pending = new ArrayList();
      // Empty cells before the first set cell are skipped in this pass and handled by the second
      // pass.
      boolean started = false;

      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = this.cells[row][col];
            if (cell.readShort(slot) == -32640) {
               if (started) {
                  pending.add(cell);
               }
            } else {
               if (started) {
                  int size = pending.size();
                  short start = ((RecentBuffer)pending.get(0)).readShort(slot);
                  float delta = (float)(cell.readShort(slot) - start) / (float)size;

                  for (int i = 1; i < size; i++) {
                     ((RecentBuffer)pending.get(i)).writeShort(slot, (short)Math.round((float)start + (float)i * delta));
                  }

                  pending.clear();
               } else {
                  pending.clear();
                  started = true;
               }

               pending.add(cell);
            }
         }
      }

      // In the second pass, pending still holds the last set cell and the trailing empties.
      // Leading empties are appended, the wrap-around gap is closed at the first set cell, and the
      // method returns. With a single set cell, delta is 0 and every empty cell takes its value;
      // with no set cell, nothing is written.
      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = this.cells[row][col];
            if (cell.readShort(slot) == -32640) {
               if (started) {
                  pending.add(cell);
               }

               continue;
            }

            int size = pending.size();
            short start = ((RecentBuffer)pending.get(0)).readShort(slot);
            float delta = (float)(cell.readShort(slot) - start) / (float)size;

            for (int i = 1; i < size; i++) {
               ((RecentBuffer)pending.get(i)).writeShort(slot, (short)Math.round((float)start + (float)i * delta));
            }

            pending.clear();
            return;
         }
      }

   }

   // Fills empty (-128) bytes linearly between set cells, wrapping past the end.
   public void interpolateBytes(int slot, int rowCount, int colCount) {
      // Uses the same two-pass scheme as interpolateShorts on the byte at slot, rounding each
      // result with Math.round. For example, 0 to 10 over 3 steps gives 3 and 7.
      this.prepareBuffers();
      ArrayList pending = new ArrayList();
      boolean started = false;

      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = this.cells[row][col];
            if (cell.slots[slot] == -128) {
               if (started) {
                  pending.add(cell);
               }
            } else {
               if (started) {
                  int size = pending.size();
                  byte start = ((RecentBuffer)pending.get(0)).slots[slot];
                  float delta = (float)(cell.slots[slot] - start) / (float)size;

                  for (int i = 1; i < size; i++) {
                     ((RecentBuffer)pending.get(i)).slots[slot] = (byte)Math.round((float)start + (float)i * delta);
                  }

                  pending.clear();
               } else {
                  pending.clear();
                  started = true;
               }

               pending.add(cell);
            }
         }
      }

      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = this.cells[row][col];
            if (cell.slots[slot] == -128) {
               if (started) {
                  pending.add(cell);
               }

               continue;
            }

            int size = pending.size();
            byte start = ((RecentBuffer)pending.get(0)).slots[slot];
            float delta = (float)(cell.slots[slot] - start) / (float)size;

            for (int i = 1; i < size; i++) {
               ((RecentBuffer)pending.get(i)).slots[slot] = (byte)Math.round((float)start + (float)i * delta);
            }

            pending.clear();
            return;
         }
      }

   }

   public void fillGradientDown(int slot, int rowCount, int colCount) {
      // The max is read before shiftCellsLeft changes the slot. The first cell is then set to 0
      // and the last to max, and interpolateBytes fills the cells between. For 4 cells with max 90
      // this gives 0, 30, 60, 90 when the middle cells are empty.
      byte max = this.maxValue(slot, rowCount, colCount);
      this.shiftCellsLeft(slot);
      this.cells[0][0].slots[slot] = 0;
      this.cells[rowCount - 1][colCount - 1].slots[slot] = max;
      this.interpolateBytes(slot, rowCount, colCount);
   }

   /**
    * The mirror of fillGradientDown: max goes in the first cell and 0 in the last.
    */
   public void fillGradientUp(int slot, int rowCount, int colCount) {
      byte max = this.maxValue(slot, rowCount, colCount);
      this.shiftCellsLeft(slot);
      this.cells[0][0].slots[slot] = max;
      this.cells[rowCount - 1][colCount - 1].slots[slot] = 0;
      this.interpolateBytes(slot, rowCount, colCount);
   }

   /**
    * Calls clearSlotPair on every allocated cell and stops at the first null row.
    */
   public void shiftCellsLeft(int slot) {
      RecentBuffer[][] grid = this.cells;
      int rowCount = grid.length;

      for (int row = 0; row < rowCount; row++) {
         RecentBuffer[] rowCells = grid[row];
         if (rowCells == null) {
            return;
         }

         int colCount = rowCells.length;

         for (int col = 0; col < colCount; col++) {
            rowCells[col].clearSlotPair(slot);
         }
      }

   }

   /**
    * The same walk as shiftCellsLeft, but it calls clearSlotAt on each cell.
    */
   public void shiftCellsRight(int slot) {
      RecentBuffer[][] grid = this.cells;
      int rowCount = grid.length;

      for (int row = 0; row < rowCount; row++) {
         RecentBuffer[] rowCells = grid[row];
         if (rowCells == null) {
            return;
         }

         int colCount = rowCells.length;

         for (int col = 0; col < colCount; col++) {
            rowCells[col].clearSlotAt(slot);
         }
      }

   }

   /**
    * Copies every column of sourceRow into the other rows below rowCount. A null selectedRows
    * means all of them; otherwise only the rows marked true are copied.
    */
   public void copyCellsFrom(int sourceRow, int rowCount, boolean[] selectedRows) {
      RecentBuffer[][] grid = this.cells;
      int col;
      int row;
      if (selectedRows == null) {
         for (col = 0; col < this.cols; col++) {
            for (row = 0; row < rowCount; row++) {
               if (row != sourceRow) {
                  grid[row][col].copyFrom(grid[sourceRow][col]);
               }
            }
         }
      } else {
         for (col = 0; col < this.cols; col++) {
            for (row = 0; row < rowCount; row++) {
               if (row != sourceRow && selectedRows[row]) {
                  grid[row][col].copyFrom(grid[sourceRow][col]);
               }
            }
         }
      }

   }

   /**
    * A col of 0 or more limits the copy to that column, and a negative col covers all columns.
    * selectedRows must be non-null here, unlike in copyCellsFrom.
    */
   public void mixInto(int sourceRow, int rowCount, int col, boolean[] selectedRows) {
      RecentBuffer[][] grid = this.cells;
      int partLimit;
      if (this instanceof PatternGrid) {
         partLimit = 14;
      } else {
         partLimit = -1;
      }

      if (col >= 0) {
         for (int row = 0; row < rowCount; row++) {
            if (row != sourceRow && selectedRows[row]) {
               grid[row][col].copyFromRange(grid[sourceRow][col], 1, partLimit);
            }
         }
      } else {
         for (int column = 0; column < this.cols; column++) {
            for (int row = 0; row < rowCount; row++) {
               if (row != sourceRow && selectedRows[row]) {
                  grid[row][column].copyFromRange(grid[sourceRow][column], 1, partLimit);
               }
            }
         }
      }

   }

   /**
    * Unlike mixInto, copies every column of one row into a single target row and passes count on
    * to copyFromRange.
    */
   public void mixRowInto(int sourceRow, int targetRow, int count) {
      int partLimit;
      if (this instanceof PatternGrid) {
         partLimit = 14;
      } else {
         partLimit = -1;
      }

      for (int col = 0; col < this.cols; col++) {
         RecentBuffer[][] grid = this.cells;
         grid[targetRow][col].copyFromRange(grid[sourceRow][col], count, partLimit);
      }

   }

   /**
    * The short-width counterpart of applyPartial, using copyShortAt. propagateShort calls it with
    * the emulator mask as selectedRows.
    */
   public void blendPartial(int sourceRow, int rowCount, int col, int slot, boolean[] selectedRows) {
      RecentBuffer[][] grid = this.cells;
      if (col >= 0) {
         for (int row = 0; row < rowCount; row++) {
            if (row != sourceRow && selectedRows[row]) {
               grid[row][col].copyShortAt(this.cells[sourceRow][col], slot);
            }
         }
      } else {
         for (int column = 0; column < this.cols; column++) {
            for (int row = 0; row < rowCount; row++) {
               if (row != sourceRow && selectedRows[row]) {
                  grid[row][column].copyShortAt(grid[sourceRow][column], slot);
               }
            }
         }
      }

   }

   /**
    * Copies slot from sourceRow into targetRow in every column, with no row selection.
    */
   public void mixRowTo(int sourceRow, int targetRow, int slot) {
      for (int col = 0; col < this.cols; col++) {
         RecentBuffer[][] grid = this.cells;
         grid[targetRow][col].copySlot(grid[sourceRow][col], slot);
      }

   }

   /**
    * Copies slot from sourceRow to each selected row below rowCount, in one column when col is 0
    * or more and in all columns when col is negative. fillFromCurve and propagateByte both rely on
    * it.
    */
   public void applyPartial(int sourceRow, int rowCount, int col, int slot, boolean[] selectedRows) {
      RecentBuffer[][] grid = this.cells;
      if (col >= 0) {
         for (int row = 0; row < rowCount; row++) {
            if (row != sourceRow && selectedRows[row]) {
               grid[row][col].copySlot(this.cells[sourceRow][col], slot);
            }
         }
      } else {
         for (int column = 0; column < this.cols; column++) {
            for (int row = 0; row < rowCount; row++) {
               if (row != sourceRow && selectedRows[row]) {
                  grid[row][column].copySlot(grid[sourceRow][column], slot);
               }
            }
         }
      }

   }

   /**
    * Writes curve samples, scaled into [low, high], into the byte at slot. With singleRow, only
    * sourceRow is sampled across its columns and then copied to the selected rows; otherwise the
    * whole range is sampled row-major.
    */
   public void fillFromCurve(int slot, int rowCount, int colCount, Curve curve, int low, int high, boolean singleRow, int sourceRow, boolean[] selectedRows) {
      int total = rowCount * colCount;
      float[] samples = curve.getSamples();
      int sampleCount = curve.getSampleCount();
      // Since col is below colCount, the sample index is normally below sampleCount; the AND with
      // mask handles an index that reaches it.
      int mask = sampleCount - 1;
      float range = (float)(high - low);
      if (singleRow) {
         this.fillMissing(slot, rowCount, colCount);

         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = this.cells[sourceRow][col];
            // Column col reads sample sampleCount * col / colCount, so 128 samples over 16 columns
            // reads every 8th sample.
            int sample = (int)((float)sampleCount * (float)col / (float)colCount);
            if (sample >= sampleCount) {
               sample &= mask;
            }

            // The sample is scaled, rounded half up and offset. For example, 0.25 with low 10 and
            // high 110 gives (int)(25.5) = 25, plus 10 = 35, which is then clamped to [low, high].
            int value = (int)(samples[sample] * range + 0.5F) + low;
            if (value > high) {
               value = high;
            } else if (value < low) {
               value = low;
            }

            cell.slots[slot] = (byte)value;
         }

         // The single row just written is copied to the selected rows across all columns.
         this.applyPartial(sourceRow, rowCount, -1, slot, selectedRows);
      } else {
         int index = 0;

         for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
               RecentBuffer cell = this.cells[row][col];
               // The whole range maps row-major onto the curve, so 32 cells over 128 samples read
               // sample 4 * index.
               int sample = (int)((float)sampleCount * (float)index / (float)total);
               if (sample >= sampleCount) {
                  sample &= mask;
               }

               int value = (int)(samples[sample] * range + 0.5F) + low;
               if (value > high) {
                  value = high;
               } else if (value < low) {
                  value = low;
               }

               cell.slots[slot] = (byte)value;
               index++;
            }
         }
      }

   }

   // Walks backwards from the given cell, wrapping around, until a set short is found.
   public short findPreviousShort(int slot, int row, int col, int rowCount, int colCount) {
      // The start cell itself is read first. A row past rowCount - 1, or a full cycle with no set
      // value, returns -32640. For example, on a 2 by 3 grid starting at (1, 0), it reads (1, 0),
      // (0, 2), (0, 1), (0, 0), then wraps to (1, 2) and (1, 1).
      int lastRow = rowCount - 1;
      if (row > lastRow) {
         return -32640;
      } else {
         int currentRow = row;
         int currentCol = col;
         short value = -32640;
         boolean first = true;

         while (value == -32640) {
            if (currentCol < 0) {
               currentCol = colCount - 1;
               currentRow--;
            }

            if (currentRow < 0) {
               currentRow = lastRow;
            }

            if (currentRow == row && currentCol == col && !first) {
               break;
            }

            first = false;
            value = this.cells[currentRow][currentCol].readShort(slot);
            currentCol--;
         }

         return value;
      }
   }

   // Walks backwards from the given cell, wrapping around, until a set byte is found.
   public byte findPreviousByte(int slot, int row, int col, int rowCount, int colCount) {
      // Same walk as findPreviousShort, but on the byte at slot, returning -128 when no cell is
      // set. fillMissing calls it from (0, 0).
      int lastRow = rowCount - 1;
      if (row > lastRow) {
         return -128;
      } else {
         int currentRow = row;
         int currentCol = col;
         byte value = -128;
         boolean first = true;

         while (value == -128) {
            if (currentCol < 0) {
               currentCol = colCount - 1;
               currentRow--;
            }

            if (currentRow < 0) {
               currentRow = lastRow;
            }

            if (currentRow == row && currentCol == col && !first) {
               break;
            }

            first = false;
            value = this.cells[currentRow][currentCol].slots[slot];
            currentCol--;
         }

         return value;
      }
   }

   /**
    * The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x34, 0x12 read
    * back as 0x1234, and 0xFF, 0xFF read back as -1.
    */
   public short readShort(int offset) {
      byte[] data = this.baseline;
      int high = data[offset + 1] << 8;
      return (short)(data[offset] & 255 | high);
   }

   /**
    * Copies the two baseline bytes at slot and slot + 1 into the same positions of every allocated
    * cell, after prepareBuffers has updated baseline.
    */
   public void copyBaseToCells(int slot) {
      this.prepareBuffers();
      RecentBuffer[][] grid = this.cells;
      int rowCount = grid.length;

      for (int row = 0; row < rowCount; row++) {
         RecentBuffer[] rowCells = grid[row];
         if (rowCells == null) {
            return;
         }

         int colCount = rowCells.length;

         for (int col = 0; col < colCount; col++) {
            RecentBuffer cell = rowCells[col];
            byte[] slots = cell.slots;
            byte[] base = this.baseline;
            slots[slot] = base[slot];
            slots[slot + 1] = base[slot + 1];
         }
      }

   }

   /**
    * The one-byte form of copyBaseToCells; fillMissing falls back to it when no cell in the range
    * holds a value.
    */
   public void copyBaseByte(int slot) {
      this.prepareBuffers();
      RecentBuffer[][] grid = this.cells;
      int rowCount = grid.length;

      for (int row = 0; row < rowCount; row++) {
         RecentBuffer[] rowCells = grid[row];
         if (rowCells == null) {
            return;
         }

         int colCount = rowCells.length;

         for (int col = 0; col < colCount; col++) {
            rowCells[col].slots[slot] = this.baseline[slot];
         }
      }

   }
}
