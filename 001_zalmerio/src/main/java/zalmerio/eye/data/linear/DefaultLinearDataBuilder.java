package zalmerio.eye.data.linear;

import lombok.Getter;
import lombok.Setter;

/** The linear data builder over a records builder. */
@Getter
@Setter
public class DefaultLinearDataBuilder implements LinearDataBuilder
{
	/**
	 * The default methods of LinearDataBuilder all go through this, so it must be set before any
	 * of them is called.
	 */
	protected LinearRecordsBuilder linearRecordsBuilder;
}
