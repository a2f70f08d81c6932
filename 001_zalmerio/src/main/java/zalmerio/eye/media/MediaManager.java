package zalmerio.eye.media;

import zalmerio.eye.util.Configurator;

/** Creates the media of an account, of the account's media class. */
public class MediaManager
{
	public static MediaManager newInstance()
	{
		// A new manager each call; it holds no state.
		return new MediaManager();
	}

	/** The media of the account's media class; for an account whose media the program does not hold, one that says so. */
	public Media getMediaByAccount(Account account)
	{
		String mediaClass = account.getMediaClass();
		// No media class, or one for which createInstance returns null, falls back to
		// MissingMedia, so this never returns null.
		Object media = mediaClass == null || mediaClass.isEmpty() ? null : Configurator.createInstance(mediaClass);
		return media != null ? (Media)media : new MissingMedia(account.getTypeForDisplay());
	}

	/** The media of accounts whose media the program does not hold: verifying fails and tells why. */
	private static class MissingMedia implements Media
	{
		private final String errorMessage;

		MissingMedia(String accountType)
		{
			errorMessage = "The program holds no media for " + accountType + " accounts";
		}

		@Override
		public boolean verify(Account account, boolean debug)
		{
			// Always fails, whatever the account.
			return false;
		}

		@Override
		public String getLastErrorMessage()
		{
			return errorMessage;
		}
	}
}
