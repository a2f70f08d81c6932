/*
 * Serializable holder of string context attributes, with Lombok getter and setter; null until set.
 */
package zalmerio.flux.telemetry;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class MetricsInfo implements Serializable {

	private static final long serialVersionUID = -5489017331799889436L;;
	
	@Getter
	@Setter
	protected Map<String, String> contextAttributes = null;
	
}
