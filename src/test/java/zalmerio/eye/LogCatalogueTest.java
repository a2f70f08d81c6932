/*
 * Checks that a log defined by an XML file in the test root's logs configuration directory is read
 * record by record, and that the site's lookup by id refuses it while no licence is present.
 * defineLog writes one log file into a fresh temporary directory and a configuration whose
 * directory and file glob point at it. messages collects the Message column from a table model.
 * The single test reads forwards, backwards, from a saved reference and from the end, so each step
 * relies on the reading position left by the one before. Other test classes reuse defineLog for
 * their own logs.
 */
package zalmerio.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.source.DataReference;

public class LogCatalogueTest
{
	/**
	 * Three columns come from one line: a date, a bracketed level, and the rest of the line as
	 * Message, which is column index 2, the one messages reads.
	 */
	static final String PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {text:Message}";

	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	/** Writes conf/logsconf/&lt;id&gt;.xml of the test root for a log of the given files (name, lines). */
	public static File defineLog(String id, String... nameThenLines) throws Exception
	{
		Path dir = Files.createTempDirectory("logs-" + id);
		// The first argument is the file name and every later one is a line of it, so at least the
		// name must be given.
		Files.write(dir.resolve(nameThenLines[0]), List.of(nameThenLines).subList(1, nameThenLines.length));
		File conf = new File(SiteManagment.LOGS_CONF_DIR, id + ".xml");
		conf.getParentFile().mkdirs();
		// Every log gets the same pattern and UTC time zone; its display name is the id followed
		// by " log", as the test's getName check shows.
		Files.writeString(conf.toPath(), "<ZalmeRio version=\"7\"><DataBrowsingManager classKey=\"LogBrowsingManager\" id=\"" + id + "\" name=\"" + id
				+ " log\" timeZone=\"UTC\" recordPattern=\"" + PATTERN + "\" logsDirectory=\"" + dir + "\" logsFileNamePattern=\"*.log\"/></ZalmeRio>");
		return conf;
	}

	static List<String> messages(RecordsMaskTableModel model)
	{
		List<String> result = new ArrayList<>();
		// The cell is cast to String, so column 2 must hold text for every row.
		for(int i = 0; i < model.getRowCount(); i++) result.add((String)model.getValueAt(i, 2));
		return result;
	}

	@Test
	void logDefinedInTheRootReadRecordByRecordBehindTheLicenceGate() throws Exception
	{
		// The first line does not match the pattern and is not returned; the two indented lines
		// follow "failed" and are joined to that record with newlines.
		File conf = defineLog("appLog", "app.log", "garbage before the first record", "2026-01-01 10:00:00 [INFO] started",
				"2026-01-01 10:00:05 [ERROR] failed", "  at Line.one", "  at Line.two", "2026-01-01 10:00:09 [INFO] stopped");
		File modules = new File(SiteManagment.MODULES_CONF_DIR, "appModule.xml");
		modules.getParentFile().mkdirs();
		Files.writeString(modules.toPath(), "<Module id=\"appModule\" name=\"Apps\"><ModuleMember id=\"appLog\" name=\"appLog log\"/></Module>");
		SiteManagment site = SiteManagment.getInstance();

		// no licence here: the catalogue refuses the log
		assertNull(site.getLogBrowserManager("appLog", false));

		// Loading straight from the file returns a manager here, where the lookup by id above
		// returned null.
		LogBrowsingManager lbm = site.getLogBrowserFromFile(conf);
		assertEquals("appLog log", lbm.getName());
		RecordsMaskTableModel first = lbm.getFirstEntries(2);
		assertEquals(List.of("started", "failed\n  at Line.one\n  at Line.two"), messages(first));
		assertEquals("Level", first.getRecordMask().getMaskColumn(1).getName());
		// 1767261605000 ms is 2026-01-01 10:00:05 in UTC, the time zone set in the configuration.
		assertEquals(1767261605000L, first.getRecordAt(1).getRecordDate());
		// The reading position after the first two records is saved so it can be restored below.
		DataReference ref = lbm.getLinearDataBuilder().getCurrentReference();
		assertEquals(List.of("stopped"), messages(lbm.getNextEntries(5)));
		// Once the last record has been read, a further read gives an empty model instead of
		// failing.
		assertEquals(0, lbm.getNextEntries(5).getRowCount());
		assertEquals(List.of("failed\n  at Line.one\n  at Line.two", "stopped"), messages(lbm.getPrevEntries(2)));
		// Going back to the saved reference undoes the reads above, so the next record is again
		// "stopped".
		lbm.getLinearDataBuilder().goTo(ref);
		assertEquals(List.of("stopped"), messages(lbm.getNextEntries(1)));
		assertEquals(List.of("failed\n  at Line.one\n  at Line.two", "stopped"), messages(lbm.getLastEntries(2)));

		assertEquals("Apps", site.getParentModule("appLog").getName());
		// The expected edit members of the module member are just "All".
		assertEquals(List.of("All"), site.getModuleMemberPermissions(site.getModuleMember("appLog")).getEditMembers());
	}
}
