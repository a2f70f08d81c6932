package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import lombok.Getter;
import lombok.Setter;

/** The record a listener handles: the listener account it came to. */
@Getter
@Setter
public class GeneralListenerHandlerData
{
	protected String accountId;
}
