/*
 * Entry in an asset definition registration that pairs an implementation name with the name of the
 * class that implements it.
 */
package zalmerio.common.assets.definition;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter @Getter
public class ModuleRegistration implements Serializable, Cloneable  {
	
	private static final long serialVersionUID = 2555571042844779099L;
	
	protected String implName;
	/**
	 * Stored only as a string; nothing here loads or checks the class.
	 */
	protected String implClass;
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
