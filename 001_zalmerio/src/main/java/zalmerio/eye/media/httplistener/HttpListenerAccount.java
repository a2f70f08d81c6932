package zalmerio.eye.media.httplistener;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.telemetry.listener.hadnler.GeneralListenerRecordHandlerExtractionOTLP;
import zalmerio.eye.util.XMLUtil;

/** An HTTP listener: data posted to the server with the listener's token, each record passed through the record handlers (by type, e.g. "otlp"). */
@Getter
@Setter
public class HttpListenerAccount extends ListenerAccount
{
	protected String token;
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
	@JsonSubTypes({@JsonSubTypes.Type(GeneralListenerRecordHandlerExtractionOTLP.class)})
	protected List<GeneralListenerRecordHandlerExtractionCustom> recordHandlers = new ArrayList<>();

	public String getType()
	{
		return "httpListener";
	}

	public String getTypeForDisplay()
	{
		return "HTTP Listener";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		token = XMLUtil.getAttribute(elem, "token", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (token != null)
			elem.setAttribute("token", token);
		return elem;
	}
}
