package zalmerio.middleware.bl.commons.configuration;

import lombok.Getter;
import lombok.Setter;

/** A UI preference of a cell: its key and the field giving its value (value when the field has none). */
@Getter
@Setter
public class CellPrefs
{
	protected String key;
	protected String fieldName;
	/**
	 * Used only when the named field gives no value.
	 */
	protected String value;
}
