/*
 * Stores and queries Node rows through ORMLite: single-row inserts, updates and deletes that
 * report success as a boolean, many filtered reads, and a transactional sync of node lists. Most
 * reads start with the three visibility flags hide, hideMobile and hideEmployee set false. Many
 * queries build their WHERE clause on ORMLite's clause stack, where each eq, ne or like pushes a
 * clause and and(n) or or(n) folds the top n into one, so each count must match the clauses
 * pushed. Tree membership is tested by LIKE patterns on pathId or by parentId matches over a
 * node's id plus its comma-separated relatives. synchronizeNodes ties the writes together: it
 * routes each incoming node to insert, update or delete, merges the home location and recomputes
 * isNew through setIsNewNode. SQLExceptions are caught, logged and turned into false, null, 0, -1
 * or an empty list instead of being thrown.
 */
package dk.daltario.dialognet.data.storage;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import dk.daltario.dialognet.cuncurrency.AsyncJob;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends ORMLite's BaseDaoImpl, so create, update, delete, queryForId, queryBuilder and countOf
 * used below act on the Node table with Long ids.
 */
public class NodeDao extends BaseDaoImpl<Node, Long> {

    private static final String TAG = "NodeDao";

    protected NodeDao(ConnectionSource connectionSource, Class<Node> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns true only when create reports exactly one inserted row; a null node or a
     * SQLException gives false. The folder flag is set on the passed object before the insert so
     * the stored row carries it.
     */
    public boolean insertNode(Node newNode) {
        boolean result = false;
        if (newNode != null) {
            int count = 0;
            try {
                addFolderModifier(newNode);
                count = create(newNode);
            } catch (SQLException e) {
                Log.e(TAG, "Can't insert node.");
            }
            result = count == 1;
        }
        return result;
    }

    /**
     * Sets isFolder to true for nine container types and never clears it, so other types keep
     * whatever value the object already had. getType() is compared with equals, so a null type
     * throws NullPointerException, which insertNode does not catch.
     */
    private void addFolderModifier(Node newNode) {
        if (newNode.getType().equals("docHome") ||
                newNode.getType().equals("docCategory") ||
                newNode.getType().equals("docDashboard") ||
                newNode.getType().equals("docCalendar") ||
                newNode.getType().equals("docSkype") ||
                newNode.getType().equals("docMedia") ||
                newNode.getType().equals("event_folder_type") ||
                newNode.getType().equals("docRoot") ||
                newNode.getType().equals("docChat")) {
            newNode.setFolder(true);
        }
    }

    /**
     * Runs updateNode for every node inside one ORMLite transaction. Because updateNode catches
     * its own exceptions, a failing row does not make the callable throw; only errors raised
     * outside updateNode roll the transaction back, and those are logged here, not rethrown.
     */
    public void updateNodes(final List<Node> nodeList) {
        try {
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                public Void call() throws Exception {
                    for (Node node : nodeList) {
                        updateNode(node);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Can't udated node list.");
        }
    }

    /**
     * Same contract as insertNode: true only for exactly one updated row, with the folder flag
     * applied first. update matches on the id, so a node not yet stored gives a count of 0 and
     * false. Exceptions other than SQLException, such as a NullPointerException from a null type,
     * are caught without logging.
     */
    public boolean updateNode(Node newNode) {
        boolean result = false;
        if (newNode != null) {
            int count = 0;
            try {
                addFolderModifier(newNode);
                count = update(newNode);
            } catch (SQLException e) {
                Log.e(TAG, "Can't update node.");
            } catch (Exception e) {
                // silence
            }
            result = count == 1;
        }
        return result;
    }

    /**
     * Deletes by the node's id and returns true only when one row was removed; a missing row
     * returns false without an error.
     */
    public boolean deleteNode(Node newNode) {
        boolean result = false;
        if (newNode != null) {
            int count = 0;
            try {
                count = delete(newNode);
            } catch (SQLException e) {
                Log.e(TAG, "Can't delete node.");
            }
            result = count == 1;
        }
        return result;
    }

    /**
     * Returns null both when no row has this id and when the lookup throws; synchronizeNodes
     * treats null as not stored.
     */
    public Node getNodeById(long id) {
        Node node = null;
        try {
            node = queryForId(id);
        } catch (Exception e) {
            Log.e(TAG, "Can't find node by id.", e);
        }
        return node;
    }

    /**
     * Counts new, visible, non-folder content rows of the five content types whose pathId contains
     * the node's id or one of its relatives. The id is prepended to getRelatives(), so id 7 with
     * relatives "3,5" gives "7,3,5", and each entry of the list Utils.getItemsArray returns for
     * that string supplies one path pattern. Returns 0 when the query fails.
     */
    public long getNewItemsCount(Node node) {
        String relatives = node.getId() + "," + node.getRelatives();
        List<String> itemsArray = Utils.getItemsArray(relatives);
        long countOf = 0L;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            // The five eq calls and the OR of the five type tests leave six clauses on the stack,
            // which and(6) folds into one; adding or removing a condition means changing that
            // count too.
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("isFolder", false);
            where.eq("isNew", true);
            where.or(where.eq("type", "docEvent"), where.eq("type", "docArticle"),
                    where.eq("type", "docMessage"), where.eq("type", "docVideo"),
                    where.eq("type", "docPdf"));
            where.and(6);

            // Each entry adds pathId LIKE '%entry%'; or(n) joins them and and(2) ANDs that group
            // with the filter above. LIKE matches substrings, so entry 7 also matches a path
            // holding 17. With an empty list no path filter is added and the count covers the
            // whole table.
            if (!itemsArray.isEmpty()) {
                for (int i = 0; i < itemsArray.size(); i++) {
                    where.like("pathId", "%" + itemsArray.get(i) + "%");
                }
                where.or(itemsArray.size());
                where.and(2);
            }
            // setCountOf turns the SELECT into SELECT COUNT(*), which countOf(PreparedQuery)
            // requires.
            queryBuilder.setCountOf(true);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();

            countOf = countOf(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get new items count.");
        }
        return countOf;
    }

    /**
     * Returns every row with any of the three hide flags set, regardless of type; getSearch uses
     * their ids to drop whole subtrees. Errors yield an empty list.
     */
    public List<Node> getHiddenNodes() {
        List<Node> nodes = new ArrayList<Node>();
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("hide", true).or()
                    .eq("hideMobile", true).or()
                    .eq("hideEmployee", true);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get hidden nodes.");
        }
        return nodes;
    }

    /**
     * Lists visible, non-folder docSubscriber rows owned by the current user; six clauses are
     * pushed, hence and(6). User.getCurrent() is read inside the try, so a failure there also ends
     * in an empty list.
     */
    public List<Node> getMySubscriptions() {
        List<Node> nodes = new ArrayList<Node>();
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("isFolder", false);
            where.eq("type", "docSubscriber");
            where.eq("ownerId", User.getCurrent().getId());
            where.and(6);

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get new nodes.", e);
        }
        return nodes;
    }

    /**
     * Lists new, unread content items under the user's home location, leaving out some subtrees.
     * The ids to exclude come from the home location's direct children: a child whose pathId lacks
     * the home id, or whose hideBadge flag is set, is excluded; a child meeting both tests is
     * added twice, which only repeats the same NOT LIKE clause.
     */
    public List<Node> getNewItems() {
        List<Node> nodes = new ArrayList<Node>();
        try {
            List<Long> hiddenNodes = new ArrayList<Long>();
            long homeLocationId = User.getCurrent().getHomeLocationId();
            List<Node> homeNodes = getChildNodes(homeLocationId);
            for (Node node: homeNodes) {
                if (!node.getPathId().contains(String.valueOf(homeLocationId))) {
                        hiddenNodes.add(node.getId());
                }
                if (node.isHideBadge()) {
                    hiddenNodes.add(node.getId());
                }
            }
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            // Eight clauses are pushed here: five eq, the ne on read, the OR group of the five
            // content types and the LIKE on location, hence and(8) when nothing is excluded.
            Where<Node, Long> where = queryBuilder.where();
            where.eq("isNew", true);
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("isFolder", false);
            where.ne("read", true);
            where.or(where.eq("type", "docEvent"), where.eq("type", "docArticle"),
                    where.eq("type", "docMessage"), where.eq("type", "docVideo"),
                    where.eq("type", "docPdf"));
            where.like("location", "%" + homeLocationId + "%");

            // Each excluded id becomes NOT LIKE '%id%' on pathId; and(n) joins those into one
            // clause, leaving nine on the stack for and(9). With home location 12 and excluded
            // children 40 and 41, a row passes only if location contains 12 and pathId contains
            // neither 40 nor 41.
            if (hiddenNodes.size() > 0) {
                for (int i = 0; i < hiddenNodes.size(); i++) {
                    where.not().like("pathId", "%" + String.valueOf(hiddenNodes.get(i)) + "%");
                }
                where.and(hiddenNodes.size());
                where.and(9);
            } else {
                where.and(8);
            }

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get new nodes.", e);
        }
        return nodes;
    }

    /**
     * Direct visible children of parentId with type docSubscriber; the chained and() calls need no
     * clause count. A SQLException gives an empty list.
     */
    public List<Node> getSubscribeNodes(long parentId) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            queryBuilder.where()
                    .eq("hide", false).and()
                    .eq("hideMobile", false).and()
                    .eq("hideEmployee", false).and()
                    .eq("parentId", parentId).and()
                    .eq("type", "docSubscriber");

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get child nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Direct visible children of parentId of every type except docSkype; getNewItems uses this to
     * read the home location's children.
     */
    public List<Node> getChildNodes(long parentId) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            queryBuilder.where()
                    .eq("hide", false).and()
                    .eq("hideMobile", false).and()
                    .eq("hideEmployee", false).and()
                    .eq("parentId", parentId).and()
                    .ne("type", "docSkype");

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get child nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Direct visible children of parentId with type docComment; a SQLException gives an empty
     * list.
     */
    public List<Node> getCommentNodes(long parentId) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            queryBuilder.where()
                    .eq("hide", false).and()
                    .eq("hideMobile", false).and()
                    .eq("hideEmployee", false).and()
                    .eq("parentId", parentId).and()
                    .eq("type", "docComment");

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get child nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Returns all visible docRoot rows, without any parent or path filter.
     */
    public List<Node> getRootNodes() {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            queryBuilder.where()
                    .eq("hide", false).and()
                    .eq("hideMobile", false).and()
                    .eq("hideEmployee", false).and()
                    .eq("type", "docRoot");

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get root nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Passing 0 selects the unfiltered branch of getHomeNodesById.
     */
    public List<Node> getHomeNodes() {
        return getHomeNodesById(0L);
    }

    /**
     * 0 means no path filter and returns every visible docHome row; any other id keeps only
     * docHome rows whose pathId contains it as a substring.
     */
    public List<Node> getHomeNodesById(long parentId) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            if (parentId != 0L) {
                queryBuilder.where()
                        .eq("hide", false).and()
                        .eq("hideMobile", false).and()
                        .eq("hideEmployee", false).and()
                        .eq("type", "docHome").and()
                        .like("pathId", "%" + parentId + "%");
            } else {
                queryBuilder.where()
                .eq("hide", false).and()
                .eq("hideMobile", false).and()
                .eq("hideEmployee", false).and()
                .eq("type", "docHome");
            }
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get home nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Lists visible docFolderEvents rows whose parentId is the node itself or one of its
     * relatives. The split list always starts with the node's id, so it is never empty: id 7 with
     * relatives "" gives "7,", and split drops the trailing empty string, leaving ["7"]. Four eq
     * clauses plus the OR of parent matches make five for and(5). Errors yield an empty list.
     */
    public List<Node> getChildActivitiesWithRelatives(Node node) {
        String[] relatives = (node.getId() + "," + node.getRelatives()).split(",");
        List<String> strings = Arrays.asList(relatives);
        List<Node> nodes = new ArrayList<>();
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("type", "docFolderEvents");

            if (!strings.isEmpty()) {
                for (String relative : strings) {
                    where.eq("parentId", relative);
                }
                where.or(strings.size());
            }

            where.and(5);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get home nodes");
        } catch (Exception e) {
            Log.e(TAG, "Can't get home nodes.");
        }
        return nodes;
    }

    /**
     * Same parent match as getChildActivitiesWithRelatives without the type filter: three eq
     * clauses plus the OR group, hence and(4).
     */
    public List<Node> getChildNodesWithRelatives(Node node) {
        String[] relatives = (node.getId() + "," + node.getRelatives()).split(",");
        List<String> strings = Arrays.asList(relatives);
        List<Node> nodes = new ArrayList<>();
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);

            if (!strings.isEmpty()) {
                for (String relative : strings) {
                    where.eq("parentId", relative);
                }
                where.or(strings.size());
            }
            where.and(4);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get home nodes");
        } catch (Exception e) {
            Log.e(TAG, "Can't get home nodes.");
        }
        return nodes;
    }

    /**
     * Lists new, unread rows below the node or its relatives, excluding comments and the node
     * itself. The relatives are matched against pathId by LIKE rather than against parentId, so
     * descendants at any depth qualify, not only direct children. Seven conditions plus the OR of
     * path patterns make and(8).
     */
    public List<Node> getNewChildWithRelatives(Node node) {
        String[] relatives = (node.getId() + "," + node.getRelatives()).split(",");
        List<String> strings = Arrays.asList(relatives);
        List<Node> nodes = new ArrayList<Node>();
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("isNew", true);
            where.ne("read", true);
            where.ne("type", "docComment");
            where.ne("id", node.getId());

            if (!strings.isEmpty()) {
                for (String relative : strings) {
                    where.like("pathId", "%" + relative + "%");
                }
                where.or(strings.size());
            }
            where.and(8);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get home nodes.");
        } catch (Exception e) {
            Log.e(TAG, "Can't get home nodes.");
        }
        return nodes;
    }

    /**
     * Lists visible, non-folder docEvent rows whose repeatedness is anything but not_repeatable,
     * under the node or its relatives by pathId. The varargs and(...) first folds the six
     * conditions into one clause, so each branch below ends with and(2) to attach its path clause.
     */
    public List<Node> getRepeatableEvents(Node parentModify) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.and(where.eq("hide", false), where.eq("hideMobile", false),
                    where.eq("hideEmployee", false), where.eq("type", "docEvent"),
                    where.eq("isFolder", false), where.ne("repeatedness", "not_repeatable"));

            // TextUtils.isEmpty is true for both null and "", in which case only the node's own id
            // is matched.
            if (TextUtils.isEmpty(parentModify.getRelatives())){
                where.like("pathId", "%" + parentModify.getId() + "%");
                where.and(2);
            } else {
                String[] relatives = parentModify.getRelatives().split(",");
                List<String> listRelatives = Arrays.asList(relatives);
                // Several relatives, e.g. id 4 with "9,12": patterns %4%, %9% and %12% are pushed
                // and or(3) joins them. A single relative such as "9" takes the else branch and
                // ORs %4% with %9% directly.
                if (listRelatives.size() > 1 ) {
                    where.like("pathId", "%" + parentModify.getId() + "%");
                    for (int i = 0; i < listRelatives.size(); i++) {
                        where.like("pathId", "%" + listRelatives.get(i) + "%");
                    }
                    where.or(listRelatives.size() + 1);
                    where.and(2);
                } else {
                    where.or(where.like("pathId", "%" + parentModify.getId() + "%"),
                            where.like("pathId", "%" + parentModify.getRelatives() + "%"));
                    where.and(2);
                }
            }

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Can't get repeatable events.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Same path selection as getRepeatableEvents, but keeps every docEvent regardless of
     * repeatedness and returns an empty list on any exception.
     */
    public List<Node> getEvents(Node parentModify) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.and(where.eq("hide", false), where.eq("hideMobile", false),
                    where.eq("hideEmployee", false), where.eq("type", "docEvent"),
                    where.eq("isFolder", false));

            if (TextUtils.isEmpty(parentModify.getRelatives())){
                where.like("pathId", "%" + parentModify.getId() + "%");
                where.and(2);
            } else {
                String[] relatives = parentModify.getRelatives().split(",");
                List<String> listRelatives = Arrays.asList(relatives);
                if (listRelatives.size() > 1 ) {
                    where.like("pathId", "%" + parentModify.getId() + "%");
                    for (int i = 0; i < listRelatives.size(); i++) {
                        where.like("pathId", "%" + listRelatives.get(i) + "%");
                    }
                    where.or(listRelatives.size() + 1);
                    where.and(2);
                } else {
                    where.or(where.like("pathId", "%" + parentModify.getId() + "%"),
                            where.like("pathId", "%" + parentModify.getRelatives() + "%"));
                    where.and(2);
                }
            }

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get repeatable events.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Prepends the node's id to its relatives so getAllChild matches both; day may be null to skip
     * the date filter.
     */
    public List<Node> getAllChildByDay(Node parentModify, Date day) {
        String relativeString = parentModify.getId() + "," + parentModify.getRelatives();
        return getAllChild(relativeString, day);
    }

    /**
     * Fetches rows whose id is in the given list with an SQL IN clause and no visibility filter;
     * any exception gives an empty list.
     */
    public List<Node> getNodes(List<Long> ids) {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            queryBuilder.where().in("id", ids);

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get nodes by ids.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Lists visible non-folder rows whose pathId contains any id from the comma-separated
     * relativeString, sorted by startDate ascending. With a day, a startDate range from that day's
     * midnight to its end, as DateUtils computes them, is pushed as a fifth clause, so the count
     * passed to and() switches between 5 and 4. For "7,3" the path part is pathId LIKE '%7%' OR
     * pathId LIKE '%3%', joined to the flag block by and(2).
     */
    public List<Node> getAllChild(String relativeString, Date day) {
        String[] splitString = relativeString.split(",");
        List<String> relatives = Arrays.asList(splitString);
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("isFolder", false);

            if (day != null) {
                where.between("startDate", DateUtils.setTimeToMidnight(day), DateUtils.setTimeToEndOfTheDay(day));
                where.and(5);
            } else {
                where.and(4);
            }

            for (int i = 0; i < relatives.size(); i++) {
                where.like("pathId", "%" + relatives.get(i) + "%");
            }

            where.or(relatives.size());
            where.and(2);

            queryBuilder.orderBy("startDate", true);
            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get child nodes.");
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Visible docEmployee rows sorted by name ascending; four clauses, hence and(4).
     */
    public List<Node> getEmployees() {
        List<Node> nodes;
        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();

            Where<Node, Long> where = queryBuilder.where();
            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.eq("type", "docEmployee");
            where.and(4);

            queryBuilder.orderBy("name", true);

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't get child nodes.", e);
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Searches name, nodeName and title for the substring among rows whose location contains the
     * home location id, that are not direct children of the home location and are none of nine
     * structural types. Hidden rows are loaded before the query so their subtrees can be removed;
     * getHiddenNodes returns an empty list on error, which simply skips that filter.
     */
    public List<Node> getSearch(String searchString, List<String> excludeIds) {
        List<Node> nodes;
        List<Node> hiddenNodes = getHiddenNodes();
        String homeLocation = String.valueOf(User.getCurrent().getHomeLocationId());

        try {
            QueryBuilder<Node, Long> queryBuilder = queryBuilder();
            // Five single clauses are pushed, the varargs and(...) folds the nine type exclusions
            // into one and the varargs or(...) folds the three text matches into one, leaving
            // seven for and(7). The search string goes into the LIKE pattern as given, so % or _
            // in it act as wildcards.
            Where<Node, Long> where = queryBuilder.where();

            where.eq("hide", false);
            where.eq("hideMobile", false);
            where.eq("hideEmployee", false);
            where.like("location", "%" + homeLocation + "%" );
            where.ne("parentId", String.valueOf(User.getCurrent().getHomeLocationId()));
            where.and(
                    where.ne("type", "docRoot"), where.ne("type", "docSkype"),
                    where.ne("type", "skype_user_type"), where.ne("type", "docHome"),
                    where.ne("type", "docComment"), where.ne("type", "docUserWeb"),
                    where.ne("type", "docEmployee"), where.ne("type", "docEmployees"),
                    where.ne("type", "docSubscriber"));

            where.or(where.like("name", "%" + searchString + "%"),
                    where.like("nodeName", "%" + searchString + "%"),
                    where.like("title", "%" + searchString + "%"));
            where.and(7);

            if (!hiddenNodes.isEmpty()) {
                // A node is left out when its path holds any hidden node: each match is negated
                // and all of them AND'ed.
                for (int i = 0; i < hiddenNodes.size(); i++) {
                    where.not().like("pathId", "%" + hiddenNodes.get(i).getId() + "%");
                }

                where.and(hiddenNodes.size());
                where.and(2);
            }

            // Each excluded parent id adds parentId <> id; and(n) joins them and and(2) attaches
            // the group, so rows directly under any listed parent are dropped. An empty list adds
            // nothing.
            if (!excludeIds.isEmpty()) {
                for (int i = 0; i < excludeIds.size(); i++) {
                    where.ne("parentId", excludeIds.get(i));
                }
                where.and(excludeIds.size());
                where.and(2);
            }

            PreparedQuery<Node> preparedQuery = queryBuilder.prepare();
            nodes = query(preparedQuery);
        } catch (Exception e) {
            Log.e(TAG, "Can't find nodes.", e);
            nodes = new ArrayList<Node>();
        }
        return nodes;
    }

    /**
     * Applies a change set in one transaction and returns how many rows were updated or inserted,
     * or -1 when a SQLException escapes; deletions are not counted. Incoming nodes typed
     * unpublish_type or recycle_type are deleted whether or not they are stored, and all others
     * update the stored row or are inserted. The count grows whatever insertNode or updateNode
     * returns, since their results are not checked.
     */
    public int synchronizeNodes(final List<Node> nodes, final List<Node> deletedNodes) {
        int affected = -1;
        try {
            User user = User.getCurrent();
            // Ids of 0 become empty strings before use in the location text and the owner
            // comparison.
            final String locationIdString = user.getHomeLocationId() == 0 ? "" : String.valueOf(user.getHomeLocationId());
            final String userId = user.getId() == 0 ? "" : String.valueOf(user.getId());

            affected = TransactionManager.callInTransaction(connectionSource, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int localAffected = 0;
                    if (nodes != null && !nodes.isEmpty()) {
                        for (Node node : nodes) {
                            Node nodeFromDb = getNodeById(node.getId());
                            if (nodeFromDb != null) {
                                if (node.getType().equals("unpublish_type") || node.getType().equals("recycle_type")) {
                                    deleteNode(node);
                                } else {
                                    // A stored location lacking the home id gets it appended, e.g.
                                    // stored "3" with home 5 gives "3,5"; if it already contains
                                    // the id, the location is replaced by the home id alone.
                                    if (!nodeFromDb.getLocation().contains(locationIdString)) {
                                        node.setLocation(nodeFromDb.getLocation() + "," + locationIdString);
                                    } else {
                                        node.setLocation(locationIdString);
                                    }

                                    // isNew is recomputed only while the stored row is still new,
                                    // the current user is not the owner and the incoming node is
                                    // unread; otherwise it is forced to false, so once a row stops
                                    // being new an update cannot make it new again.
                                    if (nodeFromDb.isNew() && !userId.equals(node.getOwnerId()) && !node.isRead()) {
                                        node.setNew(setIsNewNode(node));
                                    } else {
                                        node.setNew(false);
                                    }

                                    updateNode(node);
                                    localAffected++;
                                }
                            } else {
                                if (node.getType().equals("unpublish_type") || node.getType().equals("recycle_type")) {
                                    deleteNode(node);
                                } else {
                                    // A node not yet stored gets a fresh isNew from setIsNewNode
                                    // and the home location as its only location.
                                    node.setNew(setIsNewNode(node));
                                    node.setLocation(locationIdString);
                                    insertNode(node);
                                    localAffected++;
                                }
                            }
                        }
                    }

                    // Rows listed as deleted are removed only if getNodeById finds them, so ids
                    // never stored cause no delete call.
                    if (deletedNodes != null && !deletedNodes.isEmpty()) {
                        for (Node node : deletedNodes) {
                            Node nodeFromDb = getNodeById(node.getId());
                            if (nodeFromDb != null) {
                                deleteNode(node);
                            }
                        }
                    }
                    return localAffected;
                }
            });

            // After the transaction the deletion list is walked again as an ORMLite batch; rows
            // already removed above are seen as absent by getNodeById and skipped.
            if (deletedNodes != null && !deletedNodes.isEmpty()) {
                callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Node node : deletedNodes) {
                            Node nodeFromDb = getNodeById(node.getId());
                            if (nodeFromDb != null) {
                                deleteNode(node);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't synchronize nodes.");
        }
        return affected;
    }

    /**
     * Only the five content types qualify, never the current user's own nodes, and for users who
     * are not common users only unread nodes. A qualifying node is new when created less than a
     * week before the midnight of the user's first login, or at any time after it. Example:
     * first-login midnight on day 10 and creation on day 5 gives 5 days, so new; creation on day 1
     * gives 9 days, so not new.
     */
    private boolean setIsNewNode(Node node) {
        boolean isNew = false;
        if ((node.getType().equals("docEvent") ||
                node.getType().equals("docArticle") ||
                node.getType().equals("docPdf") ||
                node.getType().equals("docMessage") ||
                node.getType().equals("docVideo")) &&
                !String.valueOf(User.getCurrent().getId()).equals(node.getOwnerId()) &&
                (User.getCurrent().isCommonUser() || !node.isRead())) {
            long firstUserLoginTime = DateUtils.setTimeToMidnight(User.getCurrent().getFirstUserLogin()).getTime();
            // A first-login midnight at or before the epoch falls back to today's midnight, so age
            // is measured against the current day.
            if (firstUserLoginTime <= 0L) {
                firstUserLoginTime = DateUtils.setTimeToMidnight(new Date(DateUtils.getCurrentTime())).getTime();
            }
            // Negative when the node was created after the first-login midnight, which always
            // passes the check below.
            long differenceTime = firstUserLoginTime - node.getCreateDate().getTime();
            // one week in milliseconds
            if (differenceTime < DateUtils.WEEK_TIME_MILLIS) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Builds an AsyncJob with asyncAction as its background step and resultAction as its
     * completion step, then starts it.
     */
    public <T> void executeAsync(AsyncJob.AsyncAction<T> asyncAction, AsyncJob.AsyncResultAction<T> resultAction) {
        new AsyncJob.AsyncJobBuilder<T>()
                .doInBackground(asyncAction)
                .doWhenFinished(resultAction)
                .create()
                .start();
        new AsyncJob<T>().cancel();
    }

}
