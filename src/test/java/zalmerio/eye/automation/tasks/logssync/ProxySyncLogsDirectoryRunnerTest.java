/*
 * Copies a directory that a second server on loopback reads for a sync node whose Remote account
 * has that server's id, and compares the copy with the source.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;

/** A log sync node with a remote account: its directory is read by the node (a second server on loopback) through the message layer. */
class ProxySyncLogsDirectoryRunnerTest
{
	@Test
	void syncsTheDirectoryOfARemoteNode(@TempDir Path dir) throws Exception
	{
		// The node's id, agent1, is the one the Remote account in the configuration names.
		Server server = TestRoot.startNode("agent1", "agent", "agent", "agentpw");
		try
		{
			Path src = Files.createDirectories(dir.resolve("agent/logs"));
			// One hundred lines give the copy enough bytes to compare.
			Files.writeString(src.resolve("app.log"), "remote line\n".repeat(100));
			Path conf = dir.resolve("sync.xml");
			// The repository directory of the node and that of the directory nest, so the copy
			// lands at repo/agent/logs/app.log.
			Files.writeString(conf, "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='" + dir.resolve("repo") + "'/>"
					+ "<SyncLogsNode key='agentNode' repositoryDirectory='agent'>"
					+ "<Remote><Account classKey='zalmerio.eye.media.remote.RemoteXplgAccount' id='agent1' name='agent' hostName='127.0.0.1'/></Remote>"
					+ "<SyncLogsDirectory key='logs' syncDirectory='" + src + "' repositoryDirectory='logs' markCompletedTime='0'/>"
					+ "</SyncLogsNode></SyncLogsConfiguration>");
			SyncLogsTask task = new SyncLogsTask();
			task.setId("remotesync");
			task.setName("remote sync");
			task.setSyncLogsConfigurationFilePath(conf.toString());

			task.executeScanFromConfigurationFile();
			// Copies are done by jobs, so the check waits for them to finish.
			SyncLogsTaskTest.waitForJobs();

			assertEquals("remote line\n".repeat(100), Files.readString(dir.resolve("repo/agent/logs/app.log")));
		}
		finally
		{
			// The node is stopped even if the sync or the check fails.
			server.stop();
		}
	}
}
