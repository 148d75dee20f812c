package dk.daltario.stp.taskplanner.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TaskPlannerUtils {

    /**
     * The placeholder users are cached in static fields for the life of the process.
     */
    private static TaskUser residentUser = null;
    private static TaskUser employeeUser = null;

    /**
     * Method that is responsible for creating dummy user, to have unassigned
     * row in the task users representation views
     *
     * @return specific dummy TaskUser user object
     */
    public static TaskUser obtainResidentUser() {
        try {
            // Returns null if no creator is configured and nothing is cached yet. Once created,
            // the placeholder is reused, so isEmptyResident always compares against the same
            // cached object.
            if (TaskPlannerConfiguration.getInstance().getTaskUserCreator() != null || residentUser != null) {
                if (residentUser == null) {
                    residentUser = TaskPlannerConfiguration.getInstance().getTaskUserCreator().create();
                    // Long.MIN_VALUE marks the unassigned resident row. The employee placeholder
                    // uses Long.MAX_VALUE, which keeps the two distinct.
                    residentUser.setTaskUserId(Long.MIN_VALUE);
                    residentUser.setTaskUserRole(TaskUserRole.Resident);
                }
                return residentUser;
            }
        } catch (Exception e) {
            // If creation fails, whatever is already cached is returned, possibly null.
            return residentUser;
        }
        return residentUser;
    }

    /**
     * Method that is responsible for creating dummy user, to have unassigned
     * row in the task employees representation views
     *
     * @return specific dummy TaskUser employee object
     */
    public static TaskUser obtainEmployeeUser() {
        try {
            if (TaskPlannerConfiguration.getInstance().getTaskUserCreator() != null || employeeUser != null) {
                if (employeeUser == null) {
                    employeeUser = TaskPlannerConfiguration.getInstance().getTaskUserCreator().create();
                    // Long.MAX_VALUE marks the unassigned employee row, distinct from the resident
                    // placeholder's Long.MIN_VALUE.
                    employeeUser.setTaskUserId(Long.MAX_VALUE);
                    employeeUser.setTaskUserRole(TaskUserRole.Employee);
                }
                return employeeUser;
            }
        } catch (Exception e) {
            return employeeUser;
        }
        return employeeUser;
    }

    /**
     * Method, that is responsible for checking the object is empty
     *
     * @param object that need to be checked
     * @return true if object is empty, else false
     */
    public static boolean isEmptyEmployee(TaskUser object) {
        try {
            // A null object throws inside the try and yields false, so null is never treated as
            // the placeholder. Matching relies on TaskUser.equals.
            return object.equals(obtainEmployeeUser());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method, that is responsible for checking the object is empty
     *
     * @param object that need to be checked
     * @return true if object is empty, else false
     */
    public static boolean isEmptyResident(TaskUser object) {
        try {
            // Null handling is the same as in isEmptyEmployee.
            return object.equals(obtainResidentUser());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method that is responsible for creating formatted string
     * that contains all users from current calendar
     *
     * @param userIds       List of user ids that need to be represented as string
     * @param taskUserList envelop that holds all existing user in all user list the system
     * @return assembled string that contains all available user from the day
     */
    public static String createUserListString(List<Long> userIds, List<TaskUser> taskUserList) {
        // Returns an empty string when either list is null.
        String result = "";
        if (userIds != null && taskUserList != null) {
            StringBuilder userStringBuilder = new StringBuilder();
            for (int i = 0; i < userIds.size(); i++) {
                // Ids with no matching user are skipped. A user without an alternate name still
                // adds a separator: for ids 1, 2, 3 where user 2 has no name, the result is "A, ,
                // C".
                TaskUser user = findUserById(userIds.get(i), taskUserList);
                if (user != null) {
                    String userNameToBeAdded = "";
                    if (!TextUtils.isEmpty(user.getTaskUserAlternateName())) {
                        userNameToBeAdded = user.getTaskUserAlternateName();
                    }
                    userStringBuilder.append(userNameToBeAdded);
                    if (i < userIds.size() - 1) {
                        userStringBuilder.append(", ");
                    }
                }
            }
            result = userStringBuilder.toString();
        }
        return result;
    }

    /**
     * Method that is responsible for creating formatted string
     * that contains addresses of all users from current calendar
     *
     * @param userIds       List of user ids whose addresses need to be represented as string
     * @param taskUserList envelop that holds all existing user in all user list the system
     * @return assembled string that contains addresses of all available users from the day
     */
    public static String createUserLocationListString(List<Long> userIds, List<TaskUser> taskUserList) {
        String result = "";
        if (userIds != null && taskUserList != null) {
            StringBuilder userLocationStringBuilder = new StringBuilder();
            for (int i = 0; i < userIds.size(); i++) {
                TaskUser user = findUserById(userIds.get(i), taskUserList);
                if (user != null) {
                    // The address is appended as returned, so a null address appears as the text
                    // "null".
                    userLocationStringBuilder.append(user.getTaskUserAddress());
                    if (i < userIds.size() - 1) {
                        userLocationStringBuilder.append(", ");
                    }
                }
            }
            result = userLocationStringBuilder.toString();
        }
        return result;
    }

    /**
     * Method, that is responsible for creating sorted by user type list of users
     *
     * @param taskUserRole User role set by user. It defines the user role in the system
     * @param users       envelop that holds all existing user in all user list the system
     * @return list of user that have been sorted by user type, in case of empty params empty list
     * will be sent. So NPE exceptions will be avoided
     */
    public static List<TaskUser> getTaskUsersByRole(TaskUserRole taskUserRole,
                                                    List<TaskUser> users) {
        // Never returns null. A null role or list gives an empty list.
        List<TaskUser> taskUsers = new ArrayList<>();
        if (taskUserRole != null && users != null) {
            for (TaskUser currentUser : users) {
                if (currentUser.getTaskUserRole() == taskUserRole) {
                    taskUsers.add(currentUser);
                }
            }
        }
        return taskUsers;
    }

    /**
     * Method that is responsible for finding the tasks assigned to the given user
     *
     * @param taskUser               the user to find appropriate task list
     * @param userRole                   user role that determines author role of the current task
     * @param taskColl               list of tasks to search in
     * @return sorted List of filtered tasks
     */
    public static List<Task> getSortedTaskListForUser(TaskUser taskUser, TaskUserRole userRole,
                                                      List<Task> taskColl) {
        List<Task> sortedTaskList = new ArrayList<>();
        if (taskUser != null && taskColl != null) {
            for (Task task : taskColl) {
                // Any role other than Resident, including null, is matched against the employee
                // ids.
                if (userRole == TaskUserRole.Resident) {
                    if (task.getTaskResidentId() != null
                            && task.getTaskResidentId().contains(taskUser.getTaskUserId())) {
                        sortedTaskList.add(task);
                    }
                } else {
                    if (task.getTaskEmployeeId() != null
                            && task.getTaskEmployeeId().contains(taskUser.getTaskUserId())) {
                        sortedTaskList.add(task);
                    }
                }
            }
            SortUtils.sortTasks(sortedTaskList);
        }
        return sortedTaskList;
    }

    /**
     * Method that is responsible for finding the tasks that have no user of the given role assigned
     *
     * @return sorted List of filtered tasks
     */
    public static List<Task> getSortedEmptyTaskListForUser(List<Task> taskColl, TaskUserRole userRole) {
        List<Task> sortedTaskList = new ArrayList<>();
        if (taskColl != null) {
            for (Task task : taskColl) {
                // A null id list and an empty one both count as unassigned for that role.
                if (userRole == TaskUserRole.Resident) {
                    if (task.getTaskResidentId() == null
                            || task.getTaskResidentId().isEmpty()) {
                        sortedTaskList.add(task);
                    }
                } else {
                    if (task.getTaskEmployeeId() == null
                            || task.getTaskEmployeeId().isEmpty()) {
                        sortedTaskList.add(task);
                    }
                }
            }
            SortUtils.sortTasks(sortedTaskList);
        }
        return sortedTaskList;
    }

    /**
     * Method that is responsible for finding user by his unique id
     *
     * @param userId       the id od the user that need to be find
     * @param taskUserList collection of task users where to search from
     * @return searched user or null if nothing founded
     */
    public static TaskUser findUserById(Long userId, List<TaskUser> taskUserList) {
        if (userId != null && taskUserList != null) {
            for (TaskUser taskUser : taskUserList) {
                //if user is found, return it
                if (taskUser.getTaskUserId().longValue() == userId.longValue()) {
                    return taskUser;
                }
            }
        }
        return null;
    }

    /**
     * Method that is responsible for checking the date of the current task is suitable for
     * assigned employee list
     *
     * @param context                 the environment that current application is running at
     * @param taskToCheckTheTimeFrame the task whose time frame is checked
     * @param taskToEditList          the list of possible tasks to compare with
     * @param possibleUsersForStarting list of users to find the assigned employees in
     * @return true if time frame is valid, false if some users are already assigned istead of it
     */
    public static boolean checkTheTimeFrame(Context context,
                                            Task taskToCheckTheTimeFrame, List<Task> taskToEditList,
                                            List<TaskUser> possibleUsersForStarting) {
        //if there is any employee which is assigned not to this task
        if ((taskToCheckTheTimeFrame.getTaskEmployeeId() != null) && (!taskToCheckTheTimeFrame.getTaskEmployeeId().isEmpty())) {
            //for every employee
            for (Long employeeId : taskToCheckTheTimeFrame.getTaskEmployeeId()) {
                // The daily total restarts for each employee, so the limit is checked per person.
                // Every task in taskToEditList must have a non-null id and employee id list.
                long totalTaskTimePerDay = 0;
                //get current user instance to show the text
                TaskUser currentEmployee = findUserById(employeeId, possibleUsersForStarting);
                // Employees not found in possibleUsersForStarting are not checked at all.
                if (currentEmployee != null) {
                    //for every remembered task except current editing
                    for (Task currentTask : taskToEditList) {
                        //if current user is assigned on current non editing task as employee
                        if (!currentTask.getTaskId().equals(taskToCheckTheTimeFrame.getTaskId())
                                && currentTask.getTaskEmployeeId().contains(employeeId)) {

                            //if task start the same day sum task time to right compare it with the limit
                            if (DateUtils.isSameDay(taskToCheckTheTimeFrame.getTaskStartDate(), currentTask.getTaskStartDate())) {
                                // Only other tasks that start on the same calendar day as the
                                // checked task count toward the daily total, whether or not they
                                // overlap it.
                                totalTaskTimePerDay += Math.abs(currentTask.getTaskEndDate().getTime() - currentTask.getTaskStartDate().getTime());
                            }


                            //other task starts inside the checked time frame or covers it completely
                            if ((currentTask.getTaskStartDate().getTime() >= taskToCheckTheTimeFrame.getTaskStartDate().getTime()
                                    && currentTask.getTaskStartDate().getTime() <= taskToCheckTheTimeFrame.getTaskEndDate().getTime())
                                    || (currentTask.getTaskStartDate().getTime() <= taskToCheckTheTimeFrame.getTaskStartDate().getTime()
                                    && currentTask.getTaskEndDate().getTime() >= taskToCheckTheTimeFrame.getTaskEndDate().getTime())) {
                                //show the message about error
                                Toast.makeText(context, String.format(
                                        context.getString(R.string.error_message_already_busy),
                                        currentEmployee.getTaskUserAlternateName(),
                                        (FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskStartDate(), FormatUtils.DateFormat.HoursMinutes)
                                                + " "
                                                + "-"
                                                + " "
                                                + FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes)),
                                        FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskStartDate(), FormatUtils.DateFormat.ShortMonthDayYear)),
                                        Toast.LENGTH_LONG).show();
                                // The bounds are inclusive, so a task starting exactly when the
                                // checked one ends counts as a clash. The first clash shows a
                                // toast and ends the whole check.
                                return false;
                            }
                            //other task ends inside the checked time frame
                            if (currentTask.getTaskEndDate().getTime() >= taskToCheckTheTimeFrame.getTaskStartDate().getTime()
                                    && currentTask.getTaskEndDate().getTime() <= taskToCheckTheTimeFrame.getTaskEndDate().getTime()) {
                                //show the message about error
                                Toast.makeText(context, String.format(
                                        context.getString(R.string.error_message_already_busy),
                                        currentEmployee.getTaskUserAlternateName(),
                                        (FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskStartDate(), FormatUtils.DateFormat.HoursMinutes)
                                                + " "
                                                + "-"
                                                + " "
                                                + FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes)),
                                        FormatUtils.formatDate(taskToCheckTheTimeFrame.getTaskStartDate(), FormatUtils.DateFormat.ShortMonthDayYear)),
                                        Toast.LENGTH_LONG).show();
                                // This catches another task that started earlier and ends inside
                                // the checked frame. One ending exactly at the checked start also
                                // counts.
                                return false;
                            }
                        }
                    }

                    //add time of the checked task to match the limit
                    totalTaskTimePerDay += Math.abs(taskToCheckTheTimeFrame.getTaskEndDate().getTime() - taskToCheckTheTimeFrame.getTaskStartDate().getTime());
                    // Hours are converted to milliseconds. A limit of 7.5 gives 27,000,000 ms, so
                    // two 4-hour tasks on the same day, totalling 28,800,000 ms, are rejected.
                    // Reaching the limit exactly still passes.
                    double timeInMillisecondsLimit = currentEmployee.getTaskUserWorkingHoursDayLimit() * 60.0 * 60.0 * 1000.0;
                    if (totalTaskTimePerDay > timeInMillisecondsLimit) {
                        //show the message about error
                        Toast.makeText(context, String.format(
                                context.getString(R.string.error_message_exceed_time_limit),
                                currentEmployee.getTaskUserAlternateName(),
                                String.valueOf(currentEmployee.getTaskUserWorkingHoursDayLimit())), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        // With no employees assigned, or none found in the user list, the frame is accepted.
        return true;
    }

    public static List<String> fetchDistinctLocations(final List<TaskUser> taskUserList) {
        // A HashSet removes duplicate locations, so the order of the returned list is not defined.
        final Set<String> locations = new HashSet<>();
        if (taskUserList != null && !taskUserList.isEmpty()) {
            for (final TaskUser taskUser : taskUserList) {
                // Only residents with a non-empty location contribute.
                if (TaskUserRole.Resident.equals(taskUser.getTaskUserRole())
                        && !TextUtils.isEmpty(taskUser.getResidentLocation())) {
                    locations.add(taskUser.getResidentLocation());
                }
            }
            return new ArrayList<>(locations);
        }
        return new ArrayList<>(locations);
    }

    public static List<TaskUser> findUsersByLocation(final String location,
                                                     final List<TaskUser> taskUsers) {
        if (!TextUtils.isEmpty(location) && taskUsers != null && !taskUsers.isEmpty()) {
            final List<TaskUser> filteredUserList = new ArrayList<>();
            for (final TaskUser currentUser : taskUsers) {
                if (TaskUserRole.Resident == currentUser.getTaskUserRole() &&
                        location.equals(currentUser.getResidentLocation())) {
                    filteredUserList.add(currentUser);
                }
            }
            return filteredUserList;
        }
        // With an empty location or an empty or null list, the input list itself is returned
        // unfiltered, including null.
        return taskUsers;
    }
}
