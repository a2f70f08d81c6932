package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import lombok.Setter;
import zalmerio.eye.util.FileUtil;

/**
 * Migration of a 4.4 installation (migration path) to this one (configuration path): its configuration is copied
 * under temp/migration, then moved into place; the migration status (zalmerio.migration.status) tells the step reached.
 */
@Setter
public class DataUpgrade4_4To4_5
{
	private static Logger log = Logger.getLogger(DataUpgrade4_4To4_5.class);
	protected String migrationPath;
	protected String configurationPath;

	/**
	 * Migration steps in the order they are reached. The values are saved as the migration status
	 * through saveZalmeRioInitProp, so renumbering them changes the meaning of saved statuses.
	 */
	public static final int MIGRATION_STATUS_AFTER_COPY = 0;
	public static final int MIGRATION_STATUS_REVIEW_CONFIGURATION = 1;
	public static final int MIGRATION_STATUS_AFTER_MIGRATION = 2;
	public static final int MIGRATION_STATUS_AFTER_FIRST_COLLECTION = 3;

	protected File getMigrationDirectory()
	{
		// Relative to configurationPath, so that must be set first. migrateFiles reads from here
		// what copyFilesToMigrate wrote.
		return new File(configurationPath, "temp/migration");
	}

	/** Copies the conf directory of the old installation under temp/migration. */
	public boolean copyFilesToMigrate()
	{
		File source = new File(migrationPath, "conf");
		// A missing conf directory is reported as false, not thrown.
		if(!source.isDirectory())
		{
			log.error("No configuration to migrate in " + migrationPath);
			return false;
		}
		try
		{
			FileUtil.copyDir(source, new File(getMigrationDirectory(), "conf"), true, false, null, null, null, true, true);
			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to copy " + source, e);
			return false;
		}
	}

	/** Moves the copied configuration into this installation, keeping the files it already has. */
	public void migrateFiles()
	{
		// Failures are only logged, and the caller gets no result, unlike copyFilesToMigrate.
		try
		{
			FileUtil.copyDir(new File(getMigrationDirectory(), "conf"), new File(configurationPath, "conf"), true, false, null, null, null, false, false);
		}
		catch(Exception e)
		{
			log.error("Failed to migrate the configuration of " + migrationPath, e);
		}
	}
}
