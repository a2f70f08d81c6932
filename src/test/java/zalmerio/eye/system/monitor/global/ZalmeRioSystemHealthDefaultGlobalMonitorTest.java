/*
 * Writes a global health properties file and passes four environment entries through the default
 * global monitor. It checks display names, values, remarks, severity, a condition that removes an
 * entry, and which entries make up the summary.
 */
package zalmerio.eye.system.monitor.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;

class ZalmeRioSystemHealthDefaultGlobalMonitorTest
{
	@Test
	void environmentValuesWithTheirSettings() throws Exception
	{
		Path dir = Files.createDirectories(TestRoot.init().resolve("conf/general/systemHealth"));
		Configuration.getInstance();
		// The properties give timezone a display name and mark it as summary. They give master a
		// display value, severity 2 and a remark. They give osName conditions on os.name that name
		// an OS that does not exist.
		Files.writeString(dir.resolve("global.properties"), "timezone.displayName=Time Zone\ntimezone.summary=true\n"
				+ "master.Master.displayName=Yes\nmaster.Master.severity=2\nmaster.Master.remark=single node\n"
				+ "osName.conditions=os.name=NoSuchOs\nosName.Linux.conditions=os.name=NoSuchOs\n");
		// An empty anonymous subclass is enough to create the monitor.
		ZalmeRioSystemHealthDefaultGlobalMonitor monitor = new ZalmeRioSystemHealthDefaultGlobalMonitor()
		{
		};
		monitor.setConfigurationFile("global.properties");
		SystemHealthRepositorySystemInfoProperties unit = new SystemHealthRepositorySystemInfoProperties("env");

		monitor.addZalmeRioEnv(unit, new SystemHealthPropertyConfiguration("timezone", "timezone", "TZ"));
		monitor.addZalmeRioEnv(unit, new SystemHealthPropertyConfiguration("master", "master", "Master"));
		// root has no settings in the file, so its value is the configured root path.
		monitor.addZalmeRioEnv(unit, new SystemHealthPropertyConfiguration("root", "zalmerioRootPath", "Root"));
		// The test property is set before the osName entry is added, so that entry has a value to
		// read.
		System.setProperty("zalmerio.test.os", "Linux");
		monitor.addZalmeRioEnv(unit, new SystemHealthPropertyConfiguration("osName", "zalmerio.test.os", "OS"));

		assertEquals("Time Zone", unit.getProperty("timezone").getName());
		assertEquals(TimeZone.getDefault().getDisplayName() + " (" + TimeZone.getDefault().getID() + ")", unit.getProperty("timezone").getValue());
		assertEquals("Yes", unit.getProperty("master").getValue());
		assertEquals("single node", unit.getProperty("master").getRemark());
		assertEquals(2, unit.getSeverity());
		assertEquals(Configuration.ZALMERIO_ROOT_PATH, unit.getProperty("root").getValue());
		// The osName conditions do not hold, so no osName property is added.
		assertNull(unit.getProperty("osName"));
		// Only timezone is marked for the summary, so the summary is its name and value alone.
		assertEquals("Time Zone: " + unit.getProperty("timezone").getValue(), unit.getSummary());
	}
}
