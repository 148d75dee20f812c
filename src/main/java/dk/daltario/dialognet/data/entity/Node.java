/*
 * Holds one node record that Gson fills from JSON and ORMLite stores as a table row: each
 * persisted field carries a @SerializedName key for the JSON side and a @DatabaseField column, and
 * the two names often differ. Id, type and name come from the base class StpBaseEntity, and the
 * copy constructor, equals and toString read them directly. Most accessors are plain, but a few
 * derive values: the color is normalised or filtered, importance is kept as the strings "True" or
 * "False", and isNew is cleared once the node is read. Hashing and equality use only the pair of
 * id and start date, and the nested interfaces hold the string codes for fields such as
 * sortOption, repeatedness, viewOption and createType.
 */
package dk.daltario.dialognet.data.entity;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.daltario.dialognet.utils.ValidationUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Class represent node
 * <p/>
 * Class represent node
 */
@DatabaseTable
public class Node extends StpBaseEntity implements Serializable {

    /**
     * Plain string keys; nothing in this class reads them, so their meaning is set by the code
     * that uses them.
     */
    public static final String PARENT_ID = "parent_id";
    public static final String PARENT = "parent";
    public static final String NODE_CALENDAR = "node_calendar";
    public static final String NODE = "node";
    public static final String NODE_DETAIL = "node_detail";
    public static final String EDITABLE_NODE = "editable_node";
    public static final String TYPE = "type";
    public static final String NODE_STYLE = "node_style";
    /**
     * The four color codes that getColorToSend passes on; any other stored color is sent as null.
     * The match is by exact string, so "#FB6B4F" in upper case does not count as RED.
     */
    public static final String RED = "#fb6b4f";
    public static final String GREEN = "#b6d043";
    public static final String YELLOW = "#f8db54";
    public static final String GRAY = "#888888";

