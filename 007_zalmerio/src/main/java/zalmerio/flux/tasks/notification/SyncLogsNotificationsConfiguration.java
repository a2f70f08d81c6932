/*
 * Settings for one notification channel of a log sync, read from and written to an XML element. It
 * holds the notification types the channel accepts, the tasks that deliver them, and three sending
 * flags. Properties supply the starting values when the object is created. setConfiguration
 * overrides them from XML attributes, and getConfiguration writes the current values back out.
 */
package zalmerio.flux.tasks.notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

@Log4j
public class SyncLogsNotificationsConfiguration implements XmlCofingFile {

	public static final String SYNC_LOGS_NOTIFICATIONS_TAG = "Notifications";
	public static final String ATT_SUPPORTED_TYPES = "supportedTypes";
	public static final String TASKS_TAG = "Tasks";
	public static final String ATT_SEND_FOR_EACH = "sendForEach";
	public static final String ATT_SEND_IN_BACKGROUND = "sendInBackground";
	public static final String ATT_SEND_AT_END = "sendAtEnd";

	/**
	 * Set only when the types came from the XML attribute, so getConfiguration writes that
	 * attribute back only then, never the property default.
	 */
	protected String supportedTypesStr = null;
	@Getter
	@Setter
	protected Set<SyncLogsNotificationType> supportedTypes = new HashSet<>();
	@Getter
	@Setter
	protected List<XpoTask> tasks = new ArrayList<>();

	@Getter
	@Setter
	protected boolean sendForEach = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendForEach", false);
	@Getter
	@Setter
	protected boolean sendInBackground = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendInBackground", false);
	@Getter
	@Setter
	protected boolean sendAtEnd = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.notifications.sendAtEnd", !sendForEach);

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		//set supported types
		String supportedTypesStr = elem.getAttribute(ATT_SUPPORTED_TYPES);
		// The local variable shadows the field, so only a non-empty attribute is stored in the
		// field.
		if (StringUtil.isNotEmpty(supportedTypesStr)) {
			this.supportedTypesStr = supportedTypesStr;
		}
		if (StringUtil.isEmpty(supportedTypesStr)) {
			// An empty attribute falls back to the property, and to FILE_COMPLETED when that is
			// absent too.
			supportedTypesStr = Configuration.getInstance().getPropertiesManager().getProperty("tasks.logssync.notifications.supportedTypes", "FILE_COMPLETED");
		}

		if (StringUtil.isNotEmpty(supportedTypesStr)) {
			// Entries are trimmed and upper-cased before valueOf, so " file_completed" maps to
			// FILE_COMPLETED. A name that matches no constant makes valueOf throw
			// IllegalArgumentException.
			String[] arr = supportedTypesStr.split(",");
			for (String s : arr) {
				// Skips empty entries, as the middle one in "A,,B".
				if (s.length() <= 0) {
					continue;
				}
				SyncLogsNotificationType syncLogsNotificationType = SyncLogsNotificationType.valueOf(s.trim().toUpperCase());
				// Types are added to the set already held, so a repeated call adds to the earlier
				// types.
				this.supportedTypes.add(syncLogsNotificationType);
			}
		}

		//set tasks
		Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
		if (tasksElem != null) {
			List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
			for (Element element : childsElementsByTagName) {
				// Configurator creates each xpoTask child, which is then configured from its own
				// element; a null instance is skipped.
				XpoTask task = (XpoTask) Configurator.createInstance(element);
				if (task != null) {
					task.setConfiguration(element);
					this.tasks.add(task);
				}
			}
		}

		// The current value is passed in as the fallback, so a missing attribute keeps the
		// property default.
		setSendForEach(XMLUtil.getAttribute(elem, ATT_SEND_FOR_EACH, sendForEach));
		setSendInBackground(XMLUtil.getAttribute(elem, ATT_SEND_IN_BACKGROUND, sendInBackground));
		setSendAtEnd(XMLUtil.getAttribute(elem, ATT_SEND_AT_END, sendAtEnd));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_TAG);
		// classKey records the concrete class name of this configuration.
		elem.setAttribute("classKey", this.getClass().getName());

		if (supportedTypesStr != null) {
			elem.setAttribute(ATT_SUPPORTED_TYPES, supportedTypesStr);
		}
		elem.setAttribute(ATT_SEND_FOR_EACH, String.valueOf(isSendForEach()));
		elem.setAttribute(ATT_SEND_IN_BACKGROUND, String.valueOf(isSendInBackground()));
		elem.setAttribute(ATT_SEND_AT_END, String.valueOf(isSendAtEnd()));

		// The Tasks element is written only when there is at least one task.
		if (tasks != null && !tasks.isEmpty()) {
			Element tasksElem = doc.createElement(TASKS_TAG);
			if (tasksElem != null) {
				elem.appendChild(tasksElem);

				for (XpoTask task : tasks) {
					Element taskElem = task.getConfiguration(doc);
					if (taskElem != null) {
						tasksElem.appendChild(taskElem);
					}
				}
			}
		}
		return elem;
	}
}
