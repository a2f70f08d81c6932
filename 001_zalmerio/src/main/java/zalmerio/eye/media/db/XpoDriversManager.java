/*
 * Fixed list of the supported database kinds, each with a driver class, URL pattern and default
 * port, shared through one instance. getDriverById finds a kind by type id. An unknown id falls
 * back to the last entry, "other", which has no driver, pattern or port.
 */
package zalmerio.eye.media.db;

import java.util.List;

/** The kinds of databases the program connects to. */
public class XpoDriversManager
{
	private static final XpoDriversManager instance = new XpoDriversManager();

	/**
	 * List.of makes the list unmodifiable, so getAllDriversList hands it out directly. "other"
	 * must stay last for the fallback.
	 */
	private final List<XpoDriverInfo> drivers = List.of(
			new XpoDriverInfo("mysql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://{host}:{port}/{db}", "3306"),
			new XpoDriverInfo("postgresql", "org.postgresql.Driver", "jdbc:postgresql://{host}:{port}/{db}", "5432"),
			new XpoDriverInfo("mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://{host}:{port};databaseName={db}", "1433"),
			new XpoDriverInfo("oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@{host}:{port}:{db}", "1521"),
			new XpoDriverInfo("other", null, null, null));

	public static XpoDriversManager getInstance()
	{
		return instance;
	}

	public List<XpoDriverInfo> getAllDriversList()
	{
		return drivers;
	}

	/** The driver of the type, "other" when the type is unknown. */
	public XpoDriverInfo getDriverById(String type)
	{
		// Example: "postgresql" returns the second entry; "sqlite" or null matches no type and
		// returns "other".
		return drivers.stream().filter(d -> d.getType().equals(type)).findFirst().orElse(drivers.get(drivers.size() - 1));
	}
}
