package zalmerio.common.messaging;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/** The connection of a client to a ZalmeRio node, set up from properties; creates the executers of its messages. */
public abstract class ZalmeRioClientCommunication
{
	protected Properties prop = new Properties();
	@Getter
	@Setter
	protected String sessionId;
	@Getter
	protected boolean connected = false;

	public ZalmeRioClientCommunication()
	{
	}

	public ZalmeRioClientCommunication(Properties prop)
	{
		this.prop = prop;
		initilizeProperties();
	}

	protected void initilizeProperties()
	{
		sessionId = prop.getProperty("sessionId");
	}

	public void connect() throws Exception
	{
		connected = true;
	}

	public void close()
	{
		connected = false;
	}

	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();
}
