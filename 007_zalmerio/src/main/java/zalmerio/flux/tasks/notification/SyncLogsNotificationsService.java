/*
 * Sends log sync notifications on to a list of units, one for each notification configuration.
 * init must run first: it builds and starts a unit for each configuration in the service
 * configuration. Each add method gives the notification to every unit. It returns true only if no
 * unit returned false.
 */
package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
public class SyncLogsNotificationsService {

	@NonNull
	protected SyncLogsNotificationsServiceConfiguration serviceConfig;

	@Getter
	@Setter
	protected List<SyncLogsNotificationsServiceUnit> notificationsUnits = new ArrayList<>();

	public void init() {
		List<SyncLogsNotificationsConfiguration> notificationsList = serviceConfig.getNotificationsList();

		if (notificationsList != null) {
			for (SyncLogsNotificationsConfiguration configuration : notificationsList) {
				SyncLogsNotificationsServiceUnit unit = new SyncLogsNotificationsServiceUnit(configuration);
				unit.init();
				notificationsUnits.add(unit);
			}
		}
	}

	public boolean addFileNotification(SyncLogsFileNotification fileNotification) {
		// A null notification, or a null unit list, counts as success and reaches no unit.
		if (fileNotification == null || notificationsUnits == null) {
			return true;
		}

		boolean result = true;

		for (SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits) {
			// The unit call comes before "&& result", so units after a failing one still get the
			// notification; results true, false, true give false.
			result = notificationsUnit.addFileNotification(fileNotification) && result;
		}

		return result;
	}

	public boolean addTaskNotification(SyncLogsTaskNotification taskNotification) {
		if (taskNotification == null || notificationsUnits == null) {
			return true;
		}

		boolean result = true;

		for (SyncLogsNotificationsServiceUnit notificationsUnit : notificationsUnits) {
			result = notificationsUnit.addTaskNotification(taskNotification) && result;
		}

		return result;
	}
}
