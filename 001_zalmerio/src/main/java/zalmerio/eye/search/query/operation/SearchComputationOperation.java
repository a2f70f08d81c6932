package zalmerio.eye.search.query.operation;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** An operation of a search query (groupBy, trix, ...), named by its type; useIndex when the index can answer it. */
public abstract class SearchComputationOperation implements Serializable
{
	/**
	 * True unless cleared, so every operation starts as index-answerable.
	 */
	@Getter
	@Setter
	protected boolean useIndex = true;

	public abstract String getType();
}
