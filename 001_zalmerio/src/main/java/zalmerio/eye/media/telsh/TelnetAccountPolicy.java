/*
 * Holds the limits and timeouts an SSH account's sessions are used with, saved as an AccountPolicy
 * XML element. setConfiguration reads each attribute with the same default as its field.
 * getConfiguration builds a fresh element tagged with the class name and writes every field.
 * TelShMediaPoolManager keeps one of these for each enabled account, or a default policy when the
 * account has none.
 */
package zalmerio.eye.media.telsh;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.util.XMLUtil;

/**
 * How an SSH account's connections are used: pool and session timeouts (ms, with the unit shown), pooled sessions,
 * sessions per connection, connections, and the agent forwarding port and timeout; -1 means no limit.
 */
@Getter
@Setter
public class TelnetAccountPolicy implements AccountPolicy, Serializable
{
	private static final long serialVersionUID = 1L;

	protected boolean isDefault = true;
	protected long poolTimeoutInterval = -1;
	protected String poolTimeoutIntervalValueType = "min";
	protected long sessionTimeoutInterval = -1;
	protected String sessionTimeoutIntervalValueType = "min";
	protected int pooledSessions = -1;
	protected long pooledSessionTimeoutInterval = -1;
	protected String pooledSessionTimeoutIntervalValueType = "min";
	/**
	 * Unlike the other counts, this one defaults to 0 rather than -1.
	 */
	protected int maxSessionsPerConnection = 0;
	protected int maxConnections = -1;
	protected int agentForwardPort = -1;
	/**
	 * 60000 ms, that is 60 seconds.
	 */
	protected long agentForwardTimeout = 60000;

	/**
	 * Written by hand; Lombok does not generate an accessor whose name already exists.
	 */
	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// No super call is made, so only the policy's own attributes are read from the element.
		isDefault = XMLUtil.getAttribute(elem, "isDefault", true);
		poolTimeoutInterval = XMLUtil.getAttribute(elem, "poolTimeoutInterval", -1L);
		poolTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "poolTimeoutIntervalValueType", "min");
		sessionTimeoutInterval = XMLUtil.getAttribute(elem, "sessionTimeoutInterval", -1L);
		sessionTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "sessionTimeoutIntervalValueType", "min");
		pooledSessions = XMLUtil.getAttribute(elem, "pooledSessions", -1);
		pooledSessionTimeoutInterval = XMLUtil.getAttribute(elem, "pooledSessionTimeoutInterval", -1L);
		pooledSessionTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "pooledSessionTimeoutIntervalValueType", "min");
		maxSessionsPerConnection = XMLUtil.getAttribute(elem, "maxSessionsPerConnection", 0);
		maxConnections = XMLUtil.getAttribute(elem, "maxConnections", -1);
		agentForwardPort = XMLUtil.getAttribute(elem, "agentForwardPort", -1);
		agentForwardTimeout = XMLUtil.getAttribute(elem, "agentForwardTimeout", 60000L);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		// The element is built here rather than by a base class. classKey records the concrete
		// class name, for example zalmerio.eye.media.telsh.TelnetAccountPolicy.
		Element elem = doc.createElement("AccountPolicy");
		elem.setAttribute("classKey", getClass().getName());
		Object[][] atts = {{"isDefault", isDefault}, {"poolTimeoutInterval", poolTimeoutInterval}, {"poolTimeoutIntervalValueType", poolTimeoutIntervalValueType},
				{"sessionTimeoutInterval", sessionTimeoutInterval}, {"sessionTimeoutIntervalValueType", sessionTimeoutIntervalValueType},
				{"pooledSessions", pooledSessions}, {"pooledSessionTimeoutInterval", pooledSessionTimeoutInterval},
				{"pooledSessionTimeoutIntervalValueType", pooledSessionTimeoutIntervalValueType}, {"maxSessionsPerConnection", maxSessionsPerConnection},
				{"maxConnections", maxConnections}, {"agentForwardPort", agentForwardPort}, {"agentForwardTimeout", agentForwardTimeout}};
		// Every value is a boxed primitive or a string with a non-null default, so only a unit
		// string set to null is left out. A limit of -1 is written as "-1".
		for (Object[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute((String) att[0], String.valueOf(att[1]));
		}
		return elem;
	}
}
