/*
 * OrmLite row that ties a phone calendar event id to a node id and the date it was made for; only
 * the event id has a getter, so lookups go through the named columns.
 */
package dk.daltario.dialognet.data.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Links an event of the phone's calendar to the node it was made from, for the node's start date.
 * The calendar's event id is the primary key; EventDao looks rows up by "nodeId" and "eventDate".
 */
@DatabaseTable
public class Event {

    @DatabaseField(id = true, columnName = "eventId")
    private long eventId;

    @DatabaseField(columnName = "nodeId")
    private Long nodeId;

    @DatabaseField(columnName = "eventDate")
    private Date eventDate;

    /**
     * For OrmLite, which fills the fields from a row.
     */
    Event() {
    }

    /**
     * The node id is a boxed Long, so the column can hold null, while the primitive event id
     * always has a value.
     */
    public Event(long eventId, Long nodeId, Date eventDate) {
        this.eventId = eventId;
        this.nodeId = nodeId;
        this.eventDate = eventDate;
    }

    public long getEventId() {
        return eventId;
    }
}
