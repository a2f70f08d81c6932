package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import lombok.Getter;
import lombok.Setter;

/** The longest time (ms) a complex event may last from its start; -1 for no limit. */
@Getter
@Setter
public class TimeFrameConfig {

	/**
	 * Stays -1 when the JSON omits the field; copied only when a timeframe section is present.
	 */
	protected long limitFromStart = -1;
}
