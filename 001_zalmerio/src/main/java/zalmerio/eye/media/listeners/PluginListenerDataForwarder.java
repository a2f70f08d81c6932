package zalmerio.eye.media.listeners;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;

import zalmerio.eye.data.store.collection.listeners.PluginDataPacketsComparator;

/**
 * The host's forwarder of a plugin listener account: appends each record, as "XPLG:[time]message", to the file of its
 * log in the listener's directory (where the listener data readers read). The listener names each log (setLogInfo),
 * else the log is named by the record's host.
 */
public class PluginListenerDataForwarder implements PluginDataForwarder
{
	private static Logger log = Logger.getLogger(PluginListenerDataForwarder.class);

	protected final File dir;
	protected final Listener listener;
	protected final Map<String, PluginListenerLogInfo> logs = new HashMap<>();

	public PluginListenerDataForwarder(String accountId, Listener listener)
	{
		this.dir = new File(ListenersManagerHelper.getDefaultListenerDirectory(accountId));
		this.listener = listener;
	}

	@Override
	public synchronized boolean forwardData(PluginDataForwarderMessage message)
	{
		// Logs are keyed by host and extra info. setLogInfo runs once per key, at the key's first
		// record, and later records reuse the same info object, so a log name set later still
		// applies.
		PluginListenerLogInfo info = logs.computeIfAbsent(message.getHost() + "|" + message.getExtraInfo(), k -> {
			PluginListenerLogInfo i = new PluginListenerLogInfo(message);
			listener.setLogInfo(i);
			return i;
		});
		// the source key of a file is its name up to the first dot
		String source = (info.getLogName() != null ? info.getLogName() : message.getHost()).replace('.', '_');
		try
		{
			// This runs on every record, so a removed directory is created again. Its result is
			// ignored.
			dir.mkdirs();
			// The file is created or appended and closed again for each record. For example, host
			// "db1.local" with no log name writes to "db1_local.log".
			Files.writeString(new File(dir, source + ".log").toPath(),
					PluginDataPacketsComparator.EVENT_PREFIX + message.getTimestamp() + "]" + message.getMessage() + System.lineSeparator(),
					info.getCharset() != null ? Charset.forName(info.getCharset()) : StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return true;
		}
		catch(IOException e)
		{
			log.error("Failed to store a record of " + dir, e);
			// The caller gets false for a failed write. The record is not kept.
			return false;
		}
	}
}
