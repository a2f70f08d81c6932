/*
 * Builds task models for the tasks a user can see and records, per task id, whether that user may
 * edit or only view each one. The filter-name overload picks a task filter, fetches the tasks from
 * the XpoTaskManager singleton and hands them to the list overload. The list overload converts
 * each task in order through convertModel, which either delegates to a converter class named by
 * the task or uses this class's own convert. The roles map lives on the instance, so getRoles
 * reflects the tasks of every earlier buildModel call.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.automation.tasks.GenericTaskFilter;
import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;

public class TasksHelper implements XpoTaskModelConverter {

    /**
     * Only this filter name selects a filter; any other value, null included, passes a null filter
     * to the manager.
     */
    protected String dataSyncFilterName = "data-sync-tasks";

    /**
     * Stays null until the first buildModel on the list overload, so getRoles returns null before
     * then; a repeated task id overwrites its earlier entry.
     */
    protected Map<String, PermissionRole[]> roles = null;

    public List<TaskModel> buildModel(UserContext userContext, String filter) throws Exception {
        TaskFilter taskFilter = null;
        if (dataSyncFilterName.equals(filter)) {
            taskFilter = new GenericTaskFilter("syncLogs");
        }

        List<XpoTask> xpoTasks = XpoTaskManager.getInstance().getXpoTasksByFilter(taskFilter, userContext);
        return buildModel(userContext, xpoTasks);
    }

    public List<TaskModel> buildModel(UserContext userContext, List<XpoTask> xpoTasks) throws Exception {
        List<TaskModel> result = new ArrayList<TaskModel>();

        if (roles == null) {
            roles = new HashMap<String, PermissionRole[]>();
        }

        for (XpoTask xpoTask : xpoTasks) {
            String id = xpoTask.getId();
            // The list can hold null entries when a named converter class yields no instance.
            result.add(convertModel(xpoTask));
            if (userContext.isTaskEditable(id)) {
                roles.put(id, StaticRoles.EDIT_VIEW);
            } else {
                roles.put(id, StaticRoles.VIEW);
            }

        }
        return result;
    }

    public TaskModel convertModel(XpoTask xpoTask) {
        String classKey = xpoTask.getModelConverterClass();

        if (StringUtil.isNotEmpty(classKey)) {
            // If no converter instance comes back, the task's model is null; the default convert
            // is not used as a fallback.
            XpoTaskModelConverter converter = (XpoTaskModelConverter) Configurator.createInstance(classKey);
            if (converter != null) {
                return converter.convert(xpoTask);
            } else {
                return null;
            }
        } else {
            return convert(xpoTask);
        }
    }

    public Map<String, PermissionRole[]> getRoles() {
        return roles;
    }

    @Override
    public TaskModel convert(XpoTask xpoTask) {
        // getStatus() must return non-null here, or this line throws NullPointerException.
        return new TaskModel(xpoTask.getId(), xpoTask.getName(), xpoTask.getDescription(), xpoTask.getTypeForDisplay(), null, xpoTask.getStatus().getCurrentStatus());
    }
}
