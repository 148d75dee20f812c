/*
 * Holds the id, name and type shared by the server entities, mapped once here for both Gson
 * parsing and OrmLite storage, so that subclasses inherit the keys and columns.
 */
package dk.daltario.dialognet.data.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of the server entities: the server-assigned id (also the table's primary key), the name and
 * the type, under the JSON keys and columns "id", "name" and "type".
 */
public abstract class StpBaseEntity implements Serializable {

    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    protected Long id;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    protected String name;

    @DatabaseField(columnName = "type")
    @SerializedName("type")
    protected String type;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so a set id is never null; only an entity never given one, or parsed
     * without "id", keeps a null id.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
