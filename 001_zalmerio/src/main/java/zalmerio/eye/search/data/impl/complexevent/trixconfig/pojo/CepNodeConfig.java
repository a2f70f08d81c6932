package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The columns that give each node (event) of a complex event its name, type and groups. */
@Getter
@Setter
public class CepNodeConfig {

	/**
	 * A list the JSON lacks becomes a null set in the info, not an empty one.
	 */
	protected List<String> name;
	protected List<String> type;
	protected List<String> groups;
}
