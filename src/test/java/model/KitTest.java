/*
 * Checks Kit.removeSample on a kit built with 2 and 3: clearing one layer must leave its
 * neighbours and the row's size untouched.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import plugin.Annotation;

/** Deleting a sample from the slot dialog empties one layer of one slot and nothing else. */
public class KitTest {

	@Test
	public void removeSampleEmptiesOnlyThatLayerAndKeepsTheLayerIndexes() {
		Kit kit = new Kit(2, 3);
		Annotation kept = new Annotation();
		Annotation removed = new Annotation();
		Annotation above = new Annotation();
		kit.rows[0].items[1].annotation = kept;
		kit.rows[1].items[1].annotation = removed;
		kit.rows[1].items[2].annotation = above;

		// Row 1, item 1 is cleared; item 2 of that row must not shift down, and row 0 at the same
		// item index must keep its annotation.
		kit.removeSample(1, 1);

		assertNull(kit.rows[1].items[1].annotation);
		assertSame(above, kit.rows[1].items[2].annotation);
		assertSame(kept, kit.rows[0].items[1].annotation);
		assertEquals(3, kit.rows[1].size);
	}
}
