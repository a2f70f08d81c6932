/*
 * Opens and closes a JDBC connection for a DBAccount and keeps the message of the last failure.
 * verify sets the account, connects and closes at once, so it only tests the settings. Code that
 * needs the connection calls setAccount, connect, getConnection and finally close.
 */
package zalmerio.eye.media.db;

import java.sql.Connection;
import java.sql.DriverManager;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

/** A JDBC connection to the database of a DBAccount. */
@Log4j
public class DBMedia implements Media {

	@Getter
	@Setter
	protected DBAccount account;
	@Getter
	protected Connection connection;
	protected String errorMessage;

	/** opens the connection (loading the account's driver class when it names one); false with the error kept */
	public boolean connect() {
		try {
			// A null or empty driver name skips class loading and leaves DriverManager to find a
			// registered driver for the URL.
			if (account.getDriver() != null && !account.getDriver().isEmpty()) {
				Class.forName(account.getDriver());
			}
			connection = DriverManager.getConnection(account.getUrl(), account.getUser(), account.getPassword());
			// Clears an earlier failure, so getLastErrorMessage reports this attempt only.
			errorMessage = null;
			return true;
		} catch (Exception e) {
			// Any exception, including a missing driver class, ends here as false; its message may
			// itself be null.
			errorMessage = e.getMessage();
			log.error("Failed to connect to " + account.getUrl(), e);
			return false;
		}
	}

	public void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			log.error("Failed to close the connection to " + account.getUrl(), e);
		}
		// Reset even when close fails, so a second close does nothing.
		connection = null;
	}

	@Override
	public boolean verify(Account account, boolean debug) {
		// The cast throws ClassCastException for an account that is not a DBAccount.
		setAccount((DBAccount)account);
		boolean result = connect();
		close();
		return result;
	}

	@Override
	public String getLastErrorMessage() {
		return errorMessage;
	}
}
