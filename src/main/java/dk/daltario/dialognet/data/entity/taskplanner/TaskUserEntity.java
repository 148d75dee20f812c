/*
 * Holds a task-planner user as a database row and a JSON object, and adapts it to the TaskUser
 * interface. Most fields have JSON keys that differ from their column names. The role is stored as
 * an Integer and mapped to TaskUserRole on read, and the daily hour limit is forced to 8 for
 * admins. Static helpers save and load a whole user as JSON in Preferences under the user's id,
 * and equality and hashing depend only on that id.
 */
package dk.daltario.dialognet.data.entity.taskplanner;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import dk.daltario.dialognet.data.entity.StpBaseEntity;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;

public class TaskUserEntity extends StpBaseEntity implements TaskUser {
    public static final String TAG = "TaskUserEntity";

    /**
     * Unlike the other text fields it has no initializer, so a new instance holds null here until
     * it is set or loaded.
     */
    @DatabaseField(columnName = "personName", canBeNull = false, defaultValue = "")
    @SerializedName(value = "fldName")
    private String personName;

    @DatabaseField(columnName = "email", canBeNull = false, defaultValue = "")
    @SerializedName(value = "fldEmail")
    private String email = "";

    @DatabaseField(columnName = "avatar", canBeNull = false, defaultValue = "")
    @SerializedName(value = "fldAvatar")
    private String avatar = "";

    @DatabaseField(columnName = "username", canBeNull = false, defaultValue = "")
    @SerializedName(value = "fldUsername")
    private String username = "";

    @DatabaseField(columnName = "address", canBeNull = false, defaultValue = "")
    @SerializedName(value = "fldAddress")
    private String address = "";

    /**
     * Raw role code, with a column default of 0; getTaskUserRole maps it to a TaskUserRole and
     * falls back to None.
     */
    @DatabaseField(columnName = "taskPlannerRole", canBeNull = false, defaultValue = "0")
    @SerializedName(value = "taskPlaner_role")
    private Integer taskPlannerRole;

    @SerializedName(value = "fldWorkingDayLimit")
    @DatabaseField(columnName = "workingHoursDayLimit")
    private Double workingHoursDayLimit = 0d;

    /**
     * -1 is the starting value when no sort order is given.
     */
    @SerializedName(value = "sortOrder")
    @DatabaseField(columnName = "sortOrder")
    private Integer sortOrder = -1;

    @SerializedName(value = "defaultEmployeeId")
    @DatabaseField(columnName = "defaultEmployeeId")
    private Long defaultEmployeeId;

    @SerializedName(value = "location")
    @DatabaseField(columnName = "location", canBeNull = false, defaultValue = "")
    private String location;

    public Integer getTaskPlannerRole() {
        return taskPlannerRole;
    }

    public void setTaskPlannerRole(final Integer taskPlannerRole) {
        this.taskPlannerRole = taskPlannerRole;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(final String avatar) {
        this.avatar = avatar;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * Unboxes the Double, so this throws NullPointerException if the field was set to null,
     * whereas getTaskUserWorkingHoursDayLimit substitutes 0.
     */
    public double getWorkingHoursDayLimit() {
        return workingHoursDayLimit;
    }

    public void setWorkingHoursDayLimit(final Double workingHoursDayLimit) {
        this.workingHoursDayLimit = workingHoursDayLimit;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(final String personName) {
        this.personName = personName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public Long getTaskUserId() {
        // Returns the inherited id, so setTaskUserId and the base entity share one value.
        return getId();
    }

    @Override
    public void setTaskUserId(final Long id) {
        this.id = id;
    }

    @Override
    public TaskUserRole getTaskUserRole() {
        // Stays None when no role is stored or the stored code matches none of Admin, Employee or
        // Resident.
        TaskUserRole role = TaskUserRole.None;

        if (getTaskPlannerRole() != null) {
            if (getTaskPlannerRole().equals(TaskUserRole.Admin.getValue())) {
                role = TaskUserRole.Admin;
            } else if (getTaskPlannerRole().equals(TaskUserRole.Employee.getValue())) {
                role = TaskUserRole.Employee;
            } else if (getTaskPlannerRole().equals(TaskUserRole.Resident.getValue())) {
                role = TaskUserRole.Resident;
            }
        }

        return role;
    }

    @Override
    public void setTaskUserRole(final TaskUserRole role) {
        // role must be non-null; its getValue becomes the stored code that getTaskUserRole maps
        // back.
        this.taskPlannerRole = role.getValue();
    }

    @Override
    public String getTaskUserName() {
        return getUsername();
    }

    @Override
    public String getTaskUserAlternateName() {
        return getPersonName();
    }

    @Override
    public String getTaskUserEmail() {
        return getEmail();
    }

    @Override
    public String getTaskUserAvatar() {
        // Unlike getAvatar, which returns the stored value, this passes it through
        // Utils.getImageLink.
        return Utils.getImageLink(getAvatar());
    }

    @Override
    public String getTaskUserAddress() {
        return this.address;
    }

    @Override
    public Double getTaskUserWorkingHoursDayLimit() {
        final Double dayLimit;

        // Admins always report 8 hours whatever is stored; others report the stored limit, with
        // null read as 0, so a stored 6.5 gives 6.5 for an employee but 8 for an admin.
        if (getTaskUserRole() == TaskUserRole.Admin) {
            dayLimit = 8d;
        } else {
            dayLimit =  this.workingHoursDayLimit == null ? 0d : this.workingHoursDayLimit;
        }

        return dayLimit;
    }

    @Override
    public Integer getTaskUserSortOrder() {
        return sortOrder;
    }

    public void setDefaultEmployeeId(final Long defaultEmployeeId) {
        this.defaultEmployeeId = defaultEmployeeId;
    }

    @Override
    public Long getDefaultEmployeeId() {
        return defaultEmployeeId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getResidentLocation() {
        return location;
    }

    public static void saveTaskPlannerUser(final TaskUserEntity user) {
        final Gson gson = new Gson();
        // Serializes every field with a default Gson and stores it under the decimal id, so user
        // 42 is written to key "42", the same key loadTaskPlannerUser reads.
        final String userJson = gson.toJson(user);
        Preferences.getInstance().set(String.valueOf(user.getId()), userJson);
    }

    public static TaskUserEntity loadTaskPlannerUser(final long userId) {
        TaskUserEntity user;

        // A missing or empty entry yields a fresh default instance rather than null, not the
        // stored user.
        final String userJson = Preferences.getInstance().getString(String.valueOf(userId));
        if (TextUtils.isEmpty(userJson)) {
            user = new TaskUserEntity();
        } else {
            final Gson gson = new Gson();
            user = gson.fromJson(userJson, TaskUserEntity.class);
            // Gson returns null for JSON such as the literal null, so this keeps the result
            // non-null.
            if (user == null) {
                user = new TaskUserEntity();
            }
        }

        return user;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // An id of 0 hashes as 31; otherwise the result is 31 plus the Long hash, so id 5 gives
        // 36, which matches equals comparing only ids.
        result =
                prime
                        * result
                        + ((getId() == 0) ? 0 : Long.valueOf(getId())
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;
        if (this == obj)
            result = true;
        else if (obj == null)
            result = false;
        else if (getClass() != obj.getClass())
            result = false;
        else {
            final TaskUserEntity other = (TaskUserEntity) obj;
            // Two users that both have id 0 compare equal, and a nonzero id equals only the same
            // id, which keeps equals consistent with hashCode.
            if (getId() == 0) {
                if (other.getId() != 0)
                    result = false;
            } else if (!getId().equals(other.getId()))
                result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
