/*
 * Groups the string keys named for the task list and the task user list.
 */
package dk.daltario.stp.taskplanner.utils;

public final class ConfigUtils {

    public interface SharedKeys {
        public static final String TASK_LIST = "task_list_key";
        public static final String TASK_USER_LIST = "task_user_list_key";
    }

}
