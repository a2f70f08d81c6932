package zalmerio.eye.media.dfs.hdfs;

import zalmerio.eye.media.Account;

/** A Hadoop file system account. */
public class HDFSAccount extends Account
{
	public String getType()
	{
		return "hdfs";
	}

	public String getTypeForDisplay()
	{
		return "HDFS";
	}
}
