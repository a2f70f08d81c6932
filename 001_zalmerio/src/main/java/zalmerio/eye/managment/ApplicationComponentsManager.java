package zalmerio.eye.managment;

import java.io.File;

import zalmerio.config.Configuration;

/** The components installed with the application (Audity, TransactionExpo...), a directory each under conf/components. */
public class ApplicationComponentsManager
{
	public static final String COMPONENTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/components/";

	public boolean isComponentExists(String name)
	{
		// Installed only when a directory of that name exists; a plain file of the same name does
		// not count.
		return new File(COMPONENTS_DIR + name).isDirectory();
	}
}
