/*
 * Holds the checksum settings for log synchronization (interval, digest algorithm, mail
 * recipients, enabled flag, retry count) and converts them to and from a Checksum XML element.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

@Getter
@Setter
public class SyncLogsChecksumConfiguration implements Serializable
{
	private static final long	serialVersionUID	= 8489266574398209273L;

	public static final String		CHECKSUM_TAG = "Checksum";
	/**
	 * Checksum interval attribute
	 */
	public static final String		ATT_INTERVAL = "interval";
	/**
	 * Digest algorithm name attribute
	 */
	public static final String		ATT_ALGORITHM = "algorithm";
	/**
	 * Mail recipients attribute
	 */
	public static final String		ATT_MAIL_RECP = "mailRecipients";
	/**
	 * Enabled
	 */
	public static final String		ATT_ENABLED = "enabled";
	/**
	 * Retry attempts
	 */
	public static final String		ATT_RETRY_ATTEMPTS = "retryAttempts";
	
	
	/**
	 * Checksum interval
	 */
	protected String interval = null;
	/**
	 * Digest algorithm name
	 */
	protected String algorithm = "MD5";
	protected String mailRecipients = null;
	protected boolean enabled = true;
	protected int retryAttempts = 0;

	public void setConfiguration(Element elem)
	{
		// The fallback for interval and mail recipients is null, so missing attributes clear them;
		// algorithm and retryAttempts fall back to their current values (MD5 and 0 initially), and
		// enabled falls back to true.
		setInterval(XMLUtil.getAttribute(elem, ATT_INTERVAL, null));
		setAlgorithm(XMLUtil.getAttribute(elem, ATT_ALGORITHM, algorithm));
		setMailRecipients(XMLUtil.getAttribute(elem, ATT_MAIL_RECP, null));
		setEnabled(XMLUtil.getAttribute(elem, ATT_ENABLED, true));
		setRetryAttempts(XMLUtil.getAttribute(elem, ATT_RETRY_ATTEMPTS, retryAttempts));
	}
	
	public Element getConfiguration(Document doc)
	{
		// Interval, algorithm and recipients are written only when non-null; enabled and
		// retryAttempts are always written.
		Element elem = doc.createElement(CHECKSUM_TAG);
		if(this.getInterval()!=null)
			elem.setAttribute(ATT_INTERVAL, getInterval());
		if(getAlgorithm()!=null)
			elem.setAttribute(ATT_ALGORITHM, getAlgorithm());
		if(getMailRecipients()!=null)
			elem.setAttribute(ATT_MAIL_RECP, getMailRecipients());
		elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
		elem.setAttribute(ATT_RETRY_ATTEMPTS, String.valueOf(getRetryAttempts()));
		return elem;
	}
}
