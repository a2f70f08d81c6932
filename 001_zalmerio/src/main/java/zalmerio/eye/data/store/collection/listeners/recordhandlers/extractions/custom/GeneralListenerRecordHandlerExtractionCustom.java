package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;

/** A custom extraction of a listener record handler: turns the data of a record into the data kept. */
public abstract class GeneralListenerRecordHandlerExtractionCustom implements Cloneable
{
	@JsonIgnore
	protected Logger log = Logger.getLogger(getClass());
	@JsonIgnore
	protected boolean initialiazed = false;

	public void init()
	{
		initialiazed = true;
	}

	public void init(GeneralListenerRecordHandlerInfoInitRequest request)
	{
		initialiazed = true;
	}

	public abstract String extractCurrentData(GeneralListenerHandlerData data, String extractedData);

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
