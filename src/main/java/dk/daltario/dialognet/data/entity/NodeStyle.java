/*
 * Holds a title, a color and a parent type for a node style, using the same color normalisation as
 * Node.getColor, and reads a shared default color from the application resources when the class
 * loads.
 */
package dk.daltario.dialognet.data.entity;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.io.Serializable;

/**
 * Class represent node style
 * <p/>
 */
public class NodeStyle implements Serializable {

    /**
     * Resolved once in a static initializer, so DialogNetApplication.getInstance() must return a
     * live instance before NodeStyle is first used.
     */
    public static final int default_application_color = DialogNetApplication.getInstance()
                                                                            .getResources()
                                                                            .getColor(R.color.default_application_color);

    private String title;
    private String color;
    private String parentType;

    public NodeStyle(String title, String color, String parentType) {
        this.title = title;
        this.color = color;
        this.parentType = parentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same rule as Node.getColor: the value as is if valid, "#" plus the value for a bare six or
     * eight hex digits, else "#797572".
     */
    public String getColor() {
        return ValidationUtils.validateColor(color) ? color : (ValidationUtils.validateColor(color,
                "([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})")
                                                                    ? ("#" + color)
                                                                    : "#797572");
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Joins title and normalised color with a space, e.g. "News #797572" when the color fails both
     * checks.
     */
    @Override
    public String toString() {
        return getTitle() + " " + getColor();
    }

    public String getParentType() {
        return parentType;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }
}
