package zalmerio.eye.media.db.admin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;

/**
 * Turns the form of a database account (host, port, database, extra URL text) into a DBAccount with its JDBC URL of
 * the driver's form, and back; for a database of no known form the connection string is the URL.
 */
@Getter
@Setter
public class DBAccountBuilder
{
	private final XpoDriverInfo driverInfo;
	private String id;
	private String xpoName;
	private String xpoDesc;
	private String dbDriverName;
	private String dbDriverType;
	private String databaseType;
	private String connectionString;
	private String host;
	private String port;
	private String dbName;
	private String extraInfo;
	private String userName;
	private String password;
	private boolean enabled = true;
	private DBAccount dbAccount;

	public DBAccountBuilder(XpoDriverInfo driverInfo)
	{
		this.driverInfo = driverInfo;
		// The type and driver class start from the driver info; updateFromAccount overwrites both
		// with the account's own values.
		this.dbDriverType = driverInfo.getType();
		this.dbDriverName = driverInfo.getDriverClass();
	}

	public void updateFromAccount(DBAccount account)
	{
		id = account.getId();
		xpoName = account.getAccountName();
		xpoDesc = account.getDescription();
		dbDriverName = account.getDriver();
		dbDriverType = account.getDriverType();
		connectionString = account.getUrl();
		userName = account.getUser();
		password = account.getPassword();
		enabled = account.isEnabled();
	}

	/** Reads host, port, database and the extra text from a URL of the driver's form. */
	public void updateDataFromConnStr(String connStr)
	{
		String pattern = driverInfo.getUrlPattern();
		// For "other" there is no pattern to match, and a null string leaves every field
		// unchanged.
		if (pattern == null || connStr == null)
			return;
		String regex = Pattern.quote(pattern).replace("{host}", "\\E([^:/;]*)\\Q").replace("{port}", "\\E(\\d*)\\Q").replace("{db}", "\\E([^;?/]*)\\Q") + "(.*)";
		Matcher m = Pattern.compile(regex).matcher(connStr);
		// A URL that does not match the form leaves the previous host, port, database and extra
		// text in place.
		if (m.matches())
		{
			host = m.group(1);
			port = m.group(2);
			dbName = m.group(3);
			// An empty remainder is stored as null, so updateDbAccount appends nothing.
			extraInfo = m.group(4).isEmpty() ? null : m.group(4);
		}
	}

	/** Makes the DBAccount of the form's values. */
	public void updateDbAccount()
	{
		// A new account is built on each call, so a previously built one is not changed.
		dbAccount = new DBAccount();
		dbAccount.setId(id);
		dbAccount.setAccountName(xpoName);
		dbAccount.setDescription(xpoDesc);
		// An empty driver name falls back to the driver info's class, which is null for "other".
		dbAccount.setDriver(dbDriverName != null && !dbDriverName.isEmpty() ? dbDriverName : driverInfo.getDriverClass());
		dbAccount.setDriverType(dbDriverType);
		dbAccount.setUser(userName);
		dbAccount.setPassword(password);
		dbAccount.setEnabled(enabled);
		String pattern = driverInfo.getUrlPattern();
		if (pattern == null)
		{
			dbAccount.setUrl(connectionString);
		}
		else
		{
			String url = pattern.replace("{host}", host == null ? "" : host).replace("{port}", port == null ? driverInfo.getDefaultPort() : port)
					.replace("{db}", dbName == null ? "" : dbName);
			dbAccount.setUrl(extraInfo == null ? url : url + extraInfo);
		}
	}
}
