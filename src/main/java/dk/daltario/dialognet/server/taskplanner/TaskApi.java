/*
 * Sends task planner requests through one shared Retrofit adapter and reports each result on the
 * Otto bus instead of returning it. Each public method builds the private TaskApiRequest proxy,
 * starts an asynchronous call and supplies a callback. A reply whose DataResponse status is "1" is
 * posted as is, while any other status or a transport failure posts a FailEvent tagged "Task" or
 * "TaskUser". The adapter, its Gson converter and its OkHttp client are static and built once when
 * the class loads, so all calls share the same endpoint, date parsing, header and timeouts.
 */
package dk.daltario.dialognet.server.taskplanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import dk.daltario.dialognet.data.parser.DateDeserializer;
import dk.daltario.dialognet.server.event.BusProvider;
import dk.daltario.dialognet.server.event.FailEvent;
import dk.daltario.dialognet.utils.Settings;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * Task planner server api.
 */
public class TaskApi {

    /**
     * Base URL is read from Settings once, at class load, so later changes to the server URL do
     * not reach the adapter.
     */
    private static final String TASK_PLANNER_API_URL = Settings.getServerUrl() + "umbraco/api/";


    /**
     * Parses Date fields with DateDeserializer. It must stay declared above restAdapter: static
     * fields initialise in textual order, and the converter would otherwise receive null.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    /**
     * The FULL log level writes request and response headers and bodies to the log.
     */
    private static RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(TASK_PLANNER_API_URL)
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setClient(new OkClient(getOkHttpClient()))
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Adds the same fixed header name and value to every request.
                    request.addHeader("1.1.0", "1.1.1");
                }
            })
            .setConverter(new GsonConverter(gson))
            .build();

    /**
     * Read, connect and write timeouts are each 100 seconds.
     */
    private static OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(100, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(100, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(100, TimeUnit.SECONDS);

        return okHttpClient;
    }

    /**
     * Retrofit turns each annotated method into an HTTP call, and a void return with a Callback as
     * the last argument makes the call asynchronous.
     */
    private interface TaskApiRequest {

        @GET("/taskplaner/GET")
        void fetchTasks(@QueryMap Map<String, String> criteria, Callback<GeneralTaskApiResponse> callback);

        @GET("/users/GET")
        void fetchUsers(@QueryMap Map<String, String> criteria, Callback<GeneralTaskUserApiResponse> callback);

        /**
         * Each argument is sent as a multipart form part, and Retrofit leaves out a part whose
         * value is null, so a task without an attachment sends no media part.
         */
        @Multipart
        @POST("/taskplaner/POST")
        void createOrUpdateTaskIfExist(
                @Part("id") long taskId,
                @Part("name") String name,
                @Part("fldText") String description,
                @Part("owner_id") long task_owner,
                @Part("employee_ids") List<Long> task_employee,
                @Part("resident_ids") List<Long> task_resident,
                @Part("start_date") long task_start_date,
                @Part("end_date") long task_end_date,
                @Part("status") long task_status,
                @Part("media") TypedFile media,
                Callback<GeneralTaskApiResponse> callback);

        /**
         * deleteTask and deleteTasks hit the same path and differ only in the query name, id or
         * ids, taken from RequestParameters.
         */
        @DELETE("/taskplaner/DELETE")
        void deleteTask(@Query(RequestParameters.ID) String ids, Callback<GeneralTaskApiResponse> callback);

        @DELETE("/taskplaner/DELETE")
        void deleteTasks(@Query(RequestParameters.IDS) String ids, Callback<GeneralTaskApiResponse> callback);
    }

    /**
     * Creates or updates one task on the server, and the outcome arrives only as a bus event.
     */
    public static void createEditTask(Task task) {
        TaskApiRequest taskApiRequest = restAdapter.create(TaskApiRequest.class);

        // A null task id goes out as 0. Dates are sent as whole seconds: getTime() is in
        // milliseconds and integer division drops the remainder, so 90,500 ms becomes 90.
        taskApiRequest.createOrUpdateTaskIfExist(
                task.getTaskId() != null? task.getTaskId() : 0,
                task.getTaskName(),
                task.getTaskDescription(),
                task.getTaskOwnerId(),
                task.getTaskEmployeeId(),
                task.getTaskResidentId(),
                task.getTaskStartDate().getTime() / 1000,
                task.getTaskEndDate().getTime() / 1000,
                task.getTaskStatus().getValue(),
                task.getAttachment() == null ? null : new TypedFile(task.getAttachment().getMimeType(), new File(task.getAttachment().getPath())),
                new Callback<GeneralTaskApiResponse>() {
                    @Override
                    public void success(GeneralTaskApiResponse generalTaskApiResponse, Response response) {
                        // Status is compared as the string "1". Otto delivers the posted reply to
                        // subscribers of GeneralTaskApiResponse, and those subscribers also
                        // receive replies from deleteTask and fetchTasks, because all three
                        // methods post that type.
                        if (generalTaskApiResponse.getDataResponse().getStatus().equals("1")) {
                            BusProvider.getBus().post(generalTaskApiResponse);
                        } else {
                            // A rejected reply and a transport failure post the same FailEvent, so
                            // subscribers cannot tell the two apart.
                            BusProvider.getBus().post(new FailEvent("Task", ""));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getBus().post(new FailEvent("Task", ""));
                    }
                }
        );
    }

    /**
     * Deletes one task by sending its id as the id query value.
     */
    public static void deleteTask(Task task) {
        TaskApiRequest taskApiRequest = restAdapter.create(TaskApiRequest.class);

        taskApiRequest.deleteTask(
                String.valueOf(task.getTaskId()),
                new Callback<GeneralTaskApiResponse>() {
                    @Override
                    public void success(GeneralTaskApiResponse generalTaskApiResponse, Response response) {
                        if (generalTaskApiResponse.getDataResponse().getStatus().equals("1")) {
                            BusProvider.getBus().post(generalTaskApiResponse);
                        } else {
                            BusProvider.getBus().post(new FailEvent("Task", ""));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getBus().post(new FailEvent("Task", ""));
                    }
                }
        );
    }

    /**
     * Fetches the tasks that match the criteria, whose map entries become query parameters.
     */
    public static void fetchTasks(Criteria criteria) {
        TaskApiRequest taskApiRequest = restAdapter.create(TaskApiRequest.class);

        taskApiRequest.fetchTasks(criteria.getCriteriaParametersAsMapString(),
                new Callback<GeneralTaskApiResponse>() {
                    @Override
                    public void success(GeneralTaskApiResponse taskEntityGeneralTaskApiResponse, Response response) {
                        if (taskEntityGeneralTaskApiResponse.getDataResponse().getStatus().equals("1")) {
                            BusProvider.getBus().post(taskEntityGeneralTaskApiResponse);
                        } else {
                            BusProvider.getBus().post(new FailEvent("Task", ""));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getBus().post(new FailEvent("Task", ""));
                    }
                }
        );
    }

    /**
     * Follows the same flow as fetchTasks for users, but posts GeneralTaskUserApiResponse on
     * success and uses the "TaskUser" tag on failure.
     */
    public static void fetchUsers(Criteria criteria) {
        TaskApiRequest taskApiRequest = restAdapter.create(TaskApiRequest.class);

        taskApiRequest.fetchUsers(criteria.getCriteriaParametersAsMapString(),
                new Callback<GeneralTaskUserApiResponse>() {
                    @Override
                    public void success(GeneralTaskUserApiResponse taskUserApiResponse, Response response) {
                        if (taskUserApiResponse.getDataResponse().getStatus().equals("1")) {
                            BusProvider.getBus().post(taskUserApiResponse);
                        } else {
                            BusProvider.getBus().post(new FailEvent("TaskUser", ""));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getBus().post(new FailEvent("TaskUser", ""));
                    }
                }
        );
    }

    /**
     * Query parameter names used by the request interface.
     */
    public interface RequestParameters {

        /**
         * Id of object.
         */
        String ID = "id";
        /**
         * Ids of several objects.
         */
        String IDS = "ids";
    }
}
