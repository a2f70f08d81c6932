package zalmerio.eye.admin.upgrade.data.store;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.util.FileUtil;

/**
 * Migrates the data (collection, data) of the 4.4 installation at the migration path into this root, keeping the
 * files it already has, and saves the migration status as after first collection.
 */
public class ZalmeRioDataMigrationJobExecuter extends ZalmeRioQueueJobExecuter
{
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		status.addStatus("Migrating the data of " + Configuration.MIGRATION_PATH);
		// An exception from the copy leaves execute before the status is saved, so the status
		// never claims a failed copy.
		FileUtil.copyDir(new File(Configuration.MIGRATION_PATH), new File(Configuration.ZALMERIO_ROOT_PATH), true, false, null,
				new String[]{"collection", "data"}, null, false, true);
		// After first collection (3) is the last of the migration steps.
		Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH, Configuration.MIGRATION_PATH,
				Configuration.MIGRATION_MIGRATE_DATA, DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION);
		return SUCCESS_RESPONSE;
	}

	/**
	 * Has no effect on a copy already running.
	 */
	public void stop() throws Exception
	{
	}

	public void dispose() throws Exception
	{
	}
}
