/*
 * Filter component named acceptNone whose accept returns false for every request, so no event
 * passes whatever it contains.
 */
package com.zalmerio.plugins.impl.dataflow.filters;

import com.zalmerio.plugins.common.interfaces.dataflow.FilterDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;

public class AcceptNoneFilter extends FilterDataFlowComponent {

    public String getName() {
        return "acceptNone";
    }

    @Override
    public boolean accept(DataFlowApplyRequest request) {
        return false;
    }

}
