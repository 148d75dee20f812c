/*
 * Plain holder for one cell of the month grid: time and text are fixed at construction, while type
 * and selection have setters and can change afterwards.
 */
package dk.daltario.dialognet.data.entity;

import java.util.List;

/**
 * One day cell of the month grid: its time in milliseconds, the text it shows, its type (1 for a
 * day of the shown month, 2 for a day of a neighbouring month) and whether it is selected.
 */
public class CalendarItem {

    private long time;
    private String value;
    private int type;
    private boolean selected;
    private List<Node> events;

    /**
     * Selection starts false; the caller passes type 1 or 2 as the class comment sets out.
     */
    public CalendarItem(long time, String value, int type) {
        this.time = time;
        this.value = value;
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The events of this day; nothing fills them in, so this is null.
     */
    public List<Node> getEvents() {
        return events;
    }
}
