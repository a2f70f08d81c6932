/*
 * Checks the two data packet comparators, which order packets by the number in brackets after an
 * XPLG: prefix in their text. The boolean chosen at construction puts packets without a prefix
 * first (true) or last (false). Each must be antisymmetric, and a prefix whose number can't be
 * parsed compares equal.
 */
package zalmerio.eye.data.store.collection.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

class DataPacketsComparatorTest
{
	private static List<String> sorted(Comparator<DataSourceResultDataPacket> comp, String... values)
	{
		List<DataSourceResultDataPacket> packets = new ArrayList<>();
		// Each packet wraps a result whose value is the given text, with null as its second
		// argument.
		for(String v : values) packets.add(new DataSourceResultDataPacket(new LogDataSourceResult(v, null)));
		packets.sort(comp);
		return packets.stream().map(p -> (String)p.getDataSourceResult().getValue()).collect(Collectors.toList());
	}

	@Test
	void packetsOrderedByTheirPrefixUnprefixedFirstOrLast()
	{
		// The prefix need not start the text: "[a] XPLG:[...]c" still sorts by its number, after 1
		// and 2.
		String[] values = {"[a] XPLG:[1409558400003]c", "plain", "XPLG:[1409558400001]a", "XPLG:[1409558400002]b"};
		List<String> prefixed = List.of("XPLG:[1409558400001]a", "XPLG:[1409558400002]b", "[a] XPLG:[1409558400003]c");
		for(Comparator<DataSourceResultDataPacket> last : List.of(new HttpDataPacketsComparator(false), new PluginDataPacketsComparator(false)))
		{
			List<String> expected = new ArrayList<>(prefixed);
			expected.add("plain");
			assertEquals(expected, sorted(last, values));
		}
		for(Comparator<DataSourceResultDataPacket> first : List.of(new HttpDataPacketsComparator(true), new PluginDataPacketsComparator(true)))
		{
			List<String> expected = new ArrayList<>(List.of("plain"));
			expected.addAll(prefixed);
			assertEquals(expected, sorted(first, values));
		}
	}

	@Test
	void comparisonIsSymmetricAndUnparsableTimesAreEqual()
	{
		DataSourceResultDataPacket prefixed = new DataSourceResultDataPacket(new LogDataSourceResult("XPLG:[5]x", null));
		DataSourceResultDataPacket plain = new DataSourceResultDataPacket(new LogDataSourceResult("y", null));
		DataSourceResultDataPacket bad = new DataSourceResultDataPacket(new LogDataSourceResult("XPLG:[abc]z", null));
		for(Comparator<DataSourceResultDataPacket> comp : List.of(new HttpDataPacketsComparator(), new PluginDataPacketsComparator()))
		{
			// Swapping the arguments must flip the sign of the result.
			assertEquals(-comp.compare(plain, prefixed), comp.compare(prefixed, plain));
			// A prefix whose brackets hold no number compares equal to any prefixed packet.
			assertEquals(0, comp.compare(prefixed, bad));
		}
	}
}
