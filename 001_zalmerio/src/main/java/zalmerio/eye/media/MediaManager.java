package zalmerio.eye.media;

import zalmerio.eye.util.Configurator;

/** Creates the media of an account, of the account's media class. */
public class MediaManager
{
	public static MediaManager newInstance()
	{
		return new MediaManager();
	}

	/** The media of the account's media class, null when the account names none. */
	public Media getMediaByAccount(Account account)
	{
		String mediaClass = account.getMediaClass();
		return mediaClass == null || mediaClass.isEmpty() ? null : (Media)Configurator.createInstance(mediaClass);
	}
}
