package zalmerio.eye.system.alerts;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decides whether a system alert is sent (by its policy: once per key, or again every hour for the "...ResendEveryHour"
 * policies) and writes the sent alerts to the system alerts log. A positive alert is sent only after an alert on the
 * same key.
 */
public class SystemAlertsManager
{
	public static final long RESEND_EVERY_HOUR = 1000L * 60 * 60;
	private static final SystemAlertsManager instance = new SystemAlertsManager();
	private static Logger log = Logger.getLogger("systemAlerts");

	protected final Map<String, Long> sentAlerts = new HashMap<>();

	public static SystemAlertsManager getInstance()
	{
		return instance;
	}

	public synchronized boolean shouldSendAlert(int type, String key, String policyId)
	{
		// Alerts are tracked by type and key together; for example, type 3 with key disk gives
		// "3:disk".
		Long sent = sentAlerts.get(type + ":" + key);
		if(sent == null) return true;
		// For example, an alert sent at 0 and checked at 3600000 ms is sent again under a
		// ResendEveryHour policy. Any other policy sends only once until a positive alert clears
		// the key.
		return policyId != null && policyId.endsWith("ResendEveryHour") && System.currentTimeMillis() - sent >= RESEND_EVERY_HOUR;
	}

	public synchronized boolean shouldSendPositiveAlert(int type, String key)
	{
		return sentAlerts.containsKey(type + ":" + key);
	}

	public synchronized void addAlert(SystemAlert alert)
	{
		String id = alert.getType() + ":" + alert.getKey();
		// shouldSendAlert only checks; nothing is recorded until the alert is added here.
		if(alert.isPositive())
			sentAlerts.remove(id);
		else
			sentAlerts.put(id, alert.getTime());
		log.warn((alert.isPositive() ? "positive " : "") + "system alert " + alert.getKey() + " [" + alert.getCategory() + ", severity "
				+ alert.getSeverity() + ", template " + alert.getTemplateId() + "]: " + alert.getMessage());
	}
}
