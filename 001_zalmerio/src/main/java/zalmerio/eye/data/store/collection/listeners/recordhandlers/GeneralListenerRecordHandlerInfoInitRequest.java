package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import lombok.Getter;
import lombok.Setter;
import zalmerio.config.Configuration;

/** What a listener record handler is initialized with: the root its files are under. */
@Getter
@Setter
public class GeneralListenerRecordHandlerInfoInitRequest
{
	protected String rootPath = Configuration.ZALMERIO_ROOT_PATH;
}
