package zalmerio.eye.meta;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A meta data (application tag): its id and name. */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class MetaData
{
	/**
	 * Equality covers both id and name, so a set of MetaData merges only entries equal in both.
	 */
	protected final String id;
	protected final String name;
}
