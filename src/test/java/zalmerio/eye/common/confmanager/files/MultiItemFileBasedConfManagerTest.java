/*
 * Checks a manager that keeps items in JSON files, at most two per file going by the counts
 * checked, and persists or removes them as they change. A fresh manager on the same directory
 * shows what was persisted. The second test makes sure an item set in memory only is not lost by
 * checkForChanged before persist writes it.
 */
package zalmerio.eye.common.confmanager.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.common.assets.config.AssetMetadata;

class MultiItemFileBasedConfManagerTest
{
	static MultiItemFileBasedConfManager<AssetMetadata> manager(Path dir)
	{
		MultiItemFileBasedConfManager<AssetMetadata> manager = new MultiItemFileBasedConfManager<>();
		// The 2 is the limit of items per file: three items take two files.
		manager.init(new InitMultiFileConfManagerRequest<>(".json", AssetMetadata.class, 2,
				FilesHandlerConf.builder().dirPathTemplates(List.of(dir.toString())).build()));
		return manager;
	}

	@Test
	void itemsAreSplitOverFilesAndUpdatedInPlace(@TempDir Path dir)
	{
		MultiItemFileBasedConfManager<AssetMetadata> manager = manager(dir);
		for(String id : List.of("a", "b", "c"))
		{
			// The last argument true writes each change to the files at once.
			manager.setObject(id, AssetMetadata.builder().id(id).name(id).build(), true);
		}
		assertEquals(2, dir.toFile().listFiles().length);

		manager.setObject("a", AssetMetadata.builder().id("a").name("renamed").build(), true);
		manager.removeObject("c", true);
		// With "c" removed, "a" and "b" fit in one file.
		assertEquals(1, dir.toFile().listFiles().length);

		MultiItemFileBasedConfManager<AssetMetadata> reloaded = manager(dir);
		assertEquals(2, reloaded.getAll().size());
		assertEquals("renamed", reloaded.getObjectById("a").getName());
		assertNull(reloaded.getObjectById("c"));
	}

	@Test
	void anItemNotYetPersistedOutlivesACheckForChanges(@TempDir Path dir)
	{
		MultiItemFileBasedConfManager<AssetMetadata> manager = manager(dir);
		// With false the item stays in memory only until persist.
		manager.setObject("a", AssetMetadata.builder().id("a").name("a").build(), false);
		manager.checkForChanged();
		manager.persist();
		assertEquals("a", manager(dir).getObjectById("a").getName());
	}
}
