package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Accepts the directories and the files whose names have the form of the log's name patterns. */
@AllArgsConstructor
public class LogFileFilter implements FileFilter, Serializable
{
	private static final long serialVersionUID = 1L;

	@Getter
	protected NameExpression expCheck;

	@Override
	public boolean accept(File file)
	{
		return file.isDirectory() || expCheck.acceptName(file.getName());
	}
}
