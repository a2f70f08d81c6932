package zalmerio.eye.messaging.producers.data;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * Asks a remote node for its modules and their members (GetModulesMembersMessageConsumer); the reply fills the modules
 * map: module id to the ids of its members.
 */
public class GetModulesMembersProducerHandler extends ZalmerioMessageProducerHandler
{
	/**
	 * Must equal the messageHandlers.properties key of GetModulesMembersMessageConsumer on the
	 * remote node.
	 */
	public static final String HANDLER_KEY = "getModulesMembers";

	protected HashMap modules;

	@Override
	protected ZalmeRioMessage getRequest()
	{
		return new ZalmeRioMessage(HANDLER_KEY);
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response)
	{
		// The map is replaced only on success. After an error reply, modules keeps its previous
		// value, possibly null.
		updateError(response);
		if(!response.containsError())
		{
			modules = (HashMap)response.getData();
		}
	}

	public HashMap getModules()
	{
		return modules;
	}

	public void setModules(HashMap modules)
	{
		this.modules = modules;
	}
}
