package dk.daltario.dialognet.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stub server's in-memory data: users, nodes, media files, push history, devices, task users,
 * tasks and statistics, loaded from the seed file and changed by the requests. Dates are wall-clock
 * strings "yyyy-MM-dd'T'HH:mm:ss" in Copenhagen time, the zone the app's sync dates use. Seed dates
 * may be relative to the day the server loads: "@+2 10:00" (in two days at 10:00), "@-30",
 * "@mon+3 12:00" (Thursday of this week).
 */
public final class Store {

    static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Copenhagen");
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Pattern RELATIVE = Pattern.compile("@(mon)?([+-]?\\d+)?(?: (\\d{1,2}):(\\d{2}))?");
    private static final Set<String> FOLDER_TYPES = new HashSet<String>(Arrays.asList("docRoot", "docHome",
            "docCategory", "docDashboard", "docCalendar", "docSkype", "docMedia", "docChat", "docFolderEvents",
            "event_folder_type"));
    private static final List<String> NODE_DATE_KEYS = Arrays.asList("createDate", "updateDate", "fldDate",
            "fldDate1");
    private static final Set<String> TEXT_PARTS = new HashSet<String>(Arrays.asList("name", "fldName", "fldTitle",
            "fldText", "fldOwner", "fldUserWeb", "type", "fldIcon", "fldCalendarIcon", "fldColor"));
    private static final Set<String> FLAG_PARTS = new HashSet<String>(Arrays.asList("fldTime", "fldTime1",
            "fldComments"));
    private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
    private static final JsonObject NODE_DEFAULTS = new JsonObject();

    static {
        String[] types = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "mp4", "video/mp4", "3gp", "video/3gpp", "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
        for (int i = 0; i < types.length; i += 2) {
            CONTENT_TYPES.put(types[i], types[i + 1]);
        }
        String[] texts = {"nodeName", "fldStatisticsLocation", "fldSortOption", "fldTitle", "fldText", "fldColor",
                "fldIcon2", "fldIcon1", "fldIcon", "fldCalendarIcon", "fldImage", "externalAlias", "fldSubscription",
                "fldOwner", "fldUserWeb", "fldViewOption", "fldRelatives", "fldSource", "fldSource1", "fldSourceType",
                "fldName", "fldRoomNumber", "fldPhone", "fldPosition", "fldSelectItem", "statisticUrl"};
        for (String key : texts) {
            NODE_DEFAULTS.addProperty(key, "");
        }
        String[] flags = {"fldHide", "fldHideMobile", "fldHideEmp", "fldHideNew", "readOnly", "fldTime", "fldTime1",
                "fldComments"};
        for (String key : flags) {
            NODE_DEFAULTS.addProperty(key, false);
        }
        NODE_DEFAULTS.addProperty("fldRepeatedness", "not_repeatable");
        NODE_DEFAULTS.addProperty("fldImportance", "False");
    }

    /** A stored file: its id, file name, content type and bytes. */
    public static final class Media {
        public final long id;
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        Media(long id, String name, String contentType, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /** The file name's extension, without the dot; "" when it has none. */
        String extension() {
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        }
    }

    /** An answer the app shows: the request was understood but cannot be done. */
    static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private static final class Deletion {
        final JsonObject node;
        final long time;

        Deletion(JsonObject node, long time) {
            this.node = node;
            this.time = time;
        }
    }

    private final long loadTime = System.currentTimeMillis();
    private String minApiVersion = "1.1.0";
    private final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> nodes = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, Media> media = new LinkedHashMap<Long, Media>();
    private final List<Deletion> deletions = new ArrayList<Deletion>();
    private final Map<Long, Set<Long>> reads = new HashMap<Long, Set<Long>>();
    private final List<JsonObject> pushHistory = new ArrayList<JsonObject>();
    private final Map<Long, JsonObject> taskUsers = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> devices = new LinkedHashMap<Long, JsonObject>();
    private final JsonArray statistics = new JsonArray();
    private long nextId;

    private Store() {
    }

