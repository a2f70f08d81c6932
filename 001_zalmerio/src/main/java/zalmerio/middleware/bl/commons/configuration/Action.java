package zalmerio.middleware.bl.commons.configuration;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** An action the UI offers (e.g. add an account of a type): its id, type, display name and source type. */
@Getter
@Setter
public class Action implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected String displayName;
	protected String sourceType;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
