/*
 * Checks ListUtils.ListComparator, which splits an old and a new list into items only in the new
 * one, items in both, and items only in the old one.
 */
package com.renleren.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ListUtilsTest {

    @Test
    public void listComparatorSplitsNewSameOld() {
        // new String gives an object equal to "b" but not identical to it, so the assertSame shows
        // sameObjects holds the new list's instance.
        String sameInNew = new String("b");
        List<String> oldList = Arrays.asList("a", "b", "c");
        List<String> newList = Arrays.asList(sameInNew, "d", "c", "e");

        ListUtils.ListComparator<String> c = ListUtils.ListComparator.compute(oldList, newList);
        assertEquals(Arrays.asList("d", "e"), c.newObjects);
        assertEquals(Arrays.asList("b", "c"), c.sameObjects);
        assertSame(sameInNew, c.sameObjects.get(0)); // the new list's instance
        assertEquals(Arrays.asList("a"), c.oldObjects);
        assertTrue(c.hasChanges());

        // compute2 finds no changes when the same items come in another order, but does find one
        // once "c" is dropped.
        ListUtils.ListComparator<String> unchanged = ListUtils.ListComparator.compute2(oldList, Arrays.asList("c", "a", "b"));
        assertFalse(unchanged.hasChanges());
        assertEquals(3, unchanged.sameObjects.size());
        assertTrue(ListUtils.ListComparator.compute2(oldList, Arrays.asList("a", "b")).hasChanges());
    }
}
