/*
 * A health repository record that renders itself as a text line or an HTML table row. Records sort
 * with the most severe first. Text output goes through updateTextDescription into
 * updateTextDescriptionData, which subclasses can override. Both use the request's buffer, prefix
 * and end of line. formatTime, doHTMLEncoding and the severity colors are helpers for such
 * renderings.
 */
package zalmerio.eye.system.health;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

/**
 * A record of the system health repository: key and name, status (0 unknown, 1 ok, 2 failed), severity, error
 * message, when it was made and last updated; it writes itself as text and as HTML. Records sort by severity, then
 * last update (most recent first).
 */
@Getter
@Setter
public class SystemHealthRepositoryData implements Serializable, Comparable<Object>
{
	private static final long serialVersionUID = 1L;

	protected String key;
	protected String name;
	protected int status = 0;
	protected int severity = 0;
	protected String errorMessage;
	/**
	 * timestamp and lastUpdateTime both start at creation; only updateLastTime or a setter moves
	 * lastUpdateTime.
	 */
	protected long timestamp = System.currentTimeMillis();
	protected long lastUpdateTime = System.currentTimeMillis();

	public SystemHealthRepositoryData()
	{
	}

	public SystemHealthRepositoryData(String key)
	{
		this.key = key;
	}

	public void updateLastTime()
	{
		lastUpdateTime = System.currentTimeMillis();
	}

	public boolean isStatusFail()
	{
		return getStatus() == 2;
	}

	public String getSummary()
	{
		// Falls back to the key when no name is set; it is null when both are unset.
		return name != null ? name : key;
	}

	public void updateTextDescription(SystemHealthDataDescriptionRequest request)
	{
		updateTextDescriptionData(request);
	}

	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request)
	{
		StringBuilder buffer = request.getBuffer();
		// The prefix can be null after setPrefix(null), and then nothing is added.
		if(request.getPrefix() != null) buffer.append(request.getPrefix());
		buffer.append(getSummary());
		appendEndOfLine(buffer, request);
	}

	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
	{
		// The summary is HTML-escaped, so a name with < or & cannot break the row; uiRequest is
		// not read here.
		request.getBuffer().append("<tr><td>").append(doHTMLEncoding(getSummary())).append("</td></tr>");
	}

	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel,
			List<GridValue[]> gridTableRows)
	{
	}

	protected void appendEndOfLine(StringBuilder buffer, SystemHealthDataDescriptionRequest request)
	{
		buffer.append(request.getEndOfLine());
	}

	/** The average time (sum / count, ms) as text: ms, sec, min or hours. */
	protected String formatTime(long sum, int count)
	{
		if(count <= 0) return "";
		// Integer division, e.g. sum 3000 and count 2 give 1500 ms, shown as "1.5 sec"; a count of
		// 0 or less returned empty before this.
		long avg = sum / count;
		if(avg < 1000) return avg + " ms";
		if(avg < 60000) return String.format("%.1f sec", avg / 1000.0);
		if(avg < 3600000) return String.format("%.1f min", avg / 60000.0);
		return String.format("%.1f hours", avg / 3600000.0);
	}

	protected String doHTMLEncoding(String str)
	{
		return str == null ? "" : StringEscapeUtils.escapeHtml4(str);
	}

	public static String getSeverityHtmlColor(int severity, boolean light)
	{
		// Severities 3, 2 and 1 each have a pair of colors; any other value, including 0 and
		// negatives, gets the default pair; light picks the first of the pair.
		switch(severity)
		{
			case 3:
				return light ? "#F4A6A6" : "#D32F2F";
			case 2:
				return light ? "#FFD59E" : "#F57C00";
			case 1:
				return light ? "#FFF3A0" : "#C9A800";
			default:
				return light ? "#B9E4B9" : "#388E3C";
		}
	}

	public int compareTo(Object o)
	{
		// Any object that is not a SystemHealthRepositoryData throws ClassCastException.
		SystemHealthRepositoryData other = (SystemHealthRepositoryData)o;
		// The arguments are reversed for descending order: severity 3 sorts before 1, and at equal
		// severity the later lastUpdateTime comes first.
		int result = Integer.compare(other.getSeverity(), getSeverity());
		return result != 0 ? result : Long.compare(other.getLastUpdateTime(), getLastUpdateTime());
	}
}
