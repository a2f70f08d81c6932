/*
 * Holds one search result row: the record, its log id, date and date column index, its data
 * reference and its link wrappers. UI data is created lazily on first access. The browsing manager
 * is transient, so it is not serialized. Cloning is shallow except for the UI data.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

@Setter
@Getter
public class SearchResultRecord implements Cloneable, Serializable {
	private static final long serialVersionUID = 1397583328181186196L;

	protected String logId;
	protected zalmerio.eye.data.Record record;
	protected transient LogBrowsingManager lbm;
	protected Date recordDate;
	protected int dateColumnIndex;
	protected DataReference dataReference;
	protected GridValueWrapper linkWrapper;
	/**
	 * No getter is generated for the array, so reads go through getLinkWrapperAt, which checks the
	 * bounds.
	 */
	@Getter(AccessLevel.NONE)
	protected GridValueWrapper linkWrappers[] = null;
	protected SearchResultUIData uiData = null;
	
	/**
	 * Object.clone copies the fields shallowly, and only uiData gets its own clone. Any exception
	 * is swallowed: if super.clone fails the result is null, and if the uiData clone fails the
	 * copy still shares the original's uiData.
	 */
	@Override
	public Object clone() {
		SearchResultRecord result = null;
		try {
			result = (SearchResultRecord) super.clone();
			
			if (uiData != null) {
				result.uiData = (SearchResultUIData) uiData.clone();
			}
		} catch (Exception e) {}
		
		return result;
	}
	
	public GridValueWrapper getLinkWrapperAt(int index) {
		// Returns null when the array is null or the index falls outside 0 to length-1; for
		// example, index 3 on a length-3 array gives null.
		if (linkWrappers != null && index >= 0 && index <= linkWrappers.length - 1) {
			return linkWrappers[index];
		}
		return null;
	}

	/**
	 * Creates the UI data on first access, checking again under the instance lock so that two
	 * threads do not both create it; after this the getter does not return null.
	 */
	public SearchResultUIData getUiData() {
		if (uiData == null) {
			synchronized (this) {
				if (uiData == null) {
					uiData = new SearchResultUIData();
				}
			}
		}
		return uiData;
	}
	
	public void clearUIDisplayData() {
		if (uiData != null) {
			uiData.clearRecordDisplayHtml();
		}
	}
	
	/**
	 * Clears only the record and its date; the log id, reference and UI data are kept.
	 */
	public void clearRecord() {
		setRecord(null);
		setRecordDate(null);
	}
	
}
