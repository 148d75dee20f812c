/*
 * Checks NodeUtils.sortNodes and getSortComparator against three fixed children of parent 5. Their
 * start dates, create dates, titles and sort orders disagree, so each sort option gives a distinct
 * order. node builds a child from whole-day counts since the epoch. sorted sorts a fresh copy of
 * A, B, C in place for a parent with the given option and returns that list.
 */
package dk.daltario.dialognet.utils;

import dk.daltario.dialognet.data.entity.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class NodeUtilsTest {
    /**
     * Milliseconds per day: 24 * 3600 is computed as an int, then multiplied by 1000L as a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static Node node(String name, String title, Integer startDay, int createDay, int sortOrder) {
        Node node = new Node();
        // Ids come from the name's hash, so each distinct name here gets its own id.
        node.setId((long) name.hashCode());
        node.setParentId(5);
        node.setName(name);
        node.setTitle(title);
        // startDay is unboxed and multiplied by a long, so day 3 becomes 259,200,000 ms. A null
        // startDay leaves the node with no start date, which B uses.
        node.setStartDate(startDay == null ? null : new Date(startDay * DAY));
        node.setCreateDate(new Date(createDay * DAY));
        node.setSortOrder(sortOrder);
        return node;
    }

    /**
     * A starts on day 3, was created on day 1 and has sort order 1. B has no start, was created on
     * day 5 and has order 3. C starts on day 1, was created on day 9 and has order 2.
     */
    private static final Node A = node("Citron", "", 3, 1, 1);
    private static final Node B = node("b", "abe", null, 5, 3);
    private static final Node C = node("c", "Banan", 1, 9, 2);

    private static List<Node> sorted(String option) {
        Node parent = new Node();
        parent.setId(5L);
        parent.setSortOption(option);
        List<Node> nodes = new ArrayList<Node>(Arrays.asList(A, B, C));
        NodeUtils.sortNodes(parent, nodes);
        return nodes;
    }

    private static Node parent(String option) {
        Node parent = new Node();
        parent.setSortOption(option);
        return parent;
    }

    @Test
    public void eachSortOptionOrdersTheChildren() {
        // "date" puts B (no start) first, then start dates 3 and 1. "date_asc" gives starts 1 and
        // 3, then B last. "a-z" gives "abe", "Banan", then A with its empty title.
        assertEquals(Arrays.asList(B, A, C), sorted("date"));
        assertEquals(Arrays.asList(C, A, B), sorted("date_asc"));
        assertEquals(Arrays.asList(B, C, A), sorted("a-z"));
        // A random order can't be predicted, so only the set of members is compared.
        assertEquals(new HashSet<Node>(Arrays.asList(A, B, C)), new HashSet<Node>(sorted("random")));
        // With no option or "manual", the children come out in sort orders 3, 2, 1. The
        // sortComparator used alone, in the last test, orders them 1, 2, 3.
        assertEquals(Arrays.asList(B, C, A), sorted(null));
        assertEquals(Arrays.asList(B, C, A), sorted("manual"));
        // Here the return value is checked: an empty list with "random" gives null. The other
        // calls ignore the return and read the list sorted in place.
        assertNull(NodeUtils.sortNodes(parent("random"), new ArrayList<Node>()));
    }

    @Test
    public void nodesOfAnotherParentComeAfterTheChildren() {
        Node other = node("d", "", null, 1, 4);
        other.setParentId(6);
        Node stranger = node("e", "", null, 1, 0);
        stranger.setParentId(6);
        Node parent = new Node();
        parent.setId(5L);
        List<Node> nodes = new ArrayList<Node>(Arrays.asList(other, A, stranger, B, C));
        NodeUtils.sortNodes(parent, nodes);
        // The two nodes of parent 6 follow the children in their input order. stranger has sort
        // order 0 and other has 4, yet other still comes first.
        assertEquals(Arrays.asList(B, C, A, other, stranger), nodes);
    }

    @Test
    public void theComparatorForAnOptionFallsBackToTheSortOrder() {
        // Comparators are compared by identity: each option maps to one shared static instance.
        // null, "", "random" and "manual" all map to sortComparator.
        assertSame(NodeUtils.dateDescComparator, NodeUtils.getSortComparator(parent("date")));
        assertSame(NodeUtils.dateAscComparator, NodeUtils.getSortComparator(parent("date_asc")));
        assertSame(NodeUtils.alphabetComparator, NodeUtils.getSortComparator(parent("a-z")));
        for (String option : new String[]{null, "", "random", "manual"}) {
            assertSame(NodeUtils.sortComparator, NodeUtils.getSortComparator(parent(option)));
        }
        List<Node> nodes = new ArrayList<Node>(Arrays.asList(B, C, A));
        Collections.sort(nodes, NodeUtils.sortComparator);
        assertEquals(Arrays.asList(A, C, B), nodes);
    }
}
