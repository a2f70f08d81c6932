package zalmerio.eye.system.health;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;

/** A description being written: its text, the line prefix (indentation, with the previous ones kept), the end of line and the widget tables added. */
@Getter
public class SystemHealthDataDescriptionRequest
{
	protected final StringBuilder buffer = new StringBuilder();
	protected String prefix = "";
	protected final Deque<String> prevPrefixes = new ArrayDeque<>();
	@Setter
	protected String endOfLine = "\n";
	protected final List<SystemHealthUIWidgetTableData> widgetTablesData = new ArrayList<>();

	/** A new prefix; the current one comes back with setToPrevPrefix. */
	public void setPrefix(String prefix)
	{
		// A null current prefix is stacked as empty, so restoring never yields null.
		prevPrefixes.push(this.prefix == null ? "" : this.prefix);
		this.prefix = prefix;
	}

	public void setToPrevPrefix()
	{
		// Restoring more times than prefixes were set falls back to the empty prefix instead of
		// failing.
		prefix = prevPrefixes.isEmpty() ? "" : prevPrefixes.pop();
	}

	public void addWidgetTableData(SystemHealthUIWidgetTableData data)
	{
		widgetTablesData.add(data);
	}
}
