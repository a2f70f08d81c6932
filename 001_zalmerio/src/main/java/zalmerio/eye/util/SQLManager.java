/*
 * Statement files are loaded per group on first use and cached for the life of the process. getSql
 * picks the statement for the connected database, preferring the product-specific key over the
 * plain one, and throws when neither exists.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;

/**
 * The SQL statements of a group, kept in conf/sql/&lt;group&gt;.properties under the root: a statement by its key, or by
 * key.&lt;database product&gt; (lower case, e.g. key.postgresql) where that database needs its own form.
 */
public class SQLManager {

	public static final String SQL_DIR = "conf/sql/";

	private static final SQLManager instance = new SQLManager();
	private static Logger log = Logger.getLogger(SQLManager.class);

	protected final Map<String, Properties> groups = new HashMap<String, Properties>();

	public static SQLManager getInstance() {
		return instance;
	}

	public String getSql(DBMedia db, String group, String key) throws Exception {
		Properties statements = getStatements(group);
		// Lower-cased only, so a product name with spaces needs the same spaces in its key.
		String product = db.getConnection().getMetaData().getDatabaseProductName().toLowerCase();
		// With product "postgresql" and key "select", "select.postgresql" is used if present, else
		// "select".
		String sql = statements.getProperty(key + "." + product, statements.getProperty(key));
		if (sql == null) {
			throw new IllegalArgumentException("No SQL statement " + key + " in " + SQL_DIR + group + ".properties");
		}
		return sql;
	}

	/**
	 * Synchronized so the cache map is never changed concurrently and a group is loaded once.
	 */
	protected synchronized Properties getStatements(String group) {
		Properties statements = groups.get(group);
		if (statements == null) {
			statements = new Properties();
			File file = new File(Configuration.ZALMERIO_ROOT_PATH + SQL_DIR + group + ".properties");
			try (InputStream in = new FileInputStream(file)) {
				statements.load(in);
			} catch (Exception e) {
				// A failed load is logged and an empty set is still cached below, so that group is
				// not retried and each of its keys then fails in getSql.
				log.error("Failed to load the SQL statements of " + file.getAbsolutePath(), e);
			}
			groups.put(group, statements);
		}
		return statements;
	}
}