    /**
     * Primitive long, so a node has 0 here until a value is set or loaded; there is no separate
     * null state for a missing parent.
     */
    @SerializedName("parentId")
    @DatabaseField(columnName = "parentId")
    private long parentId;
    /**
     * Like most text columns below, this one rejects null and declares an empty-string column
     * default, while the Java field itself starts as null.
     */
    @SerializedName("nodeName")
    @DatabaseField(columnName = "nodeName", canBeNull = false, defaultValue = "")
    private String nodeName;
    /**
     * Filled from the JSON key fldStatisticsLocation but stored in the nodeAlias column; the JSON
     * key and the column name are independent, so renaming one does not rename the other.
     */
    @SerializedName("fldStatisticsLocation")
    @DatabaseField(columnName = "nodeAlias", canBeNull = false, defaultValue = "")
    private String nodeAlias;
    @SerializedName("level")
    @DatabaseField(columnName = "level")
    private int level;
    @SerializedName("createDate")
    @DatabaseField(columnName = "createDate")
    private Date createDate;
    @SerializedName("updateDate")
    @DatabaseField(columnName = "updateDate")
    private Date updateDate;
    @SerializedName("sortOrder")
    @DatabaseField(columnName = "sortOrder")
    private int sortOrder;
    /**
     * Text column with no default; the SortOption interface lists "date", "a-z" and "random" as
     * its codes.
     */
    @SerializedName("fldSortOption")
    @DatabaseField(columnName = "sortOption")
    private String sortOption;
    /**
     * First choice in toString when not empty.
     */
    @SerializedName("fldTitle")
    @DatabaseField(columnName = "title", canBeNull = false, defaultValue = "")
    private String title;
    /**
     * Kept as HTML source; getPlainText strips tags and decodes entities from this value on each
     * call.
     */
    @SerializedName("fldText")
    @DatabaseField(columnName = "text", canBeNull = false, defaultValue = "")
    private String text;
    /**
     * Raw value as received; getColor normalises it for display and getColorToSend filters it to
     * the four constants.
     */
    @SerializedName("fldColor")
    @DatabaseField(columnName = "color", canBeNull = false, defaultValue = "")
    private String color;
    /**
     * JSON keys and columns for the icons are offset from each other: fldIcon2 fills icon,
     * fldIcon1 fills additionalIcon and fldIcon fills calendarIcon, while fldCalendarIcon fills
     * calendarIconNew.
     */
    @SerializedName("fldIcon2")
    @DatabaseField(columnName = "icon", canBeNull = false, defaultValue = "")
    private String icon;
    @SerializedName("fldIcon1")
    @DatabaseField(columnName = "additionalIcon", canBeNull = false, defaultValue = "")
    private String additionalIcon;
    @SerializedName("fldIcon")
    @DatabaseField(columnName = "calendarIcon", canBeNull = false, defaultValue = "")
    private String calendarIcon;
    @SerializedName("fldCalendarIcon")
    @DatabaseField(columnName = "calendarIconNew", canBeNull = false, defaultValue = "")
    private String calendarIconNew;
    @SerializedName("fldImage")
    @DatabaseField(columnName = "image", canBeNull = false, defaultValue = "")
    private String image;
    /**
     * Only this date names an explicit DataType.DATE. It is half of the identity used by equals
     * and hashCode, so changing it on a node held as a HashMap key or in a HashSet leaves that
     * node under its old hash.
     */
    @SerializedName("fldDate")
    @DatabaseField(columnName = "startDate", dataType = DataType.DATE)
    private Date startDate;
    @SerializedName("fldDate1")
    @DatabaseField(columnName = "endDate")
    private Date endDate;
    @SerializedName("externalAlias")
    @DatabaseField(columnName = "externalAlias")
    private String externalAlias;
    /**
     * The Java initializer is the empty string, while the column default is "not_repeatable", the
     * value of RepeatPeriod.NOT_REPEATABLE.
     */
    @SerializedName("fldRepeatedness")
    @DatabaseField(columnName = "repeatedness", canBeNull = false, defaultValue = "not_repeatable")
    private String repeatedness = "";
    @SerializedName("fldSubscription")
    @DatabaseField(columnName = "subscription", canBeNull = false, defaultValue = "")
    private String subscription;
    @SerializedName("fldOwner")
    @DatabaseField(columnName = "owner", canBeNull = false, defaultValue = "")
    private String owner;
    @SerializedName("fldUserWeb")
    @DatabaseField(columnName = "ownerId", canBeNull = false, defaultValue = "")
    private String ownerId;
    /**
     * Boolean column whose default is written as "0"; hideMobile below follows the same form.
     */
    @SerializedName("fldHide")
    @DatabaseField(columnName = "hide", canBeNull = false, defaultValue = "0")
    private boolean hide;
    @SerializedName("fldHideMobile")
    @DatabaseField(columnName = "hideMobile", canBeNull = false, defaultValue = "0")
    private boolean hideMobile;
    @SerializedName("fldViewOption")
    @DatabaseField(columnName = "viewOption", canBeNull = false, defaultValue = "")
    private String viewOption;
    @SerializedName("fldRelatives")
    @DatabaseField(columnName = "relatives", canBeNull = false, defaultValue = "")
    private String relatives;
    /**
     * Filled from the JSON key pathIds and stored in a column named pathId.
     */
    @SerializedName("pathIds")
    @DatabaseField(columnName = "pathId", canBeNull = false, defaultValue = "")
    private String pathId;
    @SerializedName("eventDates")
    @DatabaseField(columnName = "eventDates")
    private String eventDates;
    @SerializedName("location")
    @DatabaseField(columnName = "location")
    private String location;
    @SerializedName("fldSource")
    @DatabaseField(columnName = "source")
    private String source;
    @SerializedName("fldSource1")
    @DatabaseField(columnName = "additionalSource")
    private String additionalSource;
    @SerializedName("coordinates")
    @DatabaseField(columnName = "coordinates")
    private String coordinates;
    /**
     * Read through isNew(), which forces this flag to false whenever read is true.
     */
    @SerializedName("isNew")
    @DatabaseField(columnName = "isNew")
    private boolean isNew;
    /**
     * Stored as text, not as a boolean: setImportant writes only "True" or "False", and
     * isImportant() treats any other value, including null or "true", as false.
     */
    @SerializedName("fldImportance")
    @DatabaseField(columnName = "isImportant", canBeNull = false, defaultValue = "False")
    private String isImportant;
    @SerializedName("isFolder")
    @DatabaseField(columnName = "isFolder")
    private boolean isFolder;
    @SerializedName("fldName")
    @DatabaseField(columnName = "fldName", canBeNull = false, defaultValue = "")
    private String fldName;
    @SerializedName("fldRoomNumber")
    @DatabaseField(columnName = "fldRoomNumber", canBeNull = false, defaultValue = "")
    private String fldRoomNumber;
    @SerializedName("fldPhoto")
    @DatabaseField(columnName = "fldPhoto")
    private String fldPhoto;
    @SerializedName("fldPhone")
    @DatabaseField(columnName = "fldPhone", canBeNull = false, defaultValue = "")
    private String fldPhone;
    @SerializedName("fldPosition")
    @DatabaseField(columnName = "fldPosition", canBeNull = false, defaultValue = "")
    private String fldPosition;
    @SerializedName("read")
    @DatabaseField(columnName = "read", defaultValue = "False")
    private boolean read;
    /**
     * Filled from fldSourceType and kept in a column of that name, but exposed as fileType.
     */
    @SerializedName("fldSourceType")
    @DatabaseField(columnName = "fldSourceType", defaultValue = "")
    private String fileType;
    @Expose
    private int resourceId = -1;
    @SerializedName("readOnly")
    @DatabaseField(columnName = "readOnly", defaultValue = "False")
    private boolean readOnly;
    @DatabaseField(columnName = "childCount")
    private long childCount = -1;
    /**
     * The column default is "True", but a node built in code starts with false here until set.
     */
    @SerializedName("fldHideNew")
    @DatabaseField(columnName = "hideBadge", defaultValue = "True")
    private boolean hideBadge;
    /**
     * Filled from fldSelectItem and stored under that column name; the CreateType interface lists
     * "docArticle" and "docEvent" as its codes.
     */
    @SerializedName("fldSelectItem")
    @DatabaseField(columnName = "fldSelectItem", canBeNull = false, defaultValue = "")
    private String createType;
    /**
     * fldTime fills hideStartTime and fldTime1 fills hideEndTime.
     */
    @SerializedName("fldTime")
    @DatabaseField(columnName = "fldTime", defaultValue = "False")
    private boolean hideStartTime;
    @SerializedName("fldTime1")
    @DatabaseField(columnName = "fldTime1", defaultValue = "False")
    private boolean hideEndTime;
    @SerializedName("fldComments")
    @DatabaseField(columnName = "commentable", defaultValue = "False")
    private boolean commentable;
    @SerializedName("fldHideEmp")
    @DatabaseField(columnName = "hideEmployee", defaultValue = "False")
    private boolean hideEmployee = false;
    @SerializedName("statisticUrl")
    @DatabaseField(columnName = "statisticUrl", canBeNull = false, defaultValue = "")
    private String statisticUrl;

