/*
 * Serializable holder for a list of module registrations, each of which pairs an implementation
 * name with a class name.
 */
package zalmerio.common.assets.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter
@Getter
public class AssetDefinitionRegistration implements Serializable, Cloneable  {
	
	
	private static final long serialVersionUID = -2976272405951561215L;
	
	
	/**
	 * The list starts empty, so entries can be added without a null check; Object.clone shares
	 * this one list between original and copy.
	 */
	protected List<ModuleRegistration> assets = new ArrayList<ModuleRegistration>();


	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
}
