/*
 * Builds the queue job that migrates data stores, checking first that a migration directory has
 * been set.
 */
package zalmerio.eye.admin.upgrade.data.store;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

/** Builds the job that migrates the data stores of a 4.4 installation, copied to the migration directory. */
@Getter
@Setter
public class ZalmeRioDataMigrationMultiJobBuilder
{
	protected File migrationDirectory;

	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// Precondition: the directory must be set and exist as a directory; otherwise no job is
		// built and the caller gets the exception.
		if(migrationDirectory == null || !migrationDirectory.isDirectory())
			throw new Exception("No migration directory " + migrationDirectory);
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataMigration", "dataMigration", "Data Migration");
		// The absolute path goes with the job details as extra data, and the executer class is
		// recorded by name for the job queue to run.
		details.setExtraData("migrationDirectory", migrationDirectory.getAbsolutePath());
		details.setExecuterClass(ZalmeRioDataMigrationJobExecuter.class.getName());
		return new ZalmeRioQueueJob(details);
	}
}
