package zalmerio.eye.search.shredder.models;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** The records an earlier run found, per log. */
@Getter
@Setter
public class ExternalSearchRecordsDataModel implements ExternalSearchDataModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * A HashMap, so the logs come back in no set order.
	 */
	protected HashMap<String, ExternalSearchRecordsLogData> logsToData = new HashMap<>();
}
