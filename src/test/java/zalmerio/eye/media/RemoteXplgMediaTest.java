/*
 * Tests the remote media against a node that is this same process. Setup adds a node user to the
 * realm, starts the web server on a free port and writes a cloud.xml whose node remote1 points at
 * that server with the user's credentials. A media object whose account carries only the id
 * remote1 lists a directory through the node, filtered by mode. The site manager also asks the
 * node for a module's members.
 */
package zalmerio.eye.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;

/** A remote ZalmeRio node (conf/general/cloud.xml) reached through the message layer of a server on a free loopback port. */
class RemoteXplgMediaTest
{
	static Server server;

	@BeforeAll
	static void start() throws Exception
	{
		Path root = TestRoot.init();
		ZalmerioSecurityManager.getInstance().getZalmerioRealm().addUser(new ZalmerioUser("node", "Node"), "nodepw");
		int port = TestRoot.freePort();
		server = ZalmerioWebServer.start(port);
		Files.writeString(root.resolve("conf/general/cloud.xml"), "<Cloud><Node id=\"remote1\" name=\"remote\" zalmerioURL=\"http://127.0.0.1:" + port
				+ "/logeye\" user=\"node\" password=\"nodepw\" readTimeout=\"20000\"/></Cloud>");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Sorts the names, so the assertions do not depend on the order the listing returns.
	 */
	static String[] names(XFileInfo[] infos)
	{
		return Arrays.stream(infos).map(XFileInfo::getName).sorted().toArray(String[]::new);
	}

	@Test
	void listsTheFilesOfADirectoryOfTheNode(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("a.log"), "line\n");
		Files.createDirectory(dir.resolve("sub"));
		RemoteXplgAccount account = new RemoteXplgAccount();
		account.setId("remote1");
		RemoteXplgMedia media = new RemoteXplgMedia();
		media.setAccount(account);

		assertArrayEquals(new String[] {"a.log", "sub"}, names(media.getList(dir.toString(), XFileInfo.MODE_ALL)));
		XFileInfo[] files = media.getList(dir.toString(), XFileInfo.MODE_FILES);
		assertArrayEquals(new String[] {"a.log"}, names(files));
		// "line\n" is five bytes.
		assertEquals(5, files[0].getSize());
		assertArrayEquals(new String[] {"sub"}, names(media.getList(dir.toString(), XFileInfo.MODE_DIRECTORIES)));
		// A directory that does not exist gives an empty array rather than an error.
		assertEquals(0, media.getList(dir.resolve("missing").toString(), XFileInfo.MODE_ALL).length);
		assertEquals(true, media.verify(account, false));
	}

	@Test
	void asksTheNodeForItsModulesMembers() throws Exception
	{
		Path modules = Files.createDirectories(Path.of(SiteManagment.MODULES_CONF_DIR));
		// Defines module remoteWeb with the single member remoteLog1. The node is the server
		// started above, so it answers from this directory.
		Files.writeString(modules.resolve("remoteWeb.xml"), "<Module id=\"remoteWeb\" name=\"Web\"><ModuleMember id=\"remoteLog1\" name=\"access\"/></Module>");
		// the test root is shared: other tests may add modules of their own
		assertEquals(List.of("remoteLog1"), SiteManagment.getInstance().getRemoteModulesFromNodeId("remote1").get("remoteWeb"));
	}
}
