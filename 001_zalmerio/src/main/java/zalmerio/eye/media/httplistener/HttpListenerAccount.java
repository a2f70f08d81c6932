/*
 * Adds a token and a list of record handler settings to a listener account. Both are kept in the
 * XML configuration: the token as a plain attribute and the handlers as one JSON array attribute
 * converted by Jackson. The port and its attribute come from ListenerAccount.
 * ListenersManager.addHttpListenerAccount puts these accounts in the address book and records
 * their module.
 */
package zalmerio.eye.media.httplistener;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

/** An HTTP listener: data posted to the server with the listener's token, each record passed through the record handlers (by type, e.g. "otlp"). */
@Getter
@Setter
public class HttpListenerAccount extends ListenerAccount
{
	/**
	 * The TypeReference keeps the element type at runtime, so Jackson reads the JSON array back as
	 * typed handler objects rather than maps and writes it with the same type.
	 */
	private static final TypeReference<List<GeneralListenerRecordHandlerExtractionCustom>> RECORD_HANDLERS = new TypeReference<>() {};

	protected String token;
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
	@SneakyThrows
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		token = XMLUtil.getAttribute(elem, "token", null);
		String handlers = XMLUtil.getAttribute(elem, "recordHandlers", null);
		// Without the attribute the list keeps its current value. Malformed JSON throws Jackson's
		// checked exception unchanged through SneakyThrows.
		if (handlers != null)
			recordHandlers = new ObjectMapper().readValue(handlers, RECORD_HANDLERS);
	}

	@Override
	@SneakyThrows
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (token != null)
			elem.setAttribute("token", token);
		// An empty list writes no attribute, and loading then keeps the initial empty list, so an
		// empty list survives a save and reload.
		if (!recordHandlers.isEmpty())
			elem.setAttribute("recordHandlers", new ObjectMapper().writerFor(RECORD_HANDLERS).writeValueAsString(recordHandlers));
		return elem;
	}
}
