/*
 * Registers the complex function under the name yahooanomaly, takes its input columns from the
 * trimmed parameter string, and creates a new YahooAnomalyComplexFunction on each createFunction
 * call.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.complex.AbstractComplexFunctionOperation;
import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunction;

public class YahooAnomalyComplexFunctionOperation extends AbstractComplexFunctionOperation {

	@Override
	public String getName() {
		return "yahooanomaly";
	}

	

	@Override
	public void updateParameters(String parameters) throws Exception {
		// A null parameter string throws here.
		parameters = parameters.trim();
		 inputColumns = parseColumns(parameters);
	}



	@Override
	public ComplexFunction createFunction() throws Exception {
		YahooAnomalyComplexFunction result = new YahooAnomalyComplexFunction();
		
		return result;
	}

}
