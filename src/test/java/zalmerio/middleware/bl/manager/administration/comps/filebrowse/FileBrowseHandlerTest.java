/*
 * These tests run FileBrowseHandler on trees made in a JUnit temporary directory. They check
 * listing order and file data, the directory-only filter, the parent chain up to "/", and path
 * checks that throw for missing paths or for files where a directory is needed. The last test adds
 * a realm user with a files whitelist and checks that a handler built for that user lists only the
 * entries on the way to and below the whitelisted directory. It removes the user in finally, so
 * the shared realm is left as it was.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

/** The file browser on the local file system, over a temporary tree. */
class FileBrowseHandlerTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void browsesALocalDirectoryTree(@TempDir Path dir) throws Exception
	{
		// The tree is logs/old as a directory, plus b.log (5 bytes) and A.log (1 byte).
		Files.createDirectories(dir.resolve("logs/old"));
		Files.writeString(dir.resolve("logs/b.log"), "12345");
		Files.writeString(dir.resolve("logs/A.log"), "1");
		// With a null user context no whitelist applies, and the handler works on the local file
		// system.
		FileBrowseHandler handler = new FileBrowseHandler(null, null);

		assertTrue(handler.isLocal());
		// Expecting "/" among the roots assumes a Unix-like file system.
		assertTrue(handler.getRootDirs(null).contains("/"));

		List<FileInfo> files = handler.getFileList(dir.resolve("logs").toString(), null);
		// The directory comes first, then the files in the order the expected list fixes.
		assertEquals(List.of("old", "A.log", "b.log"), files.stream().map(FileInfo::getName).collect(Collectors.toList()));
		assertTrue(files.get(0).isDirectory());
		// The size is the byte count of "12345".
		assertEquals(5, files.get(2).getSize());
		assertEquals(dir.resolve("logs/b.log").toString(), files.get(2).getPath());

		// With the directory-only flag on, the two log files drop out of the same listing.
		handler.setDirectoryOnly(true);
		assertEquals(List.of("old"), handler.getFileList(dir.resolve("logs").toString(), null).stream().map(FileInfo::getName).collect(Collectors.toList()));

		assertEquals("b.log", handler.getFileNameFromPath(dir.resolve("logs/b.log").toString()));
		// For a file path the chain runs from "/" at index 0 down to the file's parent directory
		// at the last index; the file itself is not included.
		FileInfo[] parents = handler.createDirectoriesToRoot(dir.resolve("logs/b.log").toString());
		assertEquals(dir.resolve("logs").toString(), parents[parents.length - 1].getPath());
		assertEquals("/", parents[0].getPath());
		assertTrue(Arrays.stream(parents).allMatch(FileInfo::isDirectory));
	}

	@Test
	void pathChecksRefuseMissingPathsAndFilesWhereADirectoryIsNeeded(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("a.log"), "a");
		FileBrowseHandler handler = new FileBrowseHandler(null, null);

		// The boolean says whether the path must be a directory; an existing path that meets it
		// returns true.
		assertTrue(handler.verifyPath(dir.toString(), true));
		assertTrue(handler.verifyPath(dir.resolve("a.log").toString(), false));
		assertThrows(MiddlewareNotDirectoryException.class, () -> handler.verifyPath(dir.resolve("a.log").toString(), true));
		// A missing path fails with HTTP status 400, while a file where a directory is needed
		// fails with its own exception.
		MiddlewareIllegalArgumentException missing = assertThrows(MiddlewareIllegalArgumentException.class,
				() -> handler.verifyPath(dir.resolve("none").toString(), false));
		assertEquals(400, missing.getHttpStatus());
		// Unlike verifyPath, this returns false for an existing file instead of throwing.
		assertFalse(handler.isDirectoryWithVerify(dir.resolve("a.log").toString()));
		assertTrue(handler.isDirectoryWithVerify(dir.toString()));
	}

	@Test
	void aRealmUserWithAFilesWhitelistSeesOnlyThePathsUnderIt(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("logs/old"));
		Files.createDirectories(dir.resolve("other"));
		ZalmerioUser walt = new ZalmerioUser("walt", "Walt");
		// The whitelist is the single path of the logs directory.
		walt.setFilesWhitelistStr(dir.resolve("logs").toString());
		ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
		realm.addUser(walt, "waltpw");
		UserSecurity user = new UserSecurity();
		user.setName("walt");
		try
		{
			// The UserSecurity carries only the name "walt", matching the realm user added above.
			FileBrowseHandler handler = new FileBrowseHandler(new UserContext(user), null);
			// Listing the parent of the whitelisted directory shows only "logs"; "other" is
			// hidden.
			assertEquals(List.of("logs"), handler.getFileList(dir.toString(), null).stream().map(FileInfo::getName).collect(Collectors.toList()));
			assertEquals(List.of("old"), handler.getFileList(dir.resolve("logs").toString(), null).stream().map(FileInfo::getName).collect(Collectors.toList()));
			// A path outside the whitelist gives an empty list, not an exception.
			assertTrue(handler.getFileList(dir.resolve("other").toString(), null).isEmpty());
			// a path that goes up out of the whitelisted directory lists no more than its parent does
			assertEquals(List.of("logs"), handler.getFileList(dir.resolve("logs/..").toString(), null).stream().map(FileInfo::getName).collect(Collectors.toList()));
		}
		finally
		{
			// Removing the user here keeps other tests from seeing the whitelisted account.
			realm.removeUser("walt");
		}
	}
}
