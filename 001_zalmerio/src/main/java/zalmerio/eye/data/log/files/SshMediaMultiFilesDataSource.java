package zalmerio.eye.data.log.files;

/** The files of a log on another machine, reached over SSH (an SSH media) and read as those of a local directory. */
public class SshMediaMultiFilesDataSource extends MultiFilesDataSource
{
	public SshMediaMultiFilesDataSource(String directory, String fileNamePattern, String charset)
	{
		super(directory, fileNamePattern, charset);
	}
}
