package zalmerio.eye.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** File helpers: delete (directories with their content), copy, rename, serialized objects. */
public class FileUtil
{
	/** The buffer size of the file streams of the server (property fileInputStream.bufferSize, bytes). */
	public static int inputStreamBufferSize = 64 * 1024;

	public static void updateFileInputStreamProps()
	{
		// Keeps the current size when the property is not set.
		inputStreamBufferSize = zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileInputStream.bufferSize", inputStreamBufferSize);
	}

	public static boolean deleteFile(File f) throws IOException
	{
		return deleteFile(f, true);
	}

	/** Deletes the file, or the directory and (recursive) all under it; true if it is gone. */
	public static boolean deleteFile(File f, boolean recursive) throws IOException
	{
		// A null or missing file counts as deleted.
		if(f == null || !f.exists()) return true;
		// Without recursion a non-empty directory is not emptied, so its delete fails and returns
		// false.
		File[] files = recursive && f.isDirectory() ? f.listFiles() : null;
		for(int i = 0; files != null && i < files.length; i++)
		{
			// Child results are not checked; a child left behind keeps the parent non-empty, and
			// the final delete reports it.
			deleteFile(files[i], true);
		}
		return f.delete();
	}

	public static void copy(File source, File target, boolean overwrite) throws IOException
	{
		// With overwrite false an existing target is left as it is, without notice.
		if(target.exists() && !overwrite) return;
		if(target.getParentFile() != null) target.getParentFile().mkdirs();
		// REPLACE_EXISTING only takes effect when overwrite is true, since the check above returns
		// otherwise. Attributes such as the modification time are copied too.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean rename(File source, File target, boolean overwrite)
	{
		try
		{
			// Without overwrite an existing target makes the move fail; that and any other IO
			// failure return false.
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

	/**
	 * Copies a file into the target directory, or the content of a directory into it (sub directories when
	 * includeSubDirs); only files the filter accepts, named in includeNames (when given) and not in excludeNames; an
	 * existing file is replaced only when overwrite. deleteSource deletes what was copied; stopOnError rethrows the
	 * first failure, else the copy goes on.
	 */
	public static void copyDir(File source, File targetDir, boolean includeSubDirs, boolean deleteSource, FileFilter filter,
			String[] includeNames, String[] excludeNames, boolean overwrite, boolean stopOnError) throws IOException
	{
		targetDir.mkdirs();
		// A plain file is handled as a directory of one file.
		File[] files = source.isDirectory() ? source.listFiles() : new File[]{source};
		for(int i = 0; files != null && i < files.length; i++)
		{
			File f = files[i];
			// includeNames applies at this level only and is not passed to sub directories;
			// excludeNames is.
			if(includeNames != null && !Arrays.asList(includeNames).contains(f.getName())) continue;
			if(excludeNames != null && Arrays.asList(excludeNames).contains(f.getName())) continue;
			try
			{
				if(f.isDirectory())
				{
					if(includeSubDirs)
						copyDir(f, new File(targetDir, f.getName()), true, deleteSource, filter, null, excludeNames, overwrite, stopOnError);
				}
				else if(filter == null || filter.accept(f))
				{
					// Checked before the copy, so a file not copied because the target exists is
					// not deleted from the source.
					boolean skipped = !overwrite && new File(targetDir, f.getName()).exists();
					copy(f, new File(targetDir, f.getName()), overwrite);
					// The result of delete is not checked, and directories themselves are not
					// removed.
					if(deleteSource && !skipped) f.delete();
				}
			}
			catch(IOException e)
			{
				// Without stopOnError the failed file is skipped and the rest go on.
				if(stopOnError) throw e;
			}
		}
	}

	/** Writes the object serialized (gzipped if compress), through path.tmp renamed to path if useTemp. */
	public static void writeToSerializedFile(String path, Object obj, boolean compress, boolean useTemp) throws IOException
	{
		File target = new File(path);
		// With useTemp a failure while writing leaves the old file at path as it was; the target
		// is replaced only after the whole object is written.
		File f = useTemp ? new File(path + ".tmp") : target;
		OutputStream out = new FileOutputStream(f);
		// Closing the ObjectOutputStream closes the gzip and file streams and finishes the gzip
		// trailer; the move has to come after it.
		try(ObjectOutputStream oos = new ObjectOutputStream(compress ? new GZIPOutputStream(out) : out))
		{
			oos.writeObject(obj);
		}
		if(useTemp) Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The object serialized in the file (gzipped if compressed), null when there is no file. */
	public static Object readFromSerializedFile(String path, boolean compressed) throws IOException, ClassNotFoundException
	{
		File f = new File(path);
		// A missing path or a directory gives null rather than an exception.
		if(!f.isFile()) return null;
		InputStream in = new FileInputStream(f);
		// compressed must match how the file was written.
		try(ObjectInputStream ois = new ObjectInputStream(compressed ? new GZIPInputStream(in) : in))
		{
			return ois.readObject();
		}
	}
}
