package zalmerio.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The result of a support query. */
@Getter
@AllArgsConstructor
public class SupportQueryResult
{
	/**
	 * Any object, null included; the handler decides its type.
	 */
	protected final Object data;
}
