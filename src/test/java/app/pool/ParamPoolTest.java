/*
 * Drives ParamPool with Slot, whose hasMoreData reports its used flag. The tests check obtain,
 * iterator, compact and allIterator on a plain pool, and check that a stealing pool reuses its
 * first slot once full.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/** Slots handed out by obtain() come back once they are no longer in use. */
public class ParamPoolTest {

	/**
	 * The used flag marks the slot as in use; recycle clears it through reset, and compact then
	 * drops the slot from the live iterator.
	 */
	public static class Slot extends Resettable {
		boolean used;

		@Override public void reset() { used = false; }
		@Override public boolean hasMoreData() { return used; }
		@Override public void recycle() { reset(); }
	}

	private static int count(Iterator<?> it) {
		int n = 0;
		for (; it.hasNext(); it.next()) n++;
		return n;
	}

	@Test
	public void handsOutEachSlotOnceAndReclaimsReleasedOnes() {
		ParamPool<Slot> pool = new ParamPool<>(2, Slot.class);
		Slot a = pool.obtain();
		a.used = true;
		Slot b = pool.obtain();
		b.used = true;
		assertNotSame(a, b);
		// Both of the two slots are taken, so obtain returns null.
		assertNull(pool.obtain());
		assertEquals(2, count(pool.iterator()));

		a.recycle();
		pool.compact();
		assertEquals(1, count(pool.iterator()));
		assertSame(b, pool.iterator().next());
		// The slot that was recycled and compacted away is the one handed out again.
		assertSame(a, pool.obtain());
		assertEquals(2, count(pool.allIterator()));
	}

	@Test
	public void stealingPoolTakesBackTheOldestSlotWhenFull() {
		ParamPool<Slot> pool = new ParamPool<>(2, 1, true, Slot.class);
		Slot a = pool.obtain();
		a.used = true;
		Slot b = pool.obtain();
		b.used = true;
		Slot c = pool.obtain();
		// On a full stealing pool, the third obtain returns a, the first slot handed out, already
		// reset, while b keeps its state.
		assertSame(a, c);
		assertFalse(a.used);
		assertTrue(b.used);
		assertEquals(2, count(pool.iterator()));
	}
}
