/*
 * Job 25: the collection helpers of ListUtil.
 */
package kd.bd.assistant.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.assistant.plugin.util.ListUtil;

class ListUtilTest {

    @Test
    void averageAssignGivesTheRemainderToTheFirstParts() {
        List<Integer> ten = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        // Ten into three parts gives sizes 4, 3, 3 as the remainder 1 goes to the first part; two
        // items into three parts leave the last empty, and zero parts divides by zero.
        assertEquals(List.of(List.of(0, 1, 2, 3), List.of(4, 5, 6), List.of(7, 8, 9)), ListUtil.averageAssign(ten, 3));
        assertEquals(List.of(List.of("a"), List.of("b"), List.of()), ListUtil.averageAssign(List.of("a", "b"), 3));
        assertThrows(ArithmeticException.class, () -> ListUtil.averageAssign(ten, 0));
    }

    @Test
    void removeAllGivesTheDistinctDifferenceForListsAndSets() {
        // Duplicates collapse and order is not asserted; a null source gives an empty list and a
        // null removal list gives the source's items.
        List<String> diff = ListUtil.removeAll(List.of("a", "b", "b", "c"), List.of("c"));
        assertEquals(Set.of("a", "b"), new HashSet<>(diff));
        assertEquals(2, diff.size());
        assertEquals(List.of(), ListUtil.removeAll((List<String>) null, List.of("a")));
        assertEquals(List.of("a"), ListUtil.removeAll(List.of("a"), (List<String>) null));

        // A mutable source shows that the set result is a copy: adding z afterwards leaves it
        // unchanged.
        Set<String> source = new HashSet<>(Set.of("a", "b"));
        Set<String> setDiff = ListUtil.removeAll(source, Set.of("b"));
        source.add("z");
        assertEquals(Set.of("a"), setDiff);
        assertEquals(Set.of(), ListUtil.removeAll((Set<String>) null, Set.of("a")));
    }

    @Test
    void sqlListQuotesAndEscapes() {
        // Each value is quoted as text, numbers included, and a single quote is doubled; empty or
        // null input gives empty text.
        assertEquals("'a','o''b','1'", ListUtil.getSqlList(List.of("a", "o'b", 1)));
        assertEquals("", ListUtil.getSqlList(List.of()));
        assertEquals("", ListUtil.getSqlList(null));
    }

    @Test
    void nestedListsBecomeTypedArraysAndEmptyRowsAreDropped() {
        List<List<Object>> rows = new ArrayList<>();
        // The first row covers each case: Integer, Long and String lists become arrays of that
        // type, an element of another type is dropped, and an empty list or a Double list gives
        // null; the null and empty rows are left out.
        rows.add(Arrays.asList("x", List.of(1, 2), List.of(3L, "drop", 4L), List.of("s"), List.of(), List.of(1.5)));
        rows.add(null);
        rows.add(List.of());
        List<Object[]> arrays = ListUtil.listListObj2ListObjArr(rows);
        assertEquals(1, arrays.size());
        Object[] row = arrays.get(0);
        assertEquals("x", row[0]);
        assertArrayEquals(new Integer[]{1, 2}, (Integer[]) row[1]);
        assertArrayEquals(new Long[]{3L, 4L}, (Long[]) row[2]);
        assertArrayEquals(new String[]{"s"}, (String[]) row[3]);
        assertNull(row[4]);
        assertNull(row[5]);
    }

    @Test
    void intersectionIsALiveViewAndNullIsEmpty() {
        Set<Integer> source = new HashSet<>(Set.of(1, 2, 3));
        // The result follows later changes to its sources, unlike removeAll; a null source gives
        // an empty set.
        Set<Integer> common = ListUtil.intersection(source, new HashSet<>(Set.of(2, 3, 4)));
        assertEquals(Set.of(2, 3), common);
        source.remove(3);
        assertEquals(Set.of(2), common);
        assertEquals(Set.of(), ListUtil.intersection(null, Set.of(1)));
    }
}
