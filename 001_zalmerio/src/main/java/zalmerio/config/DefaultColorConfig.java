package zalmerio.config;

/** Default colours: the background colours given to the logs of a merged log view. */
public class DefaultColorConfig
{
	/**
	 * Handed out as is, so a caller that changes the array changes the defaults for every user of
	 * this config.
	 */
	protected String[] defMergeBgColors = {"#FFFFFF", "#EAF2FB", "#FDF3E7", "#EEF7EA", "#F6ECF7", "#FBFAE6"};

	public String[] getDefMergeBgColors()
	{
		return defMergeBgColors;
	}

	public void setDefMergeBgColors(String[] defMergeBgColors)
	{
		this.defMergeBgColors = defMergeBgColors;
	}
}
