package zalmerio.eye.support;

import java.text.DecimalFormat;

/** Helpers of the support screens. */
public class SupportHelper
{
	/** A size in bytes as text: bytes, KB, MB or GB with two decimals. */
	public static String convertSize(long size)
	{
		DecimalFormat format = new DecimalFormat("#.##");
		// For example, 1536 gives "1.5 KB" and 1048576 gives "1 MB", because the format drops
		// trailing zeros.
		if(size < 1024) return size + " bytes";
		if(size < 1024L * 1024) return format.format(size / 1024.0) + " KB";
		if(size < 1024L * 1024 * 1024) return format.format(size / (1024.0 * 1024)) + " MB";
		return format.format(size / (1024.0 * 1024 * 1024)) + " GB";
	}
}
