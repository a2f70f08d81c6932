/*
 * Holds the input for a dashboard layout update: a deploy id, a dashboard id, the new layout and
 * extra update info, with Lombok-generated accessors, equals, hashCode and toString.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

import lombok.Data;

@Data
public class UpdateDashboardLayoutInput {
    protected String appDeployId;
    protected String dashboardId;
    protected LayoutInputObject layout;
    protected UpdateDashboardInfo updateDashboardInfo;
}
