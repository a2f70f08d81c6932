/*
 * Lists a directory on a remote node through the messaging layer and checks a remote account
 * through RemoteApiHelper. The other media operations return fixed values such as false, null, 0
 * or an empty array. getList finds the node whose id equals the account's id, sends a file-list
 * request carrying the directory, mode and filter configuration, and turns the returned files into
 * XFileInfo entries. Each listing opens and closes its own connection, so no connection state is
 * kept between calls.
 */
package zalmerio.eye.media;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.messaging.producers.browse.FileListRequestMessageProducer;
import zalmerio.eye.remote.RemoteApiHelper;

@Log4j
public class RemoteXplgMedia extends AbstractRemoteMedia
{
    @Getter
    @Setter
    protected String id = null;

    @Override
    public String getType()
    {
        return null;
    }

    @Override
    public boolean connect(Account account)
    {
        return false;
    }

    @Override
    public XFileInfo[] getFileList(String source)
    {
        return new XFileInfo[0];
    }

    @Override
    public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch)
    {
        return false;
    }

    @Override
    public boolean close()
    {
        return false;
    }

    @Override
    public JobStatus getJobStatus()
    {
        return null;
    }

    @Override
    public boolean connect()
    {
        return false;
    }

    @Override
    public boolean isConnected()
    {
        return true;
    }

    @Override
    public int getFileType(String unixStylePath)
    {
        return 0;
    }

    @Override
    public XFileInfo[] getList(String directory, int mode, FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration)
    {
        try
        {
            // The inherited account must be set first. A null account, a missing or disabled node,
            // or a null communication object all end in the empty array.
            XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(account.getId());
            if (node != null && node.isEnabled())
            {
                ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
                if (comm != null)
                {
                    // Connect, send the request, wait for the reply, then close; the reply is read
                    // before the connection closes.
                    comm.connect();
                    FileListRequestMessageProducer handler = new FileListRequestMessageProducer();
                    ZalmeRioMessage message = handler.getMessageRequest();
                    FileListRequest req = new FileListRequest(directory, mode, fileFilterConfiguration);
                    message.setData(req);
                    ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
                    executer.sendMessage(message);
                    ZalmeRioMessage result = executer.receiveMessage();
                    comm.close();

                    // The reply data is expected to be a File array; any other type throws, and
                    // the catch turns that into an empty result.
                    Stream<File> files = Arrays.stream((File[]) result.getData());
                    if (fileFilter != null)
                    {
                        // The filter configuration travels with the request, while this FileFilter
                        // is applied here to the returned files.
                        files = files.filter(fileFilter::accept);
                    }
                    return files.map(file ->
                    {
                        XFileInfo fileInfo = new XFileInfo();
                        // Every entry records the requested directory rather than the file's own
                        // parent.
                        fileInfo.setDirectory(directory);
                        fileInfo.setIsDirectory(file.isDirectory());
                        fileInfo.setLastUpdate(file.lastModified());
                        fileInfo.setName(file.getName());
                        fileInfo.setSize(file.length());
                        return fileInfo;
                    }).toArray(XFileInfo[]::new);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged without the exception and yields an empty array.
            log.error("Failed to get File List");
        }
        return new XFileInfo[]{};
    }

    @Override
    public int getFileType(String unixStylePath, HashMap fileTypes)
    {
        return 0;
    }

    @Override
    public String getHomeDir()
    {
        return null;
    }

    @Override
    public File createFile(String pathname, XFileInfo xfileInfo)
    {
        return null;
    }

    @Override
    public boolean verify(Account account, boolean debugMode)
    {
        try {
            // The debugMode argument is not passed on; true is always given. A
            // non-RemoteXplgAccount argument or any thrown exception gives false.
            return RemoteApiHelper.verifyRemote((RemoteXplgAccount) account, true);
        }
        catch (Exception e)
        {
        }
        return false;
    }
}
