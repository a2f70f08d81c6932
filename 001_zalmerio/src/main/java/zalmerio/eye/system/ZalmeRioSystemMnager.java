package zalmerio.eye.system;

import lombok.Getter;

/** The system's messages to the users and their texts. */
@Getter
public class ZalmeRioSystemMnager
{
	private static final ZalmeRioSystemMnager instance = new ZalmeRioSystemMnager();
	protected final SystemMessages systemMessages = new SystemMessages();
	protected final SystemMessagesConfig config = new SystemMessagesConfig();

	public static ZalmeRioSystemMnager getInstance()
	{
		return instance;
	}
}
