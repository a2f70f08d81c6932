/*
 * Runs a one-time setup in the background. It detects local applications, generates configuration
 * for them, and registers predefined syslog, HTTP and SAP listeners. init starts a single worker
 * thread, and run proceeds only on a demo license or in development mode, with a valid license and
 * no indicator file. The shared status object is handed to the detection helper, so
 * getAllStatuses, getStatusPercent and getCurrentStatus can report the helper's progress while
 * running is true.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

@Log4j
public class FirstTimeActionsManager implements Runnable {
	private final double CPU_LIMIT;
	private final double DASHBOARD_CPU_LIMIT;
	private final double INDEX_CPU_LIMIT;
	private final double REPORTS_CPU_LIMIT;
	private final String FIRST_TIME_ACTIONS_INDICATOR_FILE = "firstTimeActions.log";
	private final int DEFAULT_DASHBOARD_DAYS;
	/**
	 * Eager singleton. The instance initializer below reads every limit from configuration when
	 * this class is loaded.
	 */
	private static final FirstTimeActionsManager current = new FirstTimeActionsManager();
	private boolean started = false;
	private boolean running = false;
	private boolean ready = false;
	private final StartupViewHelperStatus status = new StartupViewHelperStatus();
	private final String firstTimeActionsIndicatorFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general";
	private final File firstTimeActionsIndicatorFile = new File(firstTimeActionsIndicatorFilePath,
			FIRST_TIME_ACTIONS_INDICATOR_FILE);
	private final boolean useCpuLimit;
	private CPULimitation cpuLimit;

	{
		CPU_LIMIT = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsDouble("firstTimeActions.cpuLimit", 30);
		DASHBOARD_CPU_LIMIT = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsDouble("firstTimeActions.dashboard.cpuLimit", 80);
		INDEX_CPU_LIMIT = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsDouble("firstTimeActions.index.cpuLimit", 75);
		REPORTS_CPU_LIMIT = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsDouble("firstTimeActions.reports.cpuLimit", 20);
		// The configured day count is negated, so the default of 30 becomes -30.
		DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("wizard.defaultDashboardDays", 30) * (-1);
		useCpuLimit = CPU_LIMIT > 0;
	}

	private FirstTimeActionsManager() {
	}

	public static synchronized FirstTimeActionsManager getInstance() {
		return current;
	}

	/**
	 * Synchronized together with the started flag, so repeated calls start at most one worker
	 * thread for the life of the process.
	 */
	synchronized public void init() {
		if (this.started) {
			return;
		}
		this.started = true;
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		if (this.shouldExecuteFirstTimeActions()) {
			this.running = true;

			this.executeFirstTimeActions();
		}
	}

	private boolean shouldExecuteFirstTimeActions() {
		boolean shouldExecuteFirstTimeActions = false;
		boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		// The setup is skipped when the indicator file already exists, so it runs at most once per
		// installation unless that file is removed.
		if ((isDemo || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false))
				&& !this.firstTimeActionsIndicatorFile.exists()
				&& SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
			shouldExecuteFirstTimeActions = true;
		}
		return shouldExecuteFirstTimeActions;
	}

	private void executeFirstTimeActions() {
		AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS",
				"Started executing first time actions");

		try {
			// The indicator is written before the wizard and listener steps. A failure in those
			// steps is only logged, and the setup is not tried again on the next start.
			this.writeFirstTimeActionsIndicatorFile();

			AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS",
					"Wrote first time actions indicator file");

			this.executeAutomaticDetectionWizard();

			this.createPredefinedListeners();

			AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS",
					"Executed local applications detection and generation");
		} catch (Exception e) {
			log.error("An error occurred while executing first time actions", e);
		} finally {
			// Cleared even on failure, so pollers of isRunning do not wait forever.
			this.running = false;
		}

		AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS",
				"Finished executing first time actions");
	}

	public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/predefinedAccounts.json";

	private void createPredefinedListeners() {

		// When the file yields nothing, no listeners are created and no error is raised here.
		Optional<OobListenersAccounts> accountsFromFile = ListenersManager.getInstance().loadListeners(LISTENERS_FILE);

		if (accountsFromFile.isPresent()) {
			try {
				// A single counter spans all three lists, so ids are unique across listener kinds.
				// For example, two syslog listeners and one HTTP listener get "1", "2" and "3".
				long currentId = 1;
				for (SyslogServerAccount listener : accountsFromFile.get().getSyslogListeners()) {
					// The port may move to a nearby free one, or become 0 when none is found. The
					// result is written back before the account is registered.
					int port = oobListenerPortCheck(listener.getPort(), listener.getType());
					listener.setPort(port);
					listener.setId(Long.toString(currentId++));
					ListenersManager.getInstance().addLogNamePattern( listener, listener.getAccountName());
					AddressBook.getInstance().addAccount(listener);

				}
				for (HttpListenerAccount listener : accountsFromFile.get().getHttpListeners()) {
					listener.setId(Long.toString(currentId++));
					ListenersManager.getInstance().addHttpListenerAccount( listener, "httpListenersModule", "httpListenersModule");
				}
				for (SapListenerAccount listener : accountsFromFile.get().getSapListeners()) {
					listener.setId(Long.toString(currentId++));
					ListenersManager.getInstance().addHttpListenerAccount( listener, "sapListenersModule", "sapListenersModule");
				}
			} catch (Exception e) {
				log.error("Couldn't initiate predefined listener", e);
			}

		}

	}

	/**
	 * These tuning values drive oobListenerPortCheck. Each candidate port is probed up to
	 * reinitAttempts times, with reinitInterval milliseconds of sleep after each probe.
	 */
	protected int reinitAttempts = 2;
	protected int portAttempts = 5;
	protected long reinitInterval = 1000;

	// Returns the first available port starting at startPort, or 0 if none was found or the type is unsupported
	public int oobListenerPortCheck(int startPort, String type) throws InterruptedException {
		int retVal = startPort;
		String listenerType = null;
		if (type.equals("syslogTcpServer")) {
			listenerType = "tcp";
		} else if (type.equals("syslogUdpServer")) {
			listenerType = "udp";
		}
		if (listenerType != null) {
			boolean portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
			// The start port is probed once with no delay. Each later port is probed with sleeps,
			// up to startPort + portAttempts. For example, with start 514, ports 515 to 519 are
			// tried, and a probe that succeeds still sleeps 1000 ms before returning.
			while ((portAvailable == false) && ((retVal - startPort) < portAttempts)) {
				retVal++;
				int i = 0;
				while ((portAvailable == false) && (i < reinitAttempts)) {
					portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
					Thread.sleep(reinitInterval);
					i++;
				}
			}

			if (!portAvailable) {
				log.error("Cannot initiate OOB listener " + type + ", port " + retVal + " didn't find available ports");
				retVal = 0;
			}
		} else {
			log.error("Cannot initiate OOB listener " + type);
			retVal = 0;
		}
		return retVal;
	}

	private void writeFirstTimeActionsIndicatorFile() throws IOException {
		try (FileOutputStream fos = new FileOutputStream(this.firstTimeActionsIndicatorFile)) {
			fos.write("First time actions executed".getBytes());
		}
	}

	private void executeAutomaticDetectionWizard() throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();
		WizardManager wmg = mgmt.getWizardManager(null);
		WizardInfo[] wizards = wmg.getStartupWizards(null);

		StartupViewHelper helper = new StartupViewHelper(null);
		helper.setStartupViewHelperStatus(this.status);

		// A limit of zero or less leaves the helper's own setting in place.
		if (DASHBOARD_CPU_LIMIT > 0) {
			helper.setDashboardCpuLimit(DASHBOARD_CPU_LIMIT);
		}
		if (INDEX_CPU_LIMIT > 0) {
			helper.setIndexCpuLimit(INDEX_CPU_LIMIT);
		}
		if (REPORTS_CPU_LIMIT > 0) {
			helper.setReportsCpuLimit(REPORTS_CPU_LIMIT);
		}

		helper.detectLocalApps(null, wizards);
		ArrayList apps = helper.getLocalApps();

		int numberOfSelectedLocalApps = 0;
		StartupApplication app = null;
		StringBuilder appNames = new StringBuilder();
		for (Object o : apps) {
			app = (StartupApplication) o;
			// Apps that already have metadata are deselected, so createConf builds configuration
			// only for new ones. For example, with A already known and B and C new, two apps are
			// selected and the names read "B, C".
			if (helper.isAppMetaDataExists(app, null)) {
				app.setSelected(false);
			} else {
				app.setSelected(true);
				numberOfSelectedLocalApps++;

				if (!appNames.isEmpty()) {
					appNames.append(", ");
				}
				appNames.append(app.getName());
			}
		}
		helper.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);

		helper.createConf(null);

		// A system message is added only when at least one new app was selected.
		if (!appNames.isEmpty()) {
			ZalmeRioSystemMnager.getInstance().getSystemMessages()
					.addSystemMessage(ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("appDetected",
							new String[] { "APPS_NAME" }, new String[] { appNames.toString() }, null));
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	public String[] getAllStatuses() {
		return this.status.getAllStatus();
	}

	public String getStatusPercent() {
		String result = null;
		Status currentStatus = this.status.getCurrentStatusObject();
		// Only JobStatus carries a percentage, so other status kinds, or no status, yield null.
		if (currentStatus instanceof JobStatus) {
			JobStatus jobStat = (JobStatus) currentStatus;
			result = String.valueOf(jobStat.getPrecentPosition());
		}

		return result;
	}

	public String getCurrentStatus() {
		String result = null;
		Status currentStatus = this.status.getCurrentStatusObject();
		if (currentStatus != null) {
			result = currentStatus.getCurrentStatus();
		}

		return result;
	}
}
