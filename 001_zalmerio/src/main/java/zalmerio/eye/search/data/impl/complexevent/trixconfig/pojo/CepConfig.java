package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import lombok.Getter;
import lombok.Setter;

/** The custom condition a complex event must meet. */
@Getter
@Setter
public class CepConfig {

	/**
	 * Copied as is into the info; null when the JSON has no condition.
	 */
	protected String condition;
}
