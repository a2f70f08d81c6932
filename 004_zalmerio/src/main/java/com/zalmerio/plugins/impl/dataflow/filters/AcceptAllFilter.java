/*
 * Filter component named acceptAll whose accept returns true for every request, so every event
 * passes whatever it contains.
 */
package com.zalmerio.plugins.impl.dataflow.filters;

import com.zalmerio.plugins.common.interfaces.dataflow.FilterDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;

public class AcceptAllFilter extends FilterDataFlowComponent {

    public String getName() {
        return "acceptAll";
    }

    @Override
    public boolean accept(DataFlowApplyRequest request) {
        return true;
    }

}
