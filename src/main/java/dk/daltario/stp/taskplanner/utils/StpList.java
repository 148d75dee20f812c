/*
 * Subclasses ArrayList without adding anything; both constructors pass straight to ArrayList's,
 * one empty and one copying a collection.
 */
package dk.daltario.stp.taskplanner.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The task planner's list of tasks or users: an ArrayList, so it can be put in a bundle as a
 * Serializable.
 */
public class StpList<T> extends ArrayList<T> {

    public StpList() {
        super();
    }

    public StpList(Collection<? extends T> collection) {
        super(collection);
    }
}
