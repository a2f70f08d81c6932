package zalmerio.eye.media.db;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A kind of database the program connects to: its type id, JDBC driver class and connection URL form, where {host},
 * {port} and {db} stand for the account's values (none for "other": the account gives the whole URL).
 */
@Getter
@AllArgsConstructor
public class XpoDriverInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * For "other", every field except type is null.
	 */
	private final String type;
	private final String driverClass;
	private final String urlPattern;
	/**
	 * This port is used when the form gives none.
	 */
	private final String defaultPort;
}
