/*
 * Orders data packets by the number inside the first "XPLG:[...]" marker in each packet's string
 * value. Two references to the same packet compare equal. A null packet sorts before a non-null
 * one, and a packet with no result sorts before one that has a result. Packets with the marker and
 * packets without it are ordered by unknownPrefixFirst. Two marked packets are compared
 * numerically.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.Comparator;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

public class HttpDataPacketsComparator implements Comparator<DataSourceResultDataPacket>
{
	/**
	 * When false, packets with the marker sort before packets without it; when true, this is
	 * reversed. Two unmarked packets compare equal.
	 */
	protected boolean unknownPrefixFirst = false;

	public static final String EVENT_PREFIX = "XPLG:[";
	
	public HttpDataPacketsComparator()
	{
	}
	
	public HttpDataPacketsComparator(boolean unknownPrefixFirst)
	{
		this.unknownPrefixFirst = unknownPrefixFirst;
	}

	@Override
	public int compare(DataSourceResultDataPacket dp1, DataSourceResultDataPacket dp2)
	{
		// 1. equals
		if (dp1 == dp2)
			return 0;

		// 2. nulls
		if (dp1 == null)
			return -1;
		if (dp2 == null)
			return 1;

		LogDataSourceResult dsResult1 = dp1.getDataSourceResult();
		LogDataSourceResult dsResult2 = dp2.getDataSourceResult();

		if (dsResult1 == null || dsResult2 == null)
		{
			if (dsResult1 != null)
				return 1;
			if (dsResult2 != null)
				return -1;

			return 0;
		}

		// 3. collector custom method
		// compare actual data if it is prefixed by 'XPLG:[timestamp]'
		String data1 = (String) dsResult1.getValue();
		String data2 = (String) dsResult2.getValue();

		int start1 = data1.indexOf(EVENT_PREFIX);
		int start2 = data2.indexOf(EVENT_PREFIX);

		// Example: dp1 holds "XPLG:[5]a" and dp2 holds "b". With unknownPrefixFirst false the
		// result is -1, so dp1 comes first; with it true the result is 1.
		if (start1 == -1 || start2 == -1)
		{
		
			if (start1 != -1)
				return unknownPrefixFirst ? 1 : -1;
			if (start2 != -1)
				return unknownPrefixFirst ? -1 : 1;
				
			return 0;
		}

		int end1 = data1.indexOf("]", start1);
		int end2 = data2.indexOf("]", start2);

		// The timestamp is the text between the prefix and the first "]" after the prefix. For
		// "XPLG:[1409558400001]msg", start is 0 and end is 19, giving substring(6, 19) =
		// "1409558400001".
		String tsStr1 = data1.substring(start1 + EVENT_PREFIX.length(), end1);
		String tsStr2 = data2.substring(start2 + EVENT_PREFIX.length(), end2);

		// A non-numeric or out-of-range value such as "XPLG:[abc]" fails to parse, and the pair is
		// then treated as equal.
		try
		{
			long ts1 = Long.parseLong(tsStr1);
			long ts2 = Long.parseLong(tsStr2);

			if (ts1 > ts2)
				return 1;
			else if (ts1 >= ts2)
				return 0;

			return -1;
		} catch (Throwable e)
		{
			// cannot parse, equals
			return 0;
		}
	}
}
