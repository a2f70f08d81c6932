/*
 * Serves the "data-sync-tasks" REST endpoints for listing, running, deleting, force-syncing,
 * reconstructing, fetching, creating and changing the scheduler state of data sync tasks. Each
 * handler builds a backend executer and sets its inputs. It then collects a permission list and
 * passes the executer, together with the BERequest from createRequest, to proccessRequest, whose
 * Response is returned as is. The five endpoints that take an id list all go through
 * processRequestByType and differ only in the DataSyncTaskOperation, the permissions and the label
 * text.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.flux.middleware.administration.executers.ChangeStateDataSyncTaskBEExecuter;
import zalmerio.flux.middleware.administration.executers.CreateDataSyncTaskBEExecuter;
import zalmerio.flux.middleware.administration.executers.DataSyncTasksGeneralBEExecuter;
import zalmerio.flux.middleware.administration.executers.GetDataSyncTaskBEExecuter;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskOperation;
import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("data-sync-tasks")
public class DataSyncTasksResource extends ZalmeRioRestResource {
    /**
     * Model name passed with the view type to getViewRepresentation, so the listing's view
     * configuration is looked up under this key.
     */
    public static final String CONF_MODEL_NAME = "dataSyncTasks";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllDataSyncTasks(@Context HttpServletRequest request, @QueryParam("viewType") String viewType) {
        // A missing viewType falls back to "table", and the same value names the request, e.g.
        // "dataSyncTasksByView-table".
        if (viewType == null) {
            viewType = "table";
        }
        TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
        executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
        executer.setFilterType("data-sync-tasks");
        // Permissions handed to createRequest for this call; the listing pairs viewTask with
        // executeTask, while get, create, delete and set-state pair it with editTask.
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("executeTask");
        BERequest req = createRequest(request, "dataSyncTasksByView-" + viewType, permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("execute")
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeDataSyncTask(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds) {
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("executeTask");
        // The label is left open on purpose: processRequestByType appends the first id and the
        // closing parenthesis.
        return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.EXECUTE, "Execute data sync task (ids:");
    }

    @POST
    @Path("delete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDataSyncTask(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds) {
        // Delete is the only id-list operation that asks for editTask instead of executeTask.
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("editTask");
        return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.DELETE, "Delete data sync task (id:");
    }

    @POST
    @Path("force-data-sync-all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forceDataSyncAll(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds) {
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("executeTask");
        return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.FORCE_DATA_SYNC_ALL, "Force data sync all (id:");
    }

    @POST
    @Path("force-data-sync-checksum-mismatch")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forceDataSyncChecksumMismatch(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds) {
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("executeTask");
        return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.FORCE_DATA_SYNC_CHECKSUM_MISMATCH, "Force data sync (checksum mismatch) (id:");
    }

    @POST
    @Path("reconstruct-configuration")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forceDataSyncReconstructConfiguration(@Context HttpServletRequest request, MultipleIdsInput multipleDataSyncIds) {
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("executeTask");
        return processRequestByType(request, multipleDataSyncIds, permissions, DataSyncTaskOperation.RECONSTRUCT_CONFIGURATION, "Reconstruct Configuration (id:");
    }

    /**
     * Builds one general executer for the chosen operation with the whole id input, but labels the
     * request with only the first id. For example, message "Execute data sync task (ids:" with ids
     * ["a","b"] gives "Execute data sync task (ids: a)".
     */
    private Response processRequestByType(HttpServletRequest request, MultipleIdsInput multipleDataSyncIds, List<String> permissions, DataSyncTaskOperation operation, String message) {
        DataSyncTasksGeneralBEExecuter executer = new DataSyncTasksGeneralBEExecuter(operation);
        executer.setDataSyncTaskIds(multipleDataSyncIds);
        // Stays empty when the input, its id list or the list itself is empty, giving labels like
        // "Delete data sync task (id: )".
        String firstId = "";
        if (multipleDataSyncIds != null && multipleDataSyncIds.getIds() != null && multipleDataSyncIds.getIds().size() > 0) {
            firstId = multipleDataSyncIds.getIds().get(0);
        }
        BERequest req = createRequest(request, String.format("%s %s)", message, firstId), permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("get-data-sync-task")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDataSyncTask(@Context HttpServletRequest request, @QueryParam("dataSyncTaskId") String dataSyncTaskId, @QueryParam("duplicate") Boolean duplicate) {
        GetDataSyncTaskBEExecuter executer = new GetDataSyncTaskBEExecuter();
        executer.setDataSyncTaskId(dataSyncTaskId);
        // Boolean.TRUE.equals turns an absent or null duplicate parameter into false without
        // unboxing a null.
        executer.setDuplicate(Boolean.TRUE.equals(duplicate));
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("editTask");
        BERequest req = createRequest(request, "getDataSyncTask", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("create-data-sync-task")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDataSyncTask(@Context HttpServletRequest request, DataSyncTaskResult dataSyncTaskResult) {
        CreateDataSyncTaskBEExecuter executer = new CreateDataSyncTaskBEExecuter();
        executer.setDataSyncTaskResult(dataSyncTaskResult);
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("editTask");
        BERequest req = createRequest(request, "createDataSyncTask", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("set-state")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setState(@Context HttpServletRequest request, @QueryParam("schedulerShouldBeActive") boolean schedulerShouldBeActive, ModelMultiSelection dataSyncTaskIds) {
        ChangeStateDataSyncTaskBEExecuter executer = new ChangeStateDataSyncTaskBEExecuter();
        executer.setSchedulerShouldBeActive(schedulerShouldBeActive);
        // The body is dereferenced directly, so it must be present here, unlike the id input of
        // processRequestByType, which is null-checked before use.
        executer.setDataSyncTaskIds(dataSyncTaskIds.getIds());
        List<String> permissions = new ArrayList<>();
        permissions.add("viewTask");
        permissions.add("editTask");
        BERequest req = createRequest(request, "set-state", permissions);
        return proccessRequest(executer, req);
    }

}
