/*
 * Describes how to reach a JMS provider through JNDI: the context factory class and provider URL,
 * two user and password pairs, and the JNDI keys of the topic and queue connection factories. All
 * eight fields are string attributes of the XML configuration element. Each is null when absent on
 * load and written back only when set.
 */
package zalmerio.eye.media.jms;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** A JMS provider reached through JNDI: context factory, provider URL, connection factory keys and credentials. */
@Getter
@Setter
public class JMSAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String jndiContextFactory;
	protected String jndiProviderUrl;
	protected String userName;
	protected String password;
	protected String jmsUserName;
	protected String jmsPassword;
	/**
	 * Field and attribute names share the spelling "Conection". The attribute strings are what
	 * saved configurations contain, so they must stay as written.
	 */
	protected String topicConectionFactoryKey;
	protected String queueConectionFactoryKey;

	@Override
	public String getType()
	{
		return "jms";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "JMS";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		jndiContextFactory = XMLUtil.getAttribute(elem, "jndiContextFactory", null);
		jndiProviderUrl = XMLUtil.getAttribute(elem, "jndiProviderUrl", null);
		userName = XMLUtil.getAttribute(elem, "userName", null);
		password = XMLUtil.getAttribute(elem, "password", null);
		jmsUserName = XMLUtil.getAttribute(elem, "jmsUserName", null);
		jmsPassword = XMLUtil.getAttribute(elem, "jmsPassword", null);
		topicConectionFactoryKey = XMLUtil.getAttribute(elem, "topicConectionFactoryKey", null);
		queueConectionFactoryKey = XMLUtil.getAttribute(elem, "queueConectionFactoryKey", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Each row pairs an attribute name with its field. A new field needs a row here and a
		// matching read in setConfiguration, or it is lost on save and reload. Null values are
		// skipped so String.valueOf never writes "null".
		Object[][] atts = {{"jndiContextFactory", jndiContextFactory}, {"jndiProviderUrl", jndiProviderUrl}, {"userName", userName}, {"password", password}, {"jmsUserName", jmsUserName}, {"jmsPassword", jmsPassword}, {"topicConectionFactoryKey", topicConectionFactoryKey}, {"queueConectionFactoryKey", queueConectionFactoryKey}};
		for (Object[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute((String) att[0], String.valueOf(att[1]));
		}
		return elem;
	}
}
