package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.telemetry.listener.hadnler.GeneralListenerRecordHandlerExtractionOTLP;

/** A custom extraction of a listener record handler: turns the data of a record into the data kept; read and written by its type (e.g. "otlp"). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(GeneralListenerRecordHandlerExtractionOTLP.class)})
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