    /** Loads the seed; media file names in it are relative to the seed file's folder. */
    static Store load(File seed) throws IOException {
        Store store = new Store();
        JsonObject root;
        Reader reader = new InputStreamReader(new FileInputStream(seed), Multipart.UTF_8);
        try {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        long maxId = 999;
        if (root.has("minApiVersion")) {
            store.minApiVersion = root.get("minApiVersion").getAsString();
        }
        for (JsonObject user : objects(root, "users")) {
            store.resolveDates(user, Collections.singletonList("fldUserFirstLogin"));
            store.users.put(user.get("id").getAsLong(), user);
        }
        for (JsonObject m : objects(root, "media")) {
            File file = new File(seed.getAbsoluteFile().getParentFile(), m.get("file").getAsString());
            long id = m.get("id").getAsLong();
            String contentType = m.has("contentType") ? m.get("contentType").getAsString() : contentType(file.getName(), null);
            store.media.put(id, new Media(id, file.getName(), contentType, Files.readAllBytes(file.toPath())));
        }
        for (JsonObject node : objects(root, "nodes")) {
            store.resolveDates(node, NODE_DATE_KEYS);
            store.addSeedNode(node);
        }
        for (JsonObject item : objects(root, "pushHistory")) {
            store.resolveDates(item, Collections.singletonList("date"));
            store.pushHistory.add(item);
        }
        for (JsonObject taskUser : objects(root, "taskUsers")) {
            store.taskUsers.put(taskUser.get("id").getAsLong(), taskUser);
        }
        for (JsonObject task : objects(root, "tasks")) {
            for (String key : Arrays.asList("start_date", "end_date")) {
                task.addProperty(key, store.resolve(task.get(key).getAsString()) / 1000);
            }
            store.tasks.put(task.get("id").getAsLong(), task);
        }
        for (Map<Long, ?> map : Arrays.<Map<Long, ?>>asList(store.users, store.media, store.nodes,
                store.taskUsers, store.tasks)) {
            for (Long id : map.keySet()) {
                maxId = Math.max(maxId, id);
            }
        }
        for (JsonObject item : store.pushHistory) {
            maxId = Math.max(maxId, item.get("id").getAsLong());
        }
        store.nextId = maxId + 1;
        return store;
    }

    private static List<JsonObject> objects(JsonObject root, String key) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        if (root.has(key)) {
            for (JsonElement e : root.getAsJsonArray(key)) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    private void resolveDates(JsonObject object, List<String> keys) {
        for (String key : keys) {
            if (object.has(key) && object.get(key).isJsonPrimitive()
                    && object.get(key).getAsString().startsWith("@")) {
                object.addProperty(key, format(resolve(object.get(key).getAsString())));
            }
        }
    }

    /** A relative seed date ("@+2 10:00", "@mon+3", "@-30") as epoch milliseconds. */
    private long resolve(String relative) {
        Matcher m = RELATIVE.matcher(relative);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad relative date in seed: " + relative);
        }
        Calendar c = Calendar.getInstance(ZONE, Locale.ROOT);
        c.setTimeInMillis(loadTime);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (m.group(1) != null) {
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        if (m.group(2) != null) {
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2).replace("+", "")));
        }
        if (m.group(3) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
        }
        return c.getTimeInMillis();
    }

    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }

    static long parse(String date) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        f.setTimeZone(ZONE);
        f.setLenient(false);
        return f.parse(date).getTime();
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    /** The content type for a file name's extension, or the fallback when it is not known. */
    static String contentType(String fileName, String fallback) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String known = dot < 0 ? null : CONTENT_TYPES.get(fileName.substring(dot + 1).toLowerCase());
        if (known != null) {
            return known;
        }
        return fallback != null ? fallback : "application/octet-stream";
    }

    private void addSeedNode(JsonObject node) {
        long id = node.get("id").getAsLong();
        long parentId = node.has("parentId") ? node.get("parentId").getAsLong() : -1;
        node.addProperty("parentId", parentId);
        JsonObject parent = nodes.get(parentId);
        placeUnder(node, parent, parentId);
        String name = node.get("name").getAsString();
        if (!node.has("nodeName")) {
            node.addProperty("nodeName", name);
        }
        if (!node.has("fldTitle")) {
            node.addProperty("fldTitle", name);
        }
        if (!node.has("createDate")) {
            node.addProperty("createDate", format(resolve("@-60")));
        }
        if (!node.has("updateDate")) {
            node.add("updateDate", node.get("createDate"));
        }
        fillDefaults(node);
        nodes.put(id, node);
    }

    /** Sets pathIds, level, sortOrder (last among the siblings) and isFolder from the parent. */
    private void placeUnder(JsonObject node, JsonObject parent, long parentId) {
        if (parent == null) {
            node.addProperty("pathIds", "");
            node.addProperty("level", 1);
        } else {
            String parentPath = parent.get("pathIds").getAsString();
            node.addProperty("pathIds", parentPath.isEmpty() ? String.valueOf(parentId) : parentPath + "," + parentId);
            node.addProperty("level", parent.get("level").getAsInt() + 1);
        }
        if (!node.has("sortOrder")) {
            int siblings = 0;
            for (JsonObject n : nodes.values()) {
                if (n.get("parentId").getAsLong() == parentId) {
                    siblings++;
                }
            }
            node.addProperty("sortOrder", siblings);
        }
        node.addProperty("isFolder", FOLDER_TYPES.contains(node.get("type").getAsString()));
    }

    private static void fillDefaults(JsonObject node) {
        for (Map.Entry<String, JsonElement> e : NODE_DEFAULTS.entrySet()) {
            if (!node.has(e.getKey())) {
                node.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static boolean isUnder(JsonObject node, long ancestorId) {
        String id = String.valueOf(ancestorId);
        for (String p : node.get("pathIds").getAsString().split(",")) {
            if (p.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject forUser(JsonObject node, long userId) {
        JsonObject out = node.deepCopy();
        Set<Long> read = reads.get(userId);
        out.addProperty("read", read != null && read.contains(node.get("id").getAsLong()));
        return out;
    }

    // ---- main server ----

    synchronized String minApiVersion() {
        return minApiVersion;
    }

    /** Changes the lowest stp_api_version the server accepts, e.g. for a test of the "-3" answer. */
    public synchronized void setMinApiVersion(String version) {
        minApiVersion = version;
    }

    /** The departments (docRoot nodes). */
    synchronized List<JsonObject> roots(long userId) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject n : nodes.values()) {
            if ("docRoot".equals(n.get("type").getAsString())) {
                result.add(forUser(n, userId));
            }
        }
        return result;
    }

    /** The homes (docHome nodes) under a department, or all of them for -1. */
    synchronized List<JsonObject> homes(long rootId, long userId) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject n : nodes.values()) {
            if ("docHome".equals(n.get("type").getAsString()) && (rootId == -1 || isUnder(n, rootId))) {
                result.add(forUser(n, userId));
            }
        }
        return result;
    }

    /**
     * The home and the nodes under it, as the user sees them; with since (epoch ms) only those
     * updated since then, and in deleted those removed since then (else deleted stays empty).
     */
    synchronized List<JsonObject> data(long homeId, long userId, Long since, List<JsonObject> deleted)
            throws Refusal {
        JsonObject home = nodes.get(homeId);
        if (home == null || !"docHome".equals(home.get("type").getAsString())) {
            throw new Refusal("Hjemmet findes ikke.");
        }
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject n : nodes.values()) {
            if (n == home || isUnder(n, homeId)) {
                if (since == null || updated(n) >= since) {
                    result.add(forUser(n, userId));
                }
            }
        }
        if (since != null) {
            for (Deletion d : deletions) {
                if (d.time >= since && isUnder(d.node, homeId)) {
                    deleted.add(d.node.deepCopy());
                }
            }
        }
        return result;
    }

    private static long updated(JsonObject node) {
        try {
            return parse(node.get("updateDate").getAsString());
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The user with this user name and password, or null. */
    synchronized JsonObject login(String username, String password) {
        for (JsonObject u : users.values()) {
            if (u.get("fldUsername").getAsString().equalsIgnoreCase(username)
                    && u.get("fldPassword").getAsString().equals(password)) {
                return u.deepCopy();
            }
        }
        return null;
    }

    /** Creates a node under the part parentId from the app's parts; returns its id. */
    synchronized long create(Map<String, String> parts, Multipart.Part upload) throws Refusal {
        long parentId = parseId(parts.get("parentId"));
        JsonObject parent = nodes.get(parentId);
        if (parent == null) {
            throw new Refusal("Det overordnede element findes ikke.");
        }
        if (parts.get("type") == null || parts.get("type").isEmpty()) {
            throw new Refusal("Elementets type mangler.");
        }
        JsonObject node = new JsonObject();
        long id = nextId++;
        node.addProperty("id", id);
        node.addProperty("parentId", parentId);
        node.addProperty("type", parts.get("type"));
        String now = now();
        node.addProperty("createDate", now);
        node.addProperty("updateDate", now);
        apply(node, parts, upload);
        placeUnder(node, parent, parentId);
        fillDefaults(node);
        nodes.put(id, node);
        return id;
    }

    /** Changes the node named by the part id from the app's parts. */
    synchronized void edit(Map<String, String> parts, Multipart.Part upload) throws Refusal {
        JsonObject node = nodes.get(parseId(parts.get("id")));
        if (node == null) {
            throw new Refusal("Elementet findes ikke.");
        }
        apply(node, parts, upload);
        node.addProperty("isFolder", FOLDER_TYPES.contains(node.get("type").getAsString()));
        node.addProperty("updateDate", now());
    }

    private void apply(JsonObject node, Map<String, String> parts, Multipart.Part upload) throws Refusal {
        for (Map.Entry<String, String> part : parts.entrySet()) {
            String key = part.getKey();
            String value = part.getValue();
            if (TEXT_PARTS.contains(key)) {
                node.addProperty(key, value);
                if (key.equals("name")) {
                    node.addProperty("nodeName", value);
                }
            } else if (FLAG_PARTS.contains(key)) {
                node.addProperty(key, "1".equals(value));
            } else if (key.equals("hide")) {
                node.addProperty("fldHide", "1".equals(value));
            } else if (key.equals("fldImportance")) {
                node.addProperty(key, "1".equals(value) ? "True" : "False");
            } else if (key.equals("fldSubscription")) {
                node.addProperty(key, "1".equals(value) ? "True" : "0".equals(value) ? "False" : value);
            } else if (key.equals("fldRepeatedness")) {
                node.addProperty(key, value.isEmpty() || value.equals("none") ? "not_repeatable" : value);
            } else if (key.equals("fldDate") || key.equals("fldDate1")) {
                if (value.isEmpty()) {
                    node.remove(key);
                } else {
                    try {
                        node.addProperty(key, format(parse(value)));
                    } catch (ParseException e) {
                        throw new Refusal("Ugyldig dato: " + value);
                    }
                }
            } else if (key.equals("fldImage")) {
                node.addProperty(key, value);
            }
        }
        if (upload != null) {
            Media m = addMedia(upload.fileName, upload.contentType, upload.data);
            String type = node.get("type").getAsString();
            if (type.equals("docImage") || type.equals("docVideo")) {
                node.addProperty("fldSource", String.valueOf(m.id));
                node.addProperty("fldSourceType", m.extension());
            } else {
                node.addProperty("fldImage", String.valueOf(m.id));
            }
        }
    }

    private Media addMedia(String fileName, String partType, byte[] bytes) {
        long id = nextId++;
        String name = fileName == null || fileName.isEmpty() ? "upload-" + id : fileName;
        Media m = new Media(id, name, contentType(name, partType), bytes);
        media.put(id, m);
        return m;
    }

    /**
     * Deletes the node and everything under it, or, when the id is a media file listed in nodes'
     * fldSource/fldSource1, takes it out of those lists and drops the file.
     */
    synchronized void delete(long id) throws Refusal {
        long time = System.currentTimeMillis();
        JsonObject node = nodes.get(id);
        if (node != null) {
            Iterator<JsonObject> it = nodes.values().iterator();
            while (it.hasNext()) {
                JsonObject n = it.next();
                if (n == node || isUnder(n, id)) {
                    it.remove();
                    deletions.add(new Deletion(n, time));
                }
            }
            return;
        }
        boolean listed = false;
        String mediaId = String.valueOf(id);
        for (JsonObject n : nodes.values()) {
            for (String key : Arrays.asList("fldSource", "fldSource1")) {
                List<String> ids = new ArrayList<String>(Arrays.asList(n.get(key).getAsString().split(",")));
                if (ids.remove(mediaId)) {
                    n.addProperty(key, join(ids));
                    n.addProperty("updateDate", format(time));
                    listed = true;
                }
            }
        }
        if (!listed) {
            throw new Refusal("Elementet findes ikke.");
        }
        media.remove(id);
    }

    private static String join(List<String> items) {
        StringBuilder b = new StringBuilder();
        for (String s : items) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(s);
        }
        return b.toString();
    }

    /** Marks the comma-separated node ids as read by the user. */
    synchronized void setRead(long userId, String contentIds) throws Refusal {
        Set<Long> read = reads.get(userId);
        if (read == null) {
            read = new HashSet<Long>();
            reads.put(userId, read);
        }
        for (String s : contentIds.split(",")) {
            if (!s.trim().isEmpty()) {
                read.add(parseId(s.trim()));
            }
        }
    }

    /** The user's push history, newest first. */
    synchronized List<JsonObject> history(long userId) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject item : pushHistory) {
            if (item.get("userId").getAsLong() == userId) {
                result.add(item.deepCopy());
            }
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("date").getAsString().compareTo(a.get("date").getAsString());
            }
        });
        return result;
    }

    /** The media file with this id, or null. */
    public synchronized Media media(long id) {
        return media.get(id);
    }

    static long parseId(String value) throws Refusal {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal("Ugyldigt id: " + value);
        }
    }

    // ---- push server ----

    /** Stores the device (a token already known keeps its id) and returns its id. */
    synchronized long registerDevice(String personKey, JsonObject body) {
        String token = body.has("token") && !body.get("token").isJsonNull() ? body.get("token").getAsString() : "";
        JsonObject device = null;
        for (JsonObject d : devices.values()) {
            if (d.get("token").getAsString().equals(token)) {
                device = d;
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", nextId++);
            devices.put(device.get("id").getAsLong(), device);
        }
        device.addProperty("personkey", personKey);
        device.addProperty("token", token);
        for (String key : Arrays.asList("type", "ProjectCode")) {
            if (body.has(key)) {
                device.add(key, body.get(key).deepCopy());
            }
        }
        return device.get("id").getAsLong();
    }

    /** Removes the device with this token; false when there is none. */
    synchronized boolean unregisterDevice(String token) {
        Iterator<JsonObject> it = devices.values().iterator();
        while (it.hasNext()) {
            if (it.next().get("token").getAsString().equals(token)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** The stored devices. */
    public synchronized JsonArray devices() {
        JsonArray result = new JsonArray();
        for (JsonObject d : devices.values()) {
            result.add(d.deepCopy());
        }
        return result;
    }

    // ---- task planner ----

    /** The tasks matching the criteria (owner_id, employee_id, resident_id, id, start_date..end_date). */
    synchronized List<JsonObject> tasks(Map<String, String> criteria, String mediaBase) throws Refusal {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject t : tasks.values()) {
            long start = t.get("start_date").getAsLong();
            if (matches(criteria, "id", t.get("id").getAsLong())
                    && matches(criteria, "owner_id", t.get("owner_id").getAsLong())
                    && contains(criteria, "employee_id", t.getAsJsonArray("employee_ids"))
                    && contains(criteria, "resident_id", t.getAsJsonArray("resident_ids"))
                    && (!criteria.containsKey("start_date") || start >= parseId(criteria.get("start_date")))
                    && (!criteria.containsKey("end_date") || start <= parseId(criteria.get("end_date")))) {
                result.add(taskOut(t, mediaBase));
            }
        }
        return result;
    }

    private static boolean matches(Map<String, String> criteria, String key, long value) throws Refusal {
        return !criteria.containsKey(key) || parseId(criteria.get(key)) == value;
    }

    private static boolean contains(Map<String, String> criteria, String key, JsonArray ids) throws Refusal {
        return !criteria.containsKey(key) || ids.contains(new JsonPrimitive(parseId(criteria.get(key))));
    }

    /** A task as the app reads it: media as an address ending in the file's extension. */
    private JsonObject taskOut(JsonObject task, String mediaBase) {
        JsonObject out = task.deepCopy();
        out.remove("mediaId");
        Media m = task.has("mediaId") ? media.get(task.get("mediaId").getAsLong()) : null;
        if (m != null) {
            out.addProperty("media", mediaBase + m.id + "." + m.extension());
        }
        return out;
    }

    /**
     * Creates (id 0) or changes a task from the app's parts: JSON values for the numbers and id
     * lists, text for name and fldText, an optional media file.
     */
    synchronized JsonObject saveTask(Map<String, JsonElement> parts, Multipart.Part upload, String mediaBase)
            throws Refusal {
        long id = parts.containsKey("id") ? parts.get("id").getAsLong() : 0;
        JsonObject task;
        if (id == 0) {
            task = new JsonObject();
            task.addProperty("id", nextId++);
            task.addProperty("type", "docTask");
            task.addProperty("fldText", "");
            task.add("employee_ids", new JsonArray());
            task.add("resident_ids", new JsonArray());
            task.addProperty("status", 0);
        } else {
            task = tasks.get(id);
            if (task == null) {
                throw new Refusal("Opgaven findes ikke.");
            }
        }
        for (String key : Arrays.asList("name", "fldText", "owner_id", "employee_ids", "resident_ids",
                "start_date", "end_date", "status")) {
            if (parts.containsKey(key)) {
                task.add(key, parts.get(key).deepCopy());
            }
        }
        for (String key : Arrays.asList("owner_id", "start_date", "end_date")) {
            if (!task.has(key)) {
                throw new Refusal("Opgaven mangler " + key + ".");
            }
        }
        if (upload != null) {
            task.addProperty("mediaId", addMedia(upload.fileName, upload.contentType, upload.data).id);
        }
        tasks.put(task.get("id").getAsLong(), task);
        return taskOut(task, mediaBase);
    }

    /** Deletes the task; false when there is none with this id. */
    synchronized boolean deleteTask(long id) {
        return tasks.remove(id) != null;
    }

    /**
     * The task users matching the criteria: id, resident_id, taskPlaner_role, or the users of an
     * owner (taskPlaner_users_by_owner_id, without the owner), its residents or its employees.
     */
    synchronized List<JsonObject> taskUsers(Map<String, String> criteria) throws Refusal {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject u : taskUsers.values()) {
            long id = u.get("id").getAsLong();
            int role = u.get("taskPlaner_role").getAsInt();
            long owner = u.has("ownerId") ? u.get("ownerId").getAsLong() : 0;
            boolean ok = matches(criteria, "id", id)
                    && matches(criteria, "resident_id", id)
                    && matches(criteria, "taskPlaner_role", role);
            for (String key : Arrays.asList("taskPlaner_users_by_owner_id", "taskPlaner_residents_by_owner_id",
                    "taskPlaner_employee_by_owner_id")) {
                if (criteria.containsKey(key)) {
                    ok = ok && owner == parseId(criteria.get(key)) && id != owner;
                }
            }
            ok = ok && (!criteria.containsKey("taskPlaner_residents_by_owner_id") || role == 3)
                    && (!criteria.containsKey("taskPlaner_employee_by_owner_id") || role == 2);
            if (ok) {
                JsonObject out = u.deepCopy();
                out.remove("ownerId");
                result.add(out);
            }
        }
        return result;
    }

    // ---- statistics ----

    /** Stores the statistic elements as received. */
    synchronized void addStatistics(JsonArray elements) {
        for (JsonElement e : elements) {
            statistics.add(e.deepCopy());
        }
    }

    /** The statistic elements received so far. */
    public synchronized JsonArray statistics() {
        return statistics.deepCopy();
    }

    // ---- read access for tests ----

    /** A copy of the node with this id, or null. */
    public synchronized JsonObject node(long id) {
        JsonObject n = nodes.get(id);
        return n == null ? null : n.deepCopy();
    }

    /** The ids of the nodes the user has marked read (request=setread). */
    public synchronized Set<Long> reads(long userId) {
        Set<Long> read = reads.get(userId);
        return read == null ? new HashSet<Long>() : new HashSet<Long>(read);
    }

    /** Copies of all nodes, parents before children. */
    public synchronized List<JsonObject> nodes() {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject n : nodes.values()) {
            result.add(n.deepCopy());
        }
        return result;
    }

    /** Copies of all tasks as stored (media as the stored file's id, "mediaId"). */
    public synchronized List<JsonObject> tasks() {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject t : tasks.values()) {
            result.add(t.deepCopy());
        }
        return result;
    }
}
