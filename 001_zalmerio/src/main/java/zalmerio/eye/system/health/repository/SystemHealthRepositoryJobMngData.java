/*
 * A job of the jobs manager timed from one moment: its start time once it has started, otherwise
 * its created time. isWorking decides which, and getSinceTime hands that moment to the text line,
 * the grid row and the ordering, so all three always use the same time. The text form and the grid
 * row both fall back to the key when the job has no name.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

/** A job of the jobs manager, waiting (created time) or working (start time); oldest first. */
@Getter
@Setter
public class SystemHealthRepositoryJobMngData extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 1L;

	protected String type;
	/**
	 * Set when the object is built, so a job counts as waiting since its creation unless a setter
	 * moves it.
	 */
	protected long createdTime = System.currentTimeMillis();
	/**
	 * -1 marks a job not started; isWorking tests for a value above 0, so 0 also reads as waiting.
	 */
	protected long startTime = -1;

	public boolean isWorking()
	{
		return startTime > 0;
	}

	protected long getSinceTime()
	{
		return isWorking() ? startTime : createdTime;
	}

	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request)
	{
		StringBuilder buffer = request.getBuffer();
		if(request.getPrefix() != null) buffer.append(request.getPrefix() + "\t");
		// With no name, key "j1", type "index" and 90000 ms since creation, this writes "j1 , type
		// = index , waiting " and then formatTime(90000, 1).
		buffer.append(getName() != null ? getName() : getKey()).append(" , type = ").append(type).append(isWorking() ? " , working " : " , waiting ")
				.append(formatTime(System.currentTimeMillis() - getSinceTime(), 1));
		appendEndOfLine(buffer, request);
	}

	/** A row: type, name, start (or created) time, working (or waiting) time. */
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel,
			List<GridValue[]> gridTableRows)
	{
		// Only the name goes through doHTMLEncoding; the third cell is the since time as a date
		// and the fourth the time elapsed from it.
		String[] strings = {type, doHTMLEncoding(getName() != null ? getName() : getKey()), SystemHealthHelper.getDateInStringFormat(getSinceTime()),
				formatTime(System.currentTimeMillis() - getSinceTime(), 1)};
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, null);
	}

	@Override
	public int compareTo(Object o)
	{
		// The argument must be a SystemHealthRepositoryJobMngData, or the cast throws
		// ClassCastException; a job since 1000 sorts before one since 2000, whether each is
		// waiting or working.
		return Long.compare(getSinceTime(), ((SystemHealthRepositoryJobMngData)o).getSinceTime());
	}
}
