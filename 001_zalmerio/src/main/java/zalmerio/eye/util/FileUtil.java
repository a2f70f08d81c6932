package zalmerio.eye.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers: delete (directories with their content), copy, rename. */
public class FileUtil
{
	public static boolean deleteFile(File f) throws IOException
	{
		return deleteFile(f, true);
	}

	/** Deletes the file, or the directory and (recursive) all under it; true if it is gone. */
	public static boolean deleteFile(File f, boolean recursive) throws IOException
	{
		if(f == null || !f.exists()) return true;
		File[] files = recursive && f.isDirectory() ? f.listFiles() : null;
		for(int i = 0; files != null && i < files.length; i++)
		{
			deleteFile(files[i], true);
		}
		return f.delete();
	}

	public static void copy(File source, File target, boolean overwrite) throws IOException
	{
		if(target.exists() && !overwrite) return;
		if(target.getParentFile() != null) target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean rename(File source, File target, boolean overwrite)
	{
		try
		{
			if(overwrite)
				Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.move(source.toPath(), target.toPath());
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
