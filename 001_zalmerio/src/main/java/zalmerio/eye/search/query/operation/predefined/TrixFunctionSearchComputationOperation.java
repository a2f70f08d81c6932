/*
 * Configures a "trix" computation step that fills a ComplexEventInfo from the operation data and
 * parse request, then hands it to a SearchDataComputationTrixFunction. updateData runs the parent
 * update, then fills and user-updates the info. createSearchDataComputationFunction rebuilds that
 * info first if it is null or lacks metadata enrichment. validateQueryOperarion reports the output
 * columns: the parent's own result, or all input columns when no operation columns are set, plus
 * prefixed extension and display names, each also with a count suffix. The merge step is
 * "trixLoader" followed by the operation data when that data is not blank.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.Collection;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixFunction;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers.ComplexEventConfigHelper;

/**
 * This operation is looking for a transactions on the data that's inside the records
 */
public class TrixFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	@Getter
	@Setter
	protected ComplexEventInfo complexEventInfo = new ComplexEventInfo();
	
	/**
	 * Names are lower-cased here so the output column names built from them are all lower case.
	 */
	protected static final String [] transactionExtNames = new String[] {
		"endTime".toLowerCase(),
		"startTime".toLowerCase(),
		"eventsCount".toLowerCase(),
		"eventsCount".toLowerCase(),
		"time".toLowerCase(),
		"timeDiff".toLowerCase(),
		"state".toLowerCase(),
		"fullState".toLowerCase(),
		"key".toLowerCase(),
		"id".toLowerCase(),
		"avgTime".toLowerCase(),
		"startEvent".toLowerCase(),
		"endEvent".toLowerCase()
	};
	/**
	 * Read once, when the class loads, from configuration, with ".count" as the default; the
	 * lower-case copy below is the one appended to column names.
	 */
	public final static String COUNT_KEY_SUFFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.countSuffix", ".count");
	public final static String COUNT_KEY_SUFFIX_LOWER_CASE = COUNT_KEY_SUFFIX.toLowerCase();
	
	private static final long serialVersionUID = 8849739224531602383L;

	@Override
	public void updateData() throws Exception {
		super.updateData();
		
		// The info is filled from the operation data and parse request, then updated with the user
		// context; validateComplexEventInfo repeats these same two calls.
		ComplexEventConfigHelper.updateComplexEventInfoFromOperationalData(complexEventInfo, operationData, parseOperationRequest);
		complexEventInfo.update(getUserConxtet());
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		validateComplexEventInfo();
		
		SearchDataComputationTrixFunction tranFunction = new SearchDataComputationTrixFunction();
		tranFunction.setTrixInfo(complexEventInfo);
		
		return tranFunction;
	}
	
	/**
	 * Rebuilds the info only when it is null or has no metadata enrichment. A failure is logged
	 * and not rethrown, so the field keeps the new, possibly partly filled info, and a function is
	 * still created from it.
	 */
	protected void validateComplexEventInfo() {
		if (complexEventInfo == null || complexEventInfo.getMetaDataEnrichment() == null) {
			complexEventInfo = new ComplexEventInfo();			
			
			try {
				ComplexEventConfigHelper.updateComplexEventInfoFromOperationalData(complexEventInfo, operationData, parseOperationRequest);
				complexEventInfo.update(getUserConxtet());
			} catch (Exception e) {
				log.error("Failed to recreate operation trix complex info for data " + operationData, e);
			}
		}
	}

	@Override
	public String getType() {
		return "trix";
	}

	@Override
	public boolean isUnknownOutputColumns() {
		return true;
	}
	
	@Override
	public boolean isExternalUseSupported() {
		return false;
	}
	
	@Override
	public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {
		boolean useInput = false;
		// With operation columns set, the parent decides the outputs; without them, every input
		// column passes through unchanged.
		if (getOperationColumns() != null && getOperationColumns().length > 0) {
			super.validateQueryOperarion(inputColumnNames, outputColumnNames);
		} else {
			useInput = true;
			outputColumnNames.addAll(inputColumnNames);
		}
		for (int i = 0; i < transactionExtNames.length; i++) {
			String name = transactionExtNames[i];
			// With a suffix of ".count", "endTime" adds the prefix followed by ".endtime", and the
			// same again ending in ".endtime.count".
			outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + name);
			outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + name + COUNT_KEY_SUFFIX_LOWER_CASE);
		}
		
		// Display names are added only when enrichment exists, and are lower-cased to match the
		// fixed names.
		if (complexEventInfo != null && complexEventInfo.getMetaDataEnrichment() != null) {
			Collection<String> displayNames = complexEventInfo.getMetaDataEnrichment().getListOfAllDisplayNames();
			for (String displayName : displayNames) {
				outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + displayName.toLowerCase());
				outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + displayName.toLowerCase() + COUNT_KEY_SUFFIX_LOWER_CASE);
			}
		}
	}

	@Override
	public boolean isSupportTimeFrames() {
		return true;
	}
	
	@Override
	public String getMergeDataOperation() {
		// The test trims, but the untrimmed data is appended: "  " gives "trixLoader", while "a b"
		// gives "trixLoader a b".
		return "trixLoader" + (operationData.trim().length() == 0 ? "" : " " + operationData);
	}
	
	@Override
	public boolean isUniteMultiEventsOnMerge() {
		return false;
	}
}
