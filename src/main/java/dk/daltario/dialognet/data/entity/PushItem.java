/*
 * Gson and OrmLite map the same six fields, so an item parsed from JSON can be stored as a row as
 * it is. equals and hashCode go over every field through null-aware helpers, in the same order.
 * Two copies of one notification therefore match even when some fields are null, and the pair
 * stays consistent for hashed collections.
 */
package dk.daltario.dialognet.data.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A push notification: sent by the push service, listed in the user's history (table "pushitem")
 * and kept in the user's notification file. JSON keys and columns are the field names. Two items
 * are equal when all their fields are.
 */
@DatabaseTable
public class PushItem implements Serializable {

    /**
     * Boxed, so an item parsed without an "id" keeps null here; equals and hash both handle that.
     */
    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private Long id;

    @DatabaseField(columnName = "userId")
    @SerializedName("userId")
    private Long userId;

    @DatabaseField(columnName = "date")
    @SerializedName("date")
    private Date date;

    @DatabaseField(columnName = "text")
    @SerializedName("text")
    private String text;

    @DatabaseField(columnName = "owner")
    @SerializedName("owner")
    private String owner;

    @DatabaseField(columnName = "comment")
    @SerializedName("comment")
    private String comment;

    /**
     * Public no-argument constructor, as OrmLite builds rows this way before filling the fields.
     */
    public PushItem() {
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public int hashCode() {
        // Folds the six fields with multiplier 31. With all fields null, each step gives
        // 31*result+0, so the result ends at 31^6 = 887503681.
        final int prime = 31;
        int result = 1;
        result = prime * result + hash(id);
        result = prime * result + hash(userId);
        result = prime * result + hash(date);
        result = prime * result + hash(text);
        result = prime * result + hash(owner);
        result = prime * result + hash(comment);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class check, not instanceof, so an object of a subclass never equals a
        // PushItem.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PushItem other = (PushItem) obj;
        return same(id, other.id) && same(userId, other.userId) && same(date, other.date)
                && same(text, other.text) && same(owner, other.owner) && same(comment, other.comment);
    }

    private static int hash(Object value) {
        // A null field counts as 0 but still adds a step to the hash.
        return value == null ? 0 : value.hashCode();
    }

    private static boolean same(Object a, Object b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }
}
