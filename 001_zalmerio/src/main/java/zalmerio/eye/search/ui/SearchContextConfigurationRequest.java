/*
 * Describes a search context configuration by type and an optional id, with an update flag. The
 * query and option groups start null and are set afterwards through the setters.
 */
package zalmerio.eye.search.ui;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;

@Setter
@Getter
public class SearchContextConfigurationRequest {
	private boolean update;
	private String type;
	private String id;
	private ComplexSearchQuery complexQuery = null;
	private List<SearchViewOptionsGroup> optionsGroups = null;
	
	/**
	 * Chains to the fuller constructors, so update defaults to true and id defaults to null.
	 */
	public SearchContextConfigurationRequest(String type) {
		this(true, type);
	}

	public SearchContextConfigurationRequest(boolean update, String type) {
		this(update, type, null);
	}
	
	public SearchContextConfigurationRequest(boolean update, String type, String id) {
		this.update = update;
		this.type = type;
		this.id = id;
	}

}
