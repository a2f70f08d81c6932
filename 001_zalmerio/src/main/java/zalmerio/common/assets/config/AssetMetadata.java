/*
 * Serializable record of an asset's type, id, name and description, built with the Lombok builder
 * or with setters; Jackson leaves null fields out of its output.
 */
package zalmerio.common.assets.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor @AllArgsConstructor
@Setter @Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetMetadata implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -224341123672625473L;
	
	private String type, id, name, desc;

	@Override
	public AssetMetadata clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, and the four fields are immutable strings.
		return (AssetMetadata) super.clone();
	}
	
}
