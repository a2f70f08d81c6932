/*
 * Passes each event on unchanged and without cloning, under the name "identity".
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;

public class IdentityTransformer extends TransformDataFlowComponent
{

	public String getName()
	{
		return "identity";
	}



	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request)
	{
		return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
	}

}
