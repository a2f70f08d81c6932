/*
 * Builds a map from module id to the ids of that module's members, for every module this node's
 * site management knows, and sends it as the reply data; any failure is logged and returned as the
 * reply's error.
 */
package zalmerio.eye.messaging.consumers.data;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

/** Answers GetModulesMembersProducerHandler: this node's modules, module id to the ids of its members. */
public class GetModulesMembersMessageConsumer extends ZalmerioMessageConsumerHandler
{
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		try
		{
			HashMap<String, ArrayList<String>> modules = new HashMap<>();
			for(Module module : SiteManagment.getInstance().getAllModules())
			{
				ArrayList<String> members = new ArrayList<>();
				// Members come as plain objects and are cast to ModuleMember; a member of another
				// type fails the whole reply through the catch below.
				for(Object member : module.getModuleMembers()) members.add(((ModuleMember)member).getId());
				modules.put(module.getId(), members);
			}
			responseMessage.setData(modules);
		}
		catch(Exception e)
		{
			log.error("Failed to list the modules", e);
			responseMessage.setError("Failed to list the modules: " + e, e);
		}
	}
}
