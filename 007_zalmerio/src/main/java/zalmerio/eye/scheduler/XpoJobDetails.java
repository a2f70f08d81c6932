package zalmerio.eye.scheduler;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The job of a scheduled operation with its id and data
 */
@Getter
@Setter
public class XpoJobDetails {

	private String id;
	private XpoJob xpoJob;
	private Class<? extends XpoJob> jobClass;
	/**
	 * Final with only a getter; entries are put into the map itself.
	 */
	private final Map<String, Object> xpoJobDataMap = new HashMap<>();
}
