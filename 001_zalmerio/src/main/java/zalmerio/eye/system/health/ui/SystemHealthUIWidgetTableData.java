package zalmerio.eye.system.health.ui;

import lombok.Getter;
import lombok.Setter;

/** A table of the system health screen: its id and how the number of its rows is shown. */
@Getter
@Setter
public class SystemHealthUIWidgetTableData
{
	protected String widgetTableId;
	protected boolean showNumberOfResults;
	protected String resultsPluralText;
	protected String resultsSingularText;
	/**
	 * Set each time the table is written, to the number of its rows.
	 */
	protected int numberOfResults;
}
