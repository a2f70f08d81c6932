/*
 * Converts a DataSync model into logs sync configuration objects; both methods are static and keep
 * no state. translateNode builds the node for one source and destination account pair. It sets a
 * key, a remote account when the source is a RemoteXplgAccount, one directory configuration per
 * source directory, an optional checksum configuration and metrics context attributes.
 * translateRepository builds the repository that points at the destination directory.
 */
package zalmerio.flux.model.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.automation.tasks.logssync.SyncLogsChecksumConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.flux.model.Checksum;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.flux.telemetry.MetricsInfo;

/** Turns a data sync into the logs sync configurations its jobs run: one node per source/destination pair, and the repository. */
public class DataSyncTranslator
{
	/** The node syncing the data sync's source directories from the source account (a remote ZalmeRio account). */
	public static SyncLogsNodeConfiguration translateNode(DataSync dataSync, String sourceAccountId, String destinationAccountId)
	{
		SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
		node.setKey(dataSync.getPathId(sourceAccountId, destinationAccountId));
		Account account = AddressBook.getInstance().getAccountById(sourceAccountId);
		// Any other account type, or no account for the id, leaves the remote account unset;
		// either way the repository directory is the source account id.
		if(account instanceof RemoteXplgAccount)
			node.setRemoteAccount((RemoteXplgAccount)account);
		node.setRepositoryDirectory(sourceAccountId);

		List<SyncLogsDirectoryConfiguration> directories = new ArrayList<>();
		for(SourceDirectory source : dataSync.getSourceDirectories())
		{
			SyncLogsDirectoryConfiguration directory = new SyncLogsDirectoryConfiguration();
			directory.setSyncDirectory(source.getRootDirectory());
			// Every slash, backslash, whitespace character and colon becomes an underscore. For
			// example, C:\logs\app gives the key C__logs_app.
			directory.setKey(source.getRootDirectory().replaceAll("[/\\\\\\s:]", "_"));
			directory.setSubdirsScanLevel(source.getDepth());
			directory.setTimeInterval(source.getTimeInterval());
			directory.setTimeIntervalUnit(source.getTimeIntervalUnit());
			directory.setFullSync(source.isFullSync());
			directory.setMarkCompletedTime(source.getMarkCompletedTime());
			directory.setDirectoriesToInclude(source.getIncludeDirectories());
			directory.setDirectoriesToExclude(source.getExcludeDirectories());
			directory.setFilesToInclude(source.getIncludeFiles());
			directory.setFilesToExclude(source.getExcludeFiles());
			directories.add(directory);
		}
		// An empty source directory list yields an empty array, not null.
		node.setSyncDirectoriesConfig(directories.toArray(new SyncLogsDirectoryConfiguration[0]));

		Checksum checksum = dataSync.getChecksum();
		// A null checksum, a null algorithm or NONE adds no checksum configuration to the node.
		if(checksum != null && checksum.getAlgorithm() != null && checksum.getAlgorithm() != Checksum.Algorithm.NONE)
		{
			SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
			// SHA1 is written as SHA-1; any other algorithm passes its enum constant name
			// unchanged.
			checksumConfig.setAlgorithm(checksum.getAlgorithm() == Checksum.Algorithm.SHA1 ? "SHA-1" : checksum.getAlgorithm().name());
			node.setCheckSumConfig(checksumConfig);
		}

		MetricsInfo metricsInfo = new MetricsInfo();
		Map<String, String> attributes = new HashMap<>();
		attributes.put("data-sync.id", dataSync.getId());
		attributes.put("data-sync.name", dataSync.getName());
		// task.id is the same path id used as the node key above.
		attributes.put("task.id", dataSync.getPathId(sourceAccountId, destinationAccountId));
		attributes.put("task.name", dataSync.getPathName(sourceAccountId, destinationAccountId));
		metricsInfo.setContextAttributes(attributes);
		node.setMetricsInfo(metricsInfo);
		return node;
	}

	/** The repository: the data sync's destination directory. */
	public static SyncLogsRepositoryConfiguration translateRepository(DataSync dataSync)
	{
		SyncLogsRepositoryConfiguration repository = new SyncLogsRepositoryConfiguration();
		repository.setRepositoryDirectory(dataSync.getDestinationDirectory());
		return repository;
	}
}
