package zalmerio.eye.media.ext;

import zalmerio.eye.util.Configurator;

/** The medias added from outside the product (isExternal accounts): their accounts are made by class name. */
public class ExternalMediasManager
{
	private static final ExternalMediasManager instance = new ExternalMediasManager();

	public static ExternalMediasManager getInstance()
	{
		return instance;
	}

	public Object createExternalAccount(String className)
	{
		return className == null ? null : Configurator.createInstance(className);
	}
}
