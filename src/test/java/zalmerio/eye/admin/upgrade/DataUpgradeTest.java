/*
 * Checks DataUpgrade on two kinds of old files. An old main configuration at version 4.2 is
 * upgraded in steps to version 7, and each step leaves a backup file of the version it started
 * from. An old log definition at version 2.1 is rewritten by runUpdate into a DataBrowsingManager
 * element, while an identical copy left in the old form still loads. Both then give the same
 * records.
 */
package zalmerio.eye.admin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.util.XMLUtil;

class DataUpgradeTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void oldConfigurationIsUpgradedStepByStepWithBackups(@TempDir Path userDir) throws Exception
	{
		Configuration.getInstance();
		File conf = new File(Configuration.ZALMERIO_CONF_PATH);
		// The shipped configuration is kept so the finally block can put it back for the tests
		// that follow.
		byte[] shipped = Files.readAllBytes(conf.toPath());
		// The old form has a version 4.2 root, a login page under security/auth and an empty
		// nested Permissions element.
		String old = "<ZalmeRioConfig version=\"4.2\" cluster=\"false\"><DataUpgrade class=\"zalmerio.eye.admin.upgrade.DataUpgrade\"/>"
				+ "<SecurityConfig class=\"zalmerio.eye.security.ZalmerioSecurityManager\" loginURL=\"security/auth/login.jsp\">"
				+ "<Permissions><Permissions/></Permissions></SecurityConfig></ZalmeRioConfig>";
		Files.write(conf.toPath(), old.getBytes());
		try
		{
			Element elem = XMLUtil.parseXML(conf.getAbsolutePath()).getDocumentElement();
			// The upgrade runs with the user directory set to the temporary one for the length of
			// the call.
			TestRoot.inUserDir(userDir, () -> new DataUpgrade().upgradeBasicConfiguration(elem));

			Element upgraded = XMLUtil.parseXML(conf.getAbsolutePath()).getDocumentElement();
			assertEquals("7", upgraded.getAttribute("version"));
			Element security = XMLUtil.getElementByTagName(upgraded, "SecurityConfig");
			assertEquals("root.jsp", security.getAttribute("loginURL"));
			// After the upgrade a third Permissions element under SecurityConfig refers to the
			// permissions file of the modules.
			assertEquals("conf/general/perms/AppsPerms.xml", XMLUtil.getElementsByTagName(security, "Permissions").get(2).getAttribute("ref"));
			// One backup per step: from 4.2, 4.3, 5.0 and 6, named with underscores for dots; each
			// is deleted so it does not stay in the root.
			for(String backup : new String[]{"4_2", "4_3", "5_0", "6"})
			{
				File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio" + backup + ".xml");
				assertTrue(f.isFile(), f.getName());
				// The first backup keeps the configuration as it was before any step ran.
				if(backup.equals("4_2")) assertEquals("4.2", XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement().getAttribute("version"));
				f.delete();
			}
			assertEquals(1, Configuration.DASHBOARDS_UPGARDE_STATUS);
		}
		finally
		{
			Files.write(conf.toPath(), shipped);
		}
	}

	@Test
	void oldLogDefinitionRewrittenOrFoundInTheRootLoadsAsOneWrittenToday() throws Exception
	{
		Path logs = Files.createTempDirectory("logs-old");
		Files.write(logs.resolve("old.log"), List.of("2026-01-01 10:00:00 [INFO] started", "2026-01-01 10:00:05 [ERROR] failed"));
		// The 2.1 form uses other names: time_zone, zalmerio_pattern, a NameExpression holding the
		// directory and file pattern, and an explicit RecordMask.
		String old = "<ZalmeRio version=\"2.1\">\n<LogBrowsingManager id=\"oldLog\" name=\"old log\" default_leap=\"25\" time_zone=\"UTC\""
				+ " zalmerio_pattern=\"{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {text:Message}\"><NameExpression dir=\"" + logs + "\"><Pattern ZalmerioPattern=\"*.log\"/></NameExpression>"
				+ "<RecordMask><MaskColumn name=\"Date\" type=\"date\"/><MaskColumn name=\"Level\" type=\"string\"/><MaskColumn name=\"Message\" type=\"string\"/></RecordMask>"
				+ "</LogBrowsingManager>\n</ZalmeRio>";
		File rewritten = new File(SiteManagment.LOGS_CONF_DIR, "oldLog.xml"), found = new File(SiteManagment.LOGS_CONF_DIR, "oldFound.xml");
		rewritten.getParentFile().mkdirs();
		Files.writeString(rewritten.toPath(), old);
		Files.writeString(found.toPath(), old);
		// runUpdate rewrites only the file it is given and returns true; the found copy stays in
		// the old form.
		assertTrue(new DataUpgrade().runUpdate(rewritten));
		// The rewritten file keeps the old element name as the classKey of a DataBrowsingManager
		// element.
		assertEquals("LogBrowsingManager", XMLUtil.getElementByTagName(XMLUtil.parseXML(rewritten.getAbsolutePath()).getDocumentElement(), "DataBrowsingManager").getAttribute("classKey"));

		for(File conf : new File[]{rewritten, found})
		{
			// Whether rewritten beforehand or found in the old form, each file must load and give
			// the same two records.
			RecordsMaskTableModel records = SiteManagment.getInstance().getLogBrowserFromFile(conf).getFirstEntries(5);
			List<String> messages = new ArrayList<>();
			for(int i = 0; i < records.getRowCount(); i++) messages.add((String)records.getValueAt(i, 2));
			assertEquals(List.of("started", "failed"), messages, conf.getName());
		}
	}
}
