package zalmerio.eye.media.ext;

import java.io.File;

/** A file of an external media: a path of the media, not of the local disk. */
public class ExternalFile extends File
{
	private static final long serialVersionUID = 1L;

	/**
	 * This field is transient, so it is null after deserialization.
	 */
	protected transient AbstractExternalMedia externalMedia;

	public ExternalFile(AbstractExternalMedia media, String parent, String child)
	{
		super(parent, child);
		this.externalMedia = media;
	}

	public ExternalFile(AbstractExternalMedia media, String pathname)
	{
		super(pathname);
		this.externalMedia = media;
	}
}
