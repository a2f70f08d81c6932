package zalmerio.eye.media.ext;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;

/** The medias added from outside the product (isExternal accounts): their accounts are made by class name. */
public class ExternalMediasManager
{
	private static final ExternalMediasManager instance = new ExternalMediasManager();

	public static ExternalMediasManager getInstance()
	{
		return instance;
	}

	/**
	 * A new account of an external media type, of the class the "media.external.types" property names for the type
	 * (type:accountClass:mediaClass, separated by ','); its media class is set; null for an unknown type.
	 */
	public ExternalAccount createExternalAccountByType(String type)
	{
		String types = Configuration.getInstance().getPropertiesManager().getProperty("media.external.types", "");
		// For example, "ext1:a.b.ExtAccount:a.b.ExtMedia". Entries without exactly three parts are
		// skipped, and the first entry of the type wins. An empty property matches no type.
		for (String entry : types.split(","))
		{
			String[] parts = entry.trim().split(":");
			if (parts.length == 3 && parts[0].equals(type))
			{
				// The named class must extend ExternalAccount, or the cast throws.
				ExternalAccount account = (ExternalAccount) createExternalAccount(parts[1]);
				if (account != null)
					account.setMediaClass(parts[2]);
				return account;
			}
		}
		return null;
	}

	public Object createExternalAccount(String className)
	{
		// A null class name gives null without calling createInstance.
		return className == null ? null : Configurator.createInstance(className);
	}
}
