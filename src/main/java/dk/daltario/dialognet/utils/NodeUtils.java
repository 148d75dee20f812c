/*
 * Comparators and sort selection for lists of Node children. sortNodes reads the parent's sort
 * option ("date", "date_asc", "a-z", "random" or anything else), sorts the children in place and
 * returns the comparator it used. getSortComparator maps the same options to a comparator without
 * sorting and falls back to sort order. Most comparators catch exceptions such as a missing start
 * date and return 0, so such nodes compare as equal. getNodeDate and getNodeName supply the
 * fallback values the date and name comparators compare.
 */
package dk.daltario.dialognet.utils;

import android.text.TextUtils;

import dk.daltario.dialognet.data.entity.Node;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NodeUtils {

    /**
     * Ascending start date. The long difference is reduced to its sign instead of being cast to
     * int, so large gaps keep the right sign.
     */
    public static Comparator<Node> timeOnlyComparator = new Comparator<Node>() {
        @Override
        public int compare(Node lhs, Node rhs) {
            int v = 0;
            try {
                long lt = lhs.getStartDate().getTime();
                long rt = rhs.getStartDate().getTime();
                long diff =  lt - rt;
                v = diff > 0 ? 1 : diff < 0 ? -1 : 0;

            } catch(Exception e) {}

            return v;
        }
    };

    /**
     * Same as timeOnlyComparator with the signs swapped: latest start date first.
     */
    public static Comparator<Node> revertStartDateComparator = new Comparator<Node>() {
        @Override
        public int compare(Node lhs, Node rhs) {
            int v = 0;
            try {
                long lt = lhs.getStartDate().getTime();
                long rt = rhs.getStartDate().getTime();
                long diff =  lt - rt;
                v = diff < 0 ? 1 : diff > 0 ? -1 : 0;

            } catch(Exception e) {}

            return v;
        }
    };


    /**
     * Newest create date first; there is no catch here, so a node without a create date throws
     * during the sort.
     */
    public static Comparator<Node> createTimeComparator = new Comparator<Node>() {
        @Override
        public int compare(Node lhs, Node rhs) {
            return Long.valueOf(rhs.getCreateDate().getTime()).compareTo(lhs.getCreateDate().getTime());
        }
    };

    /**
     * Compares title-or-name case-insensitively; a failure compares as equal.
     */
    public static Comparator<Node> alphabetComparator = new Comparator<Node>() {
        @Override
        public int compare(Node mNode, Node mNode1) {

            int result = 0;
            try {
                result = String.CASE_INSENSITIVE_ORDER.compare(getNodeName(mNode), getNodeName(mNode1));
            } catch (Exception e) {
            }
            return result;
        }
    };

    /**
     * Newest first by start date, or by create date when the start date is null.
     */
    public static Comparator<Node> dateDescComparator = new Comparator<Node>() {
        @Override
        public int compare(Node mNode, Node mNode1) {
            int v = 0;
            try {
                long l = getNodeDate(mNode);
                long r = getNodeDate(mNode1);
                long diff =  r - l;
                v = diff > 0 ? 1 : diff < 0 ? -1 : 0;

            } catch(Exception e) {}

            return v;

        }
    };

    /**
     * Oldest first, using the same date fallback as dateDescComparator.
     */
    public static Comparator<Node> dateAscComparator = new Comparator<Node>() {
        @Override
        public int compare(Node mNode, Node mNode1) {
            int v = 0;
            try {
                long l = getNodeDate(mNode);
                long r = getNodeDate(mNode1);
                long diff =  l - r;
                v = diff > 0 ? 1 : diff < 0 ? -1 : 0;

            } catch(Exception e) {}

            return v;

        }
    };

    /**
     * Returns null for a null parent or list and for "random", which shuffles without a
     * comparator. Because the comparator is only assigned after its sort finishes, an exception in
     * the sort is swallowed and null is returned.
     */
    public static Comparator<Node> sortNodes(Node parentNode, List<Node> childNodes) {
        Comparator<Node> comparator = null;
        if (parentNode == null || childNodes == null) {
            return null;
        }

        try {
            if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("date")) {
                Collections.sort(childNodes, dateDescComparator);
                comparator = dateDescComparator;
            } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("date_asc")) {
                Collections.sort(childNodes, dateAscComparator);
                comparator = dateAscComparator;
            } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("a-z")) {
                Collections.sort(childNodes, alphabetComparator);
                comparator = alphabetComparator;
            } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("random")) {
                Collections.shuffle(childNodes);
            } else {
                // Covers a null sort option as well as any unrecognised one.
                Collections.sort(childNodes, new GlobalComparator(parentNode));
                comparator = new GlobalComparator(parentNode);
            }
        } catch (Exception e) {

        }

        return comparator;
    }

    /**
     * Ascending sortOrder; a failure such as an unavailable sort order compares as equal.
     */
    public static Comparator<Node> sortComparator = new Comparator<Node>() {
        @Override
        public int compare(Node mNode, Node mNode1) {

            int result = 0;
            try {
                int first = mNode.getSortOrder();
                int second = mNode1.getSortOrder();
                result = first - second;
            } catch (Exception e) {
            }
            return result;
        }
    };

    public static Comparator<Node> getSortComparator(Node parentNode) {
        Comparator<Node> comparator = null;
        if (parentNode == null) {
            return null;
        }
        // A null or empty option gives sort-order comparison. Unlike sortNodes, "random" also maps
        // to sortOrder here, since no shuffle is possible through a comparator.
        if (TextUtils.isEmpty(parentNode.getSortOption())) {
            comparator = sortComparator;
        } else {
            try {
                if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("date")) {
                    comparator = dateDescComparator;
                } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("date_asc")) {
                    comparator = dateAscComparator;
                } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("a-z")) {
                    comparator = alphabetComparator;
                } else if (parentNode.getSortOption() != null && parentNode.getSortOption().equals("random")) {
                    comparator = sortComparator;
                } else  {
                    comparator = sortComparator;
                }
            } catch (Exception e) {

            }
        }

        return comparator;
    }

    /**
     * If node1 is not a child of parentNode and node2 is, the result is 10000. Otherwise the
     * result is node2's sort order minus node1's, with 10000 taken off when only node1 is a child.
     */
    private static class GlobalComparator implements Comparator<Node> {

        /**
         * The parent whose id decides which nodes count as its direct children.
         */
        private Node parentNode;

        public GlobalComparator(Node parentNode) {
            this.parentNode = parentNode;
        }

        @Override
        public int compare(Node node1, Node node2) {
            int result = 0;
            // Worked cases: node1 a child with order 2 and node2 not a child with order 5 gives
            // -10000 - (2 - 5) = -9997, so children sort first. Both children with orders 2 and 5
            // give 3, so higher sort orders come first among them.
            if (!parentNode.getId().equals(node1.getParentId())
                    && parentNode.getId().equals(node2.getParentId())) {
                result = 10000;
            } else {
                if (parentNode.getId().equals(node1.getParentId())
                        && !parentNode.getId().equals(node2.getParentId())) {
                    result = -10000;
                }
                try {
                    int first = node1.getSortOrder();
                    int second = node2.getSortOrder();
                    result -= first - second;
                } catch (Exception e) {
                }
            }
            return result;
        }
    }

    public static long getNodeDate(Node node) {
        // Start date in epoch millis, or the create date when there is no start date; a node with
        // neither throws.
        return node.getStartDate() != null ? node.getStartDate().getTime() : node.getCreateDate().getTime();
    }

    public static String getNodeName(Node node) {
        // The title when it is non-empty, otherwise the name.
        return !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName();
    }
}
