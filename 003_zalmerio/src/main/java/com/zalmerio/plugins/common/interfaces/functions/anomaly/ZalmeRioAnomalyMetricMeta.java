/*
 * Column metadata for a metric, compared element by element through isEquals.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.Arrays;

public class ZalmeRioAnomalyMetricMeta implements Serializable,Cloneable{
	private static final long serialVersionUID = -5032805213418844330L;
	protected Object[] metaDataColumns;

	public ZalmeRioAnomalyMetricMeta(){
		metaDataColumns = null;
	}
	public Object[] getMetaDataColumns() {
		return metaDataColumns;
	}
	public void setMetaDataColumns(Object[] metaDataColumns) {
		this.metaDataColumns = metaDataColumns;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}	
	/**
	 * Uses Arrays.equals, so two null column arrays match, and ["a","b"] matches another ["a","b"]
	 * but not ["b","a"]; a null argument gives false.
	 */
	public boolean isEquals(ZalmeRioAnomalyMetricMeta meta){
		if(meta == null){
			return false;
		}
		return Arrays.equals(metaDataColumns, meta.metaDataColumns);
	}
}
