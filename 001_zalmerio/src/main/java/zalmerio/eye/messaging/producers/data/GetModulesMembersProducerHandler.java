package zalmerio.eye.messaging.producers.data;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;

/** Asks a remote node for its modules and their members; the reply fills the modules map. */
public class GetModulesMembersProducerHandler extends ZalmeRioMessage
{
	protected HashMap modules;

	public GetModulesMembersProducerHandler()
	{
		setProperty("api", "getModulesMembers");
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
