package zalmerio.eye.search.computation.function.complexevent.trix;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;

/**
 * The trix (complex event) function: it joins the searched events into complex events as its trix info says.
 */
public class SearchDataComputationTrixFunction implements SearchDataComputationFunction {

	@Getter
	@Setter
	protected ComplexEventInfo trixInfo;
}
