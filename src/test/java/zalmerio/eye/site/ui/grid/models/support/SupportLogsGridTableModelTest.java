/*
 * Checks the rows of the support logs grid. It writes an audit log configuration, two matching log
 * files and one file that does not match, plus a user log4j file that sets a level for audit, then
 * reads the row's name, size, count, level and appender. A second test reads the program log row's
 * level on the shipped settings.
 */
package zalmerio.eye.site.ui.grid.models.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridValue;

class SupportLogsGridTableModelTest
{
	@Test
	void rowsForTheInternalLogFiles() throws Exception
	{
		Path root = TestRoot.init();
		Configuration.getInstance();
		// Placing the XML in conf/systemlogs makes audit one of the grid's internal logs.
		Files.writeString(root.resolve("conf/systemlogs/audit.xml"), "<ZalmeRio version=\"7\"><DataBrowsingManager id=\"audit\" name=\"Audit\""
				+ " logsDirectory=\"testlogs/audit\" logsFileNamePattern=\"audit*.log\"/></ZalmeRio>");
		Path dir = Files.createDirectories(root.resolve("testlogs/audit"));
		// The two matching files total 1500 + 548 = 2048 bytes, shown as "2 KB".
		Files.write(dir.resolve("audit.log"), new byte[1500]);
		Files.write(dir.resolve("audit.1.log"), new byte[548]);
		// other.txt does not match audit*.log, so the file count is 2.
		Files.write(dir.resolve("other.txt"), new byte[10]);
		Path userLog4j = Path.of(Configuration.USER_LOG4J_PROP_PATH);
		// The user log4j setting gives the audit logger the level debug, which the level column
		// shows.
		Files.writeString(userLog4j, "logger.audit.name = audit\nlogger.audit.level = debug\n");
		try
		{
			SupportLogsGridTableModel model = new SupportLogsGridTableModel();
			model.init();
			GridRow[] rows = model.getRows();
			int audit = Arrays.asList(rows).stream().map(GridRow::getId).toList().indexOf("audit");
			GridValue[] row = model.getData()[audit];
			assertEquals("Audit", row[0].getValue());
			assertEquals("2 KB", row[1].getValue());
			assertTrue(row[2].getValue().contains("style=\"color:red"), row[2].getValue());
			assertEquals("2", row[3].getValue());
			assertEquals("debug", row[4].getValue());
			assertEquals("audit", rows[audit].getUserData().getProperty("appender"));
			assertTrue(Arrays.asList(rows).stream().anyMatch(r -> r.getId().equals("xpologlog")));
		}
		finally
		{
			// The user log4j file is deleted so that the other test sees only the shipped
			// settings.
			Files.delete(userLog4j);
		}
	}

	@Test
	void programLogShowsItsLevelOnTheShippedSettings()
	{
		TestRoot.init();
		SupportLogsGridTableModel model = new SupportLogsGridTableModel();
		model.init();
		int row = Arrays.asList(model.getRows()).stream().map(GridRow::getId).toList().indexOf("xpologlog");
		// Column 4 holds the level, and the shipped settings give the program log info.
		assertEquals("info", model.getData()[row][4].getValue());
	}
}
