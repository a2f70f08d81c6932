package zalmerio.eye.search.query.operation.predefined;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.ParseOperationRequest;
import zalmerio.eye.site.UserContext;

/**
 * A query operation run by a predefined function (trix, ...): the text written after the operation name is its
 * operation data; the function it creates computes the operation over the searched data.
 */
public abstract class PredefinedFunctionSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(PredefinedFunctionSearchComputationOperation.class);

	@Getter
	@Setter
	protected String operationData = "";

	@Getter
	@Setter
	protected String[] operationColumns;

	/**
	 * Transient, like userContext, so both are null after deserialization and must be set again.
	 */
	@Getter
	@Setter
	protected transient ParseOperationRequest parseOperationRequest;

	@Setter
	protected transient UserContext userContext;

	/**
	 * Hand-written getter with this name; Lombok makes only the setter.
	 */
	public UserContext getUserConxtet() {
		return userContext;
	}

	/** Called once the operation data and parse request are set; functions that read their data override it. */
	public void updateData() throws Exception {
	}

	public abstract SearchDataComputationFunction createSearchDataComputationFunction();

	public abstract boolean isUnknownOutputColumns();

	public abstract boolean isExternalUseSupported();

	public abstract boolean isSupportTimeFrames();

	public abstract String getMergeDataOperation();

	public abstract boolean isUniteMultiEventsOnMerge();

	/** The operation columns are its output; each must be one of the input columns. */
	public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {
		// operationColumns must be set before this is called. Columns are checked in order, so
		// those before an unknown column are already in outputColumnNames when it throws.
		for (String column : operationColumns) {
			if (!inputColumnNames.contains(column)) {
				throw new Exception("Unknown column " + column + " in operation " + getType());
			}
			outputColumnNames.add(column);
		}
	}
}
