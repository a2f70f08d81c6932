/*
 * Totals of the executions of one job type, or of a job group when group is set, written as one
 * grid row. The execution count, time sum and severity come from SystemHealthRepositoryJobInfo.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

/** The executions of the jobs of one type (or job group): count, average time, ignores. */
@Getter
@Setter
public class SystemHealthRepositoryJobTypeData extends SystemHealthRepositoryJobInfo
{
	private static final long serialVersionUID = 1L;

	protected boolean group = false;

	public SystemHealthRepositoryJobTypeData()
	{
	}

	/**
	 * The key serves as key, name and type alike, so the row shows the key as its name.
	 */
	public SystemHealthRepositoryJobTypeData(String key)
	{
		setKey(key);
		setName(key);
		setType(key);
	}

	/** A row: type, number of executions, average execution time, status. */
	@Override
	public void updateHtmlDescriptionData(zalmerio.eye.system.health.SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows)
	{
		// formatTime gets the sum and the count, giving the average; single job rows pass 1 as the
		// count.
		String[] strings = {doHTMLEncoding(getName()), String.valueOf(jobTimeCount), formatTime(jobTimeSum, jobTimeCount),
				SystemHealthStatus.getSeverityAsString(getSeverity())};
		// Only the status cell is styled, coloured by the severity.
		String[] styles = {null, null, null, "color:" + getSeverityHtmlColor(getSeverity(), false) + ";"};
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}
}
