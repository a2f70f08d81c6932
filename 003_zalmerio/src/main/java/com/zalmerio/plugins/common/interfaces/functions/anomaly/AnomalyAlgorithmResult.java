package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named list of single anomaly results; the list starts empty and grows through addResult.
 */
public class AnomalyAlgorithmResult implements Serializable,Cloneable{
	private static final long serialVersionUID = -1553272213630145081L;
	protected String name;
	protected List<AnomalySingleResult> anomaliesResults;

	public AnomalyAlgorithmResult(){
		anomaliesResults = new ArrayList<AnomalySingleResult>();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<AnomalySingleResult> getAnomaliesResults() {
		return anomaliesResults;
	}
	public void setAnomaliesResults(List<AnomalySingleResult> anomaliesResults) {
		this.anomaliesResults = anomaliesResults;
	}
	public void addResult(AnomalySingleResult result){
		this.anomaliesResults.add(result);
	}
	/**
	 * Shallow copy: the clone shares the same list, so addResult on either object is seen by both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
