/*
 * Keeps running statistics for one job (summed execution time, run count and ignored-run count)
 * and renders them as a plain-text line or as an HTML grid row for the system health view. addTime
 * and addIgnore are the mutators meant for concurrent callers; both are synchronized and also
 * refresh the inherited last-update time. The average shown in both renderings is derived from the
 * sum and count. compareTo orders entries by descending average time, then by descending ignore
 * count, then by the inherited ordering.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryJobInfo extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 8138687325076318749L;
	
	protected String type = "";
	protected long jobTimeSum = 0;
	protected int jobTimeCount = 0;
	protected int ignoreCount = 0;

	
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public long getJobTimeSum() {
		return jobTimeSum;
	}


	public void setJobTimeSum(long jobTimeSum) {
		this.jobTimeSum = jobTimeSum;
	}


	public int getJobTimeCount() {
		return jobTimeCount;
	}


	public void setJobTimeCount(int jobTimeCount) {
		this.jobTimeCount = jobTimeCount;
	}


	public int getIgnoreCount() {
		return ignoreCount;
	}


	public void setIgnoreCount(int ignoreCount) {
		this.ignoreCount = ignoreCount;
	}


	/**
	 * Synchronized so that concurrent callers cannot lose an increment, and the inherited
	 * last-update time moves with every ignored run.
	 */
	public synchronized void addIgnore() {
		ignoreCount++;
		this.updateLastTime();
	}


	/**
	 * Adds one run's time to the sum and bumps the count under the same lock, so the sum and count
	 * always describe the same set of runs.
	 */
	public synchronized void addTime(long time) {
		jobTimeCount++;
		jobTimeSum += time;
		this.updateLastTime();
	}


	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request)
	{
		StringBuilder buffer=request.getBuffer();
		String prefix=request.getPrefix();
		
		if(prefix!=null)buffer.append(prefix+"\t");
		// A null or empty name falls back to the key; the HTML row uses the same rule.
		if(getName()!=null && getName().length()>0)
		{
			buffer.append(getName());
		}
		else
		{
			buffer.append(getKey());
		}
		
		buffer.append(" , type = ");
		buffer.append(type);
		
		buffer.append(" , ignore = ");
		buffer.append(ignoreCount);

		buffer.append(" , job execution count = ");
		buffer.append(jobTimeCount);
		buffer.append(" , job exection average = ");
		buffer.append(formatTime(jobTimeSum,jobTimeCount));

		appendEndOfLine(buffer,request);
	}


	
	
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,GridTableModel gridTableModel, List<GridValue[]> gridTableRows)
	{
		updateHtmlDescriptionData(request, uiRequest,gridTableModel, gridTableRows,false);
	}	
	
	/**
	 * The flag selects the column layout. The error layout writes type, name, error message,
	 * severity and last-update date. The normal layout writes type, name, run count, average time
	 * and severity. Both arrays are sized from the model, so the model must have at least as many
	 * columns as the chosen layout writes. Columns the layout does not fill stay null.
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,GridTableModel gridTableModel, List<GridValue[]> gridTableRows,boolean isError){
		
		String[]strings = new String[gridTableModel.getColumnsCount()];
		String styles[] = new String[gridTableModel.getColumnsCount()];
		int index=0;
		
		
		strings[index++]=getType();
		

		String name=getName();
		if(name==null || name.length()==0)
		{
			name=getKey();
		}
		
		// The style is stored at the index before that index is incremented, so the style lands on
		// the same column as the value written next.
		styles[index] = "word-break:break-all; word-wrap:break-word;";
		strings[index++]=doHTMLEncoding(name);
		String errorMessage = getErrorMessage();
		
		if(isError){
			styles[index] = "word-break:break-all; word-wrap:break-word;";
			strings[index++]=doHTMLEncoding(errorMessage);
			
		}else{
			strings[index++]=String.valueOf(jobTimeCount);
			strings[index++]=formatTime(jobTimeSum,jobTimeCount);
		}			

		
		String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
		styles[index] = "color:" + severityColor + ";";
		strings[index++]=SystemHealthStatus.getSeverityAsString(this.getSeverity());
		
			if(isError){
				strings[index++]=SystemHealthHelper.getDateInStringFormat(this.getLastUpdateTime());
			}
		
		
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
		
	}
	


	/**
	 * Casts without a type check, so comparing with any other type throws ClassCastException. The
	 * ordering puts slower jobs first: with averages 50 and 20, this entry returns -1 and sorts
	 * ahead.
	 */
	@Override
	public int compareTo(Object o) {
		int result = 0;
		
		SystemHealthRepositoryJobInfo other = (SystemHealthRepositoryJobInfo) o;
		
		int jtc = getJobTimeCount();
		long jts = getJobTimeSum();
		int ojtc = other.getJobTimeCount();
		long ojts = other.getJobTimeSum();		

		// Averages are compared only when both entries have runs. Otherwise the comparison falls
		// through to the ignore count. Averages use integer division, so a sum of 7 over 2 runs
		// counts as 3.
		if(jtc>0 && ojtc>0){
			long avg = jts/jtc;
			long oavg = ojts/ojtc;
			result= avg <  oavg ? 1 : (avg > oavg ? -1 : 0);
		}
		
		if(result==0){
			int ic = getIgnoreCount();
			int oic = other.getIgnoreCount();
			// More ignored runs sort first. A tie on both averages and ignore counts defers to the
			// inherited ordering.
			result = ic < oic ? 1 : (ic > oic ? -1 : 0);
			if(result==0){
				result = super.compareTo(o);
			}
		}
		
		
		return result;
	}


	
	
}
