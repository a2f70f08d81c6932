package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects per-algorithm results in a list that starts empty and grows through addAlgoritmResult.
 */
public class AnomalyResults implements Serializable,Cloneable{
	private static final long serialVersionUID = 2789125296965576166L;
	protected List<AnomalyAlgorithmResult> algorithmResults;

	public AnomalyResults(){
		algorithmResults = new ArrayList<AnomalyAlgorithmResult>();
	}
	public List<AnomalyAlgorithmResult> getAlgorithmResults() {
		return algorithmResults;
	}
	public void setAlgorithmResults(List<AnomalyAlgorithmResult> algorithmResults) {
		this.algorithmResults = algorithmResults;
	}
	public void addAlgoritmResult(AnomalyAlgorithmResult result){
		algorithmResults.add(result);
	}
	/**
	 * Shallow copy: original and clone share the list and its AnomalyAlgorithmResult elements.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}	
}
