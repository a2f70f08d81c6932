package zalmerio.eye.search.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.operation.SearchComputationOperation;

/** One sub-query of a complex search query: its operations, and whether it is a view (shown) query. */
@Getter
@Setter
public class ComputationComplexQuery implements Serializable
{
	protected List<SearchComputationOperation> operations = new ArrayList<>();
	protected boolean view;
	/** The columns the sub-query reads. */
	protected SearchComputationColumnInfo[] allQueryColumns;

	/** The first operation of the type, null if none. */
	public SearchComputationOperation getOperationByType(String type)
	{
		// Linear scan in operation order, so when types repeat the earliest wins. The type must
		// not be null, since equals is called on it.
		for(SearchComputationOperation operation : operations) if(type.equals(operation.getType())) return operation;
		return null;
	}
}
