package zalmerio.eye.cloud;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import zalmerio.common.messaging.ZalmeRioClientCommunication;

/**
 * Another ZalmeRio node of the cloud (conf/general/cloud.xml, Node element: id, name, enabled, communicationClass and
 * the connection properties as attributes).
 */
@Getter
@Setter
public class XplgNode
{
	protected String id;
	protected String name;
	protected boolean enabled = true;
	protected String communicationClass;
	protected Properties properties = new Properties();

	/** The connection to the node, of its communication class made with its properties; null if it cannot be made. */
	public ZalmeRioClientCommunication createZalmeRioClientCommunication()
	{
		try
		{
			// The class needs a public constructor that takes Properties. Any failure is logged
			// and gives null.
			return (ZalmeRioClientCommunication)Class.forName(communicationClass).getConstructor(Properties.class).newInstance(properties);
		}
		catch(Exception e)
		{
			org.apache.log4j.Logger.getLogger(XplgNode.class).error("Failed to create the communication of node " + id, e);
			return null;
		}
	}

	public String getHost()
	{
		return properties.getProperty("host");
	}

	public int getPort()
	{
		// Defaults to 30303 when the node sets no port.
		return Integer.parseInt(properties.getProperty("port", "30303"));
	}

	/** The connection to the node for a pool of requests (from an agent or a centre); the same connection kind as createZalmeRioClientCommunication. */
	public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication(boolean agent)
	{
		// The agent flag does not change the connection made.
		return createZalmeRioClientCommunication();
	}
}