    /**
     * ORMLite creates row objects through this no-argument constructor before it sets their
     * fields.
     */
    public Node() {
    }

    /**
     * Shallow field-by-field copy that also takes id, type and name from the base class. The Date
     * objects are shared, so changing createDate, updateDate, startDate or endDate in place
     * through one node shows in the other. read, readOnly, resourceId and childCount are not
     * copied, so the copy holds false, false, -1 and -1 for them.
     */
    public Node(Node another) {
        this.id = another.id;
        this.parentId = another.parentId;
        this.nodeName = another.nodeName;
        this.nodeAlias = another.nodeAlias;
        this.type = another.type;
        this.level = another.level;
        this.createDate = another.createDate;
        this.updateDate = another.updateDate;
        this.sortOrder = another.sortOrder;
        this.sortOption = another.sortOption;
        this.name = another.name;
        this.title = another.title;
        this.text = another.text;
        this.color = another.color;
        this.icon = another.icon;
        this.additionalIcon = another.additionalIcon;
        this.calendarIcon = another.calendarIcon;
        this.calendarIconNew = another.calendarIconNew;
        this.image = another.image;
        this.startDate = another.startDate;
        this.endDate = another.endDate;
        this.externalAlias = another.externalAlias;
        this.repeatedness = another.repeatedness;
        this.subscription = another.subscription;
        this.owner = another.owner;
        this.ownerId = another.ownerId;
        this.hide = another.hide;
        this.hideMobile = another.hideMobile;
        this.viewOption = another.viewOption;
        this.relatives = another.relatives;
        this.pathId = another.pathId;
        this.eventDates = another.eventDates;
        this.location = another.location;
        this.source = another.source;
        this.additionalSource = another.additionalSource;
        this.coordinates = another.coordinates;
        this.isNew = another.isNew;
        this.isImportant = another.isImportant;
        this.isFolder = another.isFolder;
        this.fldName = another.fldName;
        this.fldRoomNumber = another.fldRoomNumber;
        this.fldPhoto = another.fldPhoto;
        this.fldPhone = another.fldPhone;
        this.fldPosition = another.fldPosition;
        this.fileType = another.fileType;
        this.hideBadge = another.hideBadge;
        this.createType = another.createType;
        this.hideStartTime = another.hideStartTime;
        this.hideEndTime = another.hideEndTime;
        this.commentable = another.commentable;
        this.hideEmployee = another.hideEmployee;
        this.statisticUrl = another.statisticUrl;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long targetId) {
        this.parentId = targetId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeAlias() {
        return nodeAlias;
    }

    public void setNodeAlias(String nodeAlias) {
        this.nodeAlias = nodeAlias;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOption() {
        return sortOption;
    }

    public void setSortOption(String sortOption) {
        this.sortOption = sortOption;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    /**
     * Parses text as HTML and returns it without tags and with entities decoded, e.g. "<b>A &amp;
     * B</b>" becomes "A & B".
     */
    public String getPlainText() {
        return Html.fromHtml(text).toString();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns color unchanged when validateColor accepts it; otherwise, if the two-argument check
     * accepts it against a pattern of six or eight hex digits, returns it with "#" in front;
     * otherwise returns "#797572". For example "fb6b4f" rejected by the first check but accepted
     * by the second comes back as "#fb6b4f".
     */
    public String getColor() {
        return ValidationUtils.validateColor(color) ? color : (ValidationUtils.validateColor(color, "([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})") ? ("#" + color) : "#797572");
    }

    /**
     * Applies no normalisation, unlike getColor: returns the stored color only when it equals RED,
     * GREEN, YELLOW or GRAY exactly, and null for anything else, including "fb6b4f" without "#"
     * and a null color.
     */
    public String getColorToSend(){
        if(color != null && (color.equals(RED) || color.equals(GREEN) || color.equals(YELLOW) || color.equals(GRAY))){
            return color;
        }
        return null;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAdditionalIcon() {
        return additionalIcon;
    }

    public void setAdditionalIcon(String fldIcon1) {
        this.additionalIcon = fldIcon1;
    }

    public String getCalendarIcon() {
        return calendarIcon;
    }

    public void setCalendarIcon(String calendarIcon) {
        this.calendarIcon = calendarIcon;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getExternalAlias() {
        return externalAlias;
    }

    public void setExternalAlias(String externalAlias) {
        this.externalAlias = externalAlias;
    }

    public String getRepeatedness() {
        return repeatedness;
    }

    public void setRepeatedness(String repeatedness) {
        this.repeatedness = repeatedness;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHideMobile() {
        return hideMobile;
    }

    public void setHideMobile(boolean hideMobile) {
        this.hideMobile = hideMobile;
    }

    public String getViewOption() {
        return viewOption;
    }

    public void setViewOption(String viewOption) {
        this.viewOption = viewOption;
    }

    public String getRelatives() {
        return relatives;
    }

    public void setRelatives(String relatives) {
        this.relatives = relatives;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public String getEventDates() {
        return eventDates;
    }

    public void setEventDates(String eventDates) {
        this.eventDates = eventDates;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAdditionalSource() {
        return additionalSource;
    }

    public void setAdditionalSource(String additionalSource) {
        this.additionalSource = additionalSource;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fldSourceType) {
        this.fileType = fldSourceType;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Has a side effect: when read is true it overwrites isNew with false, so a later
     * setRead(false) does not bring the flag back; only setNew(true) does. When read is false it
     * returns the stored flag unchanged.
     */
    public boolean isNew() {
        if (isRead()) {
            isNew = false;
        }
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Case-sensitive: only the exact string "True" counts, and null returns false.
     */
    public boolean isImportant() {
        return isImportant == null ? false : isImportant.equals("True");
    }

    /**
     * Writes the same two strings that isImportant() compares against, so the column only ever
     * gets "True" or "False" through this setter.
     */
    public void setImportant(boolean isImportant) {
        if (isImportant)
            this.isImportant = "True";
        else
            this.isImportant = "False";
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public String getFldName() {
        return fldName;
    }

    public void setFldName(String fldName) {
        this.fldName = fldName;
    }

    public String getFldRoomNumber() {
        return fldRoomNumber;
    }

    public void setFldRoomNumber(String fldRoomNumber) {
        this.fldRoomNumber = fldRoomNumber;
    }

    public String getFldPhoto() {
        return fldPhoto;
    }

    public void setFldPhoto(String fldPhoto) {
        this.fldPhoto = fldPhoto;
    }

    public String getFldPhone() {
        return fldPhone;
    }

    public void setFldPhone(String fldPhone) {
        this.fldPhone = fldPhone;
    }

    public String getFldPosition() {
        return fldPosition;
    }

    public void setFldPosition(String fldPosition) {
        this.fldPosition = fldPosition;
    }

    public long getChildCount() {
        return childCount;
    }

    public void setChildCount(long childCount) {
        this.childCount = childCount;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isHideBadge() {
        return hideBadge;
    }

    public void setHideBadge(boolean hideBadge) {
        this.hideBadge = hideBadge;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public boolean isHideStartTime() {
        return hideStartTime;
    }

    public void setHideStartTime(boolean hideStartTime) {
        this.hideStartTime = hideStartTime;
    }

    public boolean isHideEndTime() {
        return hideEndTime;
    }

    public void setHideEndTime(boolean hideEndTime) {
        this.hideEndTime = hideEndTime;
    }

    public boolean isCommentable() {
        return commentable;
    }

    public void setCommentable(boolean commentable) {
        this.commentable = commentable;
    }

    public String getCalendarIconNew() {
        return calendarIconNew;
    }

    public void setCalendarIconNew(String calendarIconNew) {
        this.calendarIconNew = calendarIconNew;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isHideEmployee() {
        return hideEmployee;
    }

    public void setHideEmployee(boolean hideEmployee) {
        this.hideEmployee = hideEmployee;
    }

    public String getStatisticUrl() {
        return statisticUrl;
    }

    public void setStatisticUrl(String statisticUrl) {
        this.statisticUrl = statisticUrl;
    }

    /**
     * Picks the first non-empty of title, name and nodeName, and falls back to the base class's
     * toString. For example title "", name null and nodeName "Home" give "Home".
     */
    @Override
    public String toString() {
        String result;
        // TextUtils.isEmpty treats null and "" alike, so an empty title falls through to name even
        // if name is also empty.
        if (!TextUtils.isEmpty(title)) {
            result = title;
        } else {
            result = name;
        }

        // Checked again because name may be null or empty too.
        if (TextUtils.isEmpty(result)) {
            result = nodeName;
        }

        if (TextUtils.isEmpty(result)) {
            result = super.toString();
        }

        return result;
    }

    /**
     * Built from the same two fields equals compares, with null counting as 0, so equal nodes
     * always get equal hashes. With id and startDate both null: 31 * 1 + 0 = 31, then 31 * 31 + 0
     * = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        result = prime * result + ((getStartDate() == null) ? 0 : getStartDate().hashCode());
        return result;
    }

    /**
     * Nodes are equal when they have the same class, equal ids and equal start dates, with null
     * matching only null. Every other field is ignored, so two nodes with the same id but
     * different start dates are unequal, and the getClass check means a subclass instance never
     * equals a plain Node.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Node other = (Node) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id))
            return false;
        if (getStartDate() == null) {
            if (other.getStartDate() != null)
                return false;
        } else if (!getStartDate().equals(other.getStartDate()))
            return false;
        return true;
    }

    /**
     * Interface for node type
     * <p/>
     * Interface for node type
     */
    public interface Type {
        /**
         * String codes; ARTICLE and EVENT hold the same values as CreateType.ARTICLES and
         * CreateType.ACTIVITIES.
         */
        String SUBSCRIPTION = "subscription";
        String SUBSCRIBE = "docSubscriber";
        String CHAT = "docChat";
        String PDF = "docPdf";
        String MEDIA = "docMedia";
        String ARTICLE = "docArticle";
        String SKYPE = "docSkype";
        String VIDEO = "docVideo";
        String IMAGE = "docImage";
        String CALENDAR = "docCalendar";
        String EVENT = "docEvent";
        String ROOT = "docRoot";
        String MICRO_SITE = "docMicroSite";
        String SKYPE_USER = "skype_user_type";
        String SETTINGS = "settings";
        String CATEGORY = "docCategory";
        String DASHBOARD = "docDashboard";
        String EMPLOYEES = "docEmployees";
        String EMPLOYEE = "docEmployee";
        String HOME = "docHome";
        String HISTORY = "history";
        String FAVORITE = "favorite";
        String COMMENT = "docComment";
        String TASK_PLANNER = "task_planner";
        String MESSAGE = "docMessage";
        String COMMENTS = "comments";
        String RECYCLE = "recycle_type";
        String FOLDER_EVENT = "event_folder_type";
        String MESSAGE_PERSONAL = "message_type";
        String FOLDER_EVENTS = "docFolderEvents";
        String UN_PUBLISH = "unpublish_type";
        String NOTIFICATION = "notification";
        String USER = "docUserWeb";
    }

    /**
     * Interface for sort option
     * <p/>
     * Interface for sort option
     */
    public interface SortOption {
        String DATE = "date";
        String AZ = "a-z";
        String RANDOM = "random";
    }

    /**
     * Interface for sort option
     * <p/>
     * Interface for sort option
     */
    public interface Sorting {
        /**
         * DATE_DESC reuses "date" and ALPHABET reuses "a-z", the same strings as SortOption.DATE
         * and SortOption.AZ; only DATE_ASC is new.
         */
        String DATE_DESC = "date";
        String DATE_ASC = "date_asc";
        String ALPHABET = "a-z";
        String RANDOM = "random";
    }

    /**
     * Interface for repeat period
     * <p/>
     * Interface for repeat period
     */
    public interface RepeatPeriod {
        String NOT_REPEATABLE = "not_repeatable";
        String WEEK = "weekly";
        String EVERY_14_DAYS = "every2weeks";
        String EVERY_21_DAYS = "every3weeks";
        String EVERY_28_DAYS = "every4weeks";
        String MONTH = "monthly";
        String YEAR = "yearly";
    }

    /**
     * Interface for view option
     * <p/>
     * Interface for view option
     */
    public interface ViewOption {
        /**
         * WEEK here is "week", while RepeatPeriod.WEEK is "weekly", so codes from the two
         * interfaces do not match each other.
         */
        String LIST = "list";
        String WEEK = "week";
        String MONTH = "month";
        String DAY = "day";
        String CATEGORY = "kategori";
    }

    /**
     * Interface for create type
     * <p/>
     * Interface for create type
     */
    public interface CreateType {
        /**
         * The createType column defaults to "", which equals neither code.
         */
        String ARTICLES = "docArticle";
        String ACTIVITIES = "docEvent";
    }
}
