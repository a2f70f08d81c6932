/*
 * Checks that the plugin-listener store reader collects the log files in a listener's default
 * directory and merges their lines into one packet stream ordered by the bracketed number after
 * the XPLG prefix. It also checks that an older file of a host is deleted once that host has a
 * newer file. The test writes three files with set modification times and runs initCollection,
 * then pages the packets with nextWrapper under a packet cap.
 */
package zalmerio.eye.data.store.collection.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

class ListenerMultiStoreDataSourceReaderTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	/**
	 * Writes one line per argument and only then sets the modification time, since writing the
	 * file afterwards would move that time to the present.
	 */
	static File write(File dir, String name, long modified, String... lines) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), List.of(lines));
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Reduces each packet to its raw line value, so a whole sequence can be compared in one
	 * assertEquals.
	 */
	static List<Object> values(List<DataSourceResultDataPacket> packets)
	{
		return packets.stream().map(p -> p.getDataSourceResult().getValue()).collect(Collectors.toList());
	}

	@Test
	void sourcesCollectedInPrefixOrderAndTheirOldFilesRemoved() throws Exception
	{
		File dir = new File(ListenersManagerHelper.getDefaultListenerDirectory("pluginListener1"));
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// hostA has two files, and the older .1 file is expected to be removed. hostB keeps its
		// only file, even though that file is older than hostA.2.
		File oldA = write(dir, "hostA.1.log", now - 60000, "XPLG:[1000]a1", "XPLG:[3000]a2");
		File newA = write(dir, "hostA.2.log", now - 30000, "XPLG:[5000]a3");
		File onlyB = write(dir, "hostB.1.log", now - 45000, "XPLG:[2000]b1", "no prefix", "XPLG:[4000]b2");

		PluginListenerMultiStoreDataSourceReader reader = new PluginListenerMultiStoreDataSourceReader();
		reader.setLinearDs(new MultiFilesDataSource(dir.getPath(), "*.log", null));
		reader.setLbmId(ListenersManager.INTERNAL_LISTENER_PREFIX + "pluginListener1");
		reader.setListenerAccountInfoId("pluginListener1");
		StoreDataSourceReaderResponse response = reader.initCollection();

		assertEquals(2, response.getStatus());
		// The line without a prefix comes first, and the numbered lines follow from 1000 to 5000
		// with both hosts interleaved.
		assertEquals(List.of("no prefix", "XPLG:[1000]a1", "XPLG:[2000]b1", "XPLG:[3000]a2", "XPLG:[4000]b2", "XPLG:[5000]a3"), values(response.getPackets()));
		assertFalse(oldA.exists());
		assertTrue(newA.exists() && onlyB.exists());

		StoreDataSourceReaderRequest request = new StoreDataSourceReaderRequest();
		// With six lines and a cap of 4, the first call is expected to return status 1. The second
		// returns the last two lines, b2 and a3, with status 2, the same status initCollection
		// gave.
		request.setMaxPackets(4);
		assertEquals(1, reader.nextWrapper(request).getStatus());
		StoreDataSourceReaderResponse rest = reader.nextWrapper(request);
		assertEquals(2, rest.getStatus());
		assertEquals(List.of("XPLG:[4000]b2", "XPLG:[5000]a3"), values(rest.getPackets()));
	}
}
