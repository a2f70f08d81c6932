package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** For the listing of an external media: accepts the directories of the log's directory pattern and its files. */
@AllArgsConstructor
public class ExternalMediaDirPaternFilter implements FileFilter, Serializable
{
	private static final long serialVersionUID = 1L;

	@Getter
	protected NameExpression expCheck;

	@Override
	public boolean accept(File file)
	{
		return file.isDirectory() ? expCheck.acceptDirForDepth(file.getPath(), new DatePatternFilter()) : expCheck.acceptName(file.getName());
	}
}
