package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A search kept by name; generateData when its results are generated ahead and kept. */
@Getter
@Setter
public class SavedSearch implements Serializable
{
	/**
	 * Getters and setters for all three fields are generated by Lombok.
	 */
	protected String id;
	protected String name;
	protected boolean generateData;
}
