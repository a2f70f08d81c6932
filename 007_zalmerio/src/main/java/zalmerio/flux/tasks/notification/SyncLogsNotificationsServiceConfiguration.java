/*
 * Top-level settings of the log sync notifications service, stored as a NotificationsService XML
 * element. It holds one notification configuration per Notifications child element and three retry
 * settings. The retry settings default from properties, to 3 retries and -1 for both times.
 * setConfiguration reads the child elements and attributes, and getConfiguration writes the same
 * attributes and children back.
 */
package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsNotificationsServiceConfiguration implements XmlCofingFile {

	public static final String SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG = "NotificationsService";
	public static final String ATT_FAILURE_NUM_RETRIES = "failureNumberOfReties";
	public static final String ATT_FAILURE_RETRIES_TIME = "failureRetriesTime";
	public static final String ATT_FAILURE_NOTIFY_KEEP_SEND_TIME = "failureNotificationKeepSendTime";

	/**
	 * Read by the service's init, which builds one unit for each entry.
	 */
	protected List<SyncLogsNotificationsConfiguration> notificationsList = new ArrayList<>();
	protected int failureNumberOfReties = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.notifications.failureNumberOfReties", 3);
	/**
	 * Both time settings default to -1 when their property is absent.
	 */
	protected long failureRetriesTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.notifications.failureRetriesTime", -1L);
	protected long failureNotificationKeepSendTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.notifications.failureNotificationKeepSendTime", -1L);

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		//init notifications list
		List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(elem, SyncLogsNotificationsConfiguration.SYNC_LOGS_NOTIFICATIONS_TAG);
		for (Element element : childsElementsByTagName) {
			SyncLogsNotificationsConfiguration config = new SyncLogsNotificationsConfiguration();
			config.setConfiguration(element);
			this.notificationsList.add(config);
		}

		//init retries configurations
		setFailureNumberOfReties(XMLUtil.getAttribute(elem, ATT_FAILURE_NUM_RETRIES, failureNumberOfReties));
		setFailureRetriesTime(XMLUtil.getAttribute(elem, ATT_FAILURE_RETRIES_TIME, failureRetriesTime));
		setFailureNotificationKeepSendTime(XMLUtil.getAttribute(elem, ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, failureNotificationKeepSendTime));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG);
		elem.setAttribute("classKey", this.getClass().getName());

		elem.setAttribute(ATT_FAILURE_NUM_RETRIES, String.valueOf(this.getFailureNumberOfReties()));
		elem.setAttribute(ATT_FAILURE_RETRIES_TIME, String.valueOf(this.getFailureRetriesTime()));
		elem.setAttribute(ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, String.valueOf(this.getFailureNotificationKeepSendTime()));

		if (notificationsList != null) {
			for (SyncLogsNotificationsConfiguration config : notificationsList) {
				// Each notification configuration builds its own element; a null result is left
				// out.
				Element configElem = config.getConfiguration(doc);
				if (configElem != null) {
					elem.appendChild(configElem);
				}
			}
		}

		return elem;
	}
}
