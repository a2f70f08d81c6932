package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

/**
 * One CEF header field or extension of a CEF configuration. The subtype is told by its fields: "format"/"items"
 * make a CefMultiItem, anything else a CefItem.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = CefItem.class)
@JsonSubTypes({ @JsonSubTypes.Type(CefItem.class), @JsonSubTypes.Type(CefMultiItem.class) })
public abstract class CefAbstractItem {

	/** The extension key this item fills (unused for header items). */
	protected String extension;

	// Only extension items set this. Header items leave it null.
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	// Gives the text of this item for one event, read through the data extractor.
	public abstract String getResult(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event);
}
