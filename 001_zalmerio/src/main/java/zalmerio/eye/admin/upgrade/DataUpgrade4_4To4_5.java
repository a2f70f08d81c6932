package zalmerio.eye.admin.upgrade;

/** Migration of a 4.4 installation to 4.5: the steps of the migration status (zalmerio.migration.status). */
public class DataUpgrade4_4To4_5
{
	public static final int MIGRATION_STATUS_AFTER_COPY = 0;
	public static final int MIGRATION_STATUS_REVIEW_CONFIGURATION = 1;
	public static final int MIGRATION_STATUS_AFTER_MIGRATION = 2;
	public static final int MIGRATION_STATUS_AFTER_FIRST_COLLECTION = 3;
}
