/*
 * Holds the connection settings of a remote-node account and moves them to and from the attributes
 * of an XML element. The constructor puts RemoteXplgMedia's class name into the inherited
 * mediaClass field. setConfiguration reads each field after the base Account's, falling back to
 * the same defaults as the field initializers. getConfiguration writes them back onto the element
 * the base class builds. The password lives in pwd but is reached through Account's
 * getPassword/setPassword, and the host through getHost.
 */
package zalmerio.eye.media.remote;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.RemoteXplgMedia;
import zalmerio.eye.util.XMLUtil;

/**
 * An account of another ZalmeRio node, reached over HTTP(S): host, port, context and user; "Agent" nodes collect logs.
 * Its id is the id of the node in conf/general/cloud.xml (CloudMgr).
 */
@Getter
@Setter
public class RemoteXplgAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String hostName;
	protected String conType = "HTTP";
	protected String httpPort = "30303";
	protected String context = "logeye";
	protected String userName;
	protected String pwd;
	protected boolean collectLogs = false;
	protected boolean synchronizeConfiguration = false;
	protected String parentModuleId;
	protected String logCollectionPolicyId;
	protected boolean compressTraffic = true;
	protected String query;

	public RemoteXplgAccount()
	{
		// Stores the fully qualified class name as a string, not the class itself.
		mediaClass = RemoteXplgMedia.class.getName();
	}

	@Override
	public String getType()
	{
		return "remote";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Remote ZalmeRio";
	}

	@Override
	public String getHost()
	{
		return hostName;
	}

	@Override
	public String getPassword()
	{
		return pwd;
	}

	@Override
	public void setPassword(String password)
	{
		this.pwd = password;
	}

	/** "Agent" when the node collects logs, else "Remote". */
	public String getRemoteType()
	{
		return collectLogs ? "Agent" : "Remote";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// Base fields are read first. Each absent attribute below gets the same default as its
		// initializer, so an element with only hostName yields HTTP on port 30303 with context
		// logeye.
		super.setConfiguration(elem);
		hostName = XMLUtil.getAttribute(elem, "hostName", null);
		conType = XMLUtil.getAttribute(elem, "conType", "HTTP");
		httpPort = XMLUtil.getAttribute(elem, "httpPort", "30303");
		context = XMLUtil.getAttribute(elem, "context", "logeye");
		userName = XMLUtil.getAttribute(elem, "userName", null);
		pwd = XMLUtil.getAttribute(elem, "pwd", null);
		collectLogs = XMLUtil.getAttribute(elem, "collectLogs", false);
		synchronizeConfiguration = XMLUtil.getAttribute(elem, "synchronizeConfiguration", false);
		parentModuleId = XMLUtil.getAttribute(elem, "parentModuleId", null);
		logCollectionPolicyId = XMLUtil.getAttribute(elem, "logCollectionPolicyId", null);
		compressTraffic = XMLUtil.getAttribute(elem, "compressTraffic", true);
		query = XMLUtil.getAttribute(elem, "query", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Boolean fields are boxed and so always written (collectLogs=false becomes "false"). Only
		// null strings are skipped, so an unset userName leaves no attribute and reads back as
		// null.
		Object[][] atts = {{"hostName", hostName}, {"conType", conType}, {"httpPort", httpPort}, {"context", context}, {"userName", userName},
				{"pwd", pwd}, {"collectLogs", collectLogs}, {"synchronizeConfiguration", synchronizeConfiguration}, {"parentModuleId", parentModuleId},
				{"logCollectionPolicyId", logCollectionPolicyId}, {"compressTraffic", compressTraffic}, {"query", query}};
		for (Object[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute((String) att[0], String.valueOf(att[1]));
		}
		return elem;
	}
}
