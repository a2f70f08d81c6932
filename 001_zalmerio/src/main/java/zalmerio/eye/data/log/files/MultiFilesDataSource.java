package zalmerio.eye.data.log.files;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * The lines of the files of a log: the files of a directory whose names match the log's file name pattern (a glob),
 * oldest first, read line after line. A position is a reference to a line of a file.
 */
public class MultiFilesDataSource extends LinearDataSource
{
	protected String directory;
	protected String fileNamePattern;
	protected String charset;
	protected File[] files;
	protected List<String> lines;
	protected List<Integer> fileStarts;
	/** The index of the next line to read. */
	protected int position = 0;

	public MultiFilesDataSource(String directory, String fileNamePattern, String charset)
	{
		this.directory = directory;
		// No pattern matches every file of the directory.
		this.fileNamePattern = fileNamePattern == null || fileNamePattern.isEmpty() ? "*" : fileNamePattern;
		this.charset = charset;
	}

	public MultiFilesDataSource(File[] files, String charset)
	{
		// A fixed list: update reads these files but never lists any again.
		this.files = files;
		this.charset = charset;
	}

	/** Lists the files again and reads their lines; the position is kept. */
	@Override
	public void update() throws Exception
	{
		if(directory != null)
		{
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + fileNamePattern);
			// Only plain files whose name alone matches the glob; subdirectories are not searched.
			File[] found = new File(directory).listFiles(f -> f.isFile() && matcher.matches(f.toPath().getFileName()));
			// listFiles gives null when the directory cannot be listed; that counts as no files.
			files = found == null ? new File[0] : found;
			// Oldest first, with equal times ordered by name, so the order is the same on every
			// update.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		}
		List<String> all = new ArrayList<>();
		List<Integer> starts = new ArrayList<>();
		// No charset named: the platform default.
		Charset cs = charset == null || charset.isEmpty() ? Charset.defaultCharset() : Charset.forName(charset);
		for(File f : files)
		{
			starts.add(all.size());
			all.addAll(Files.readAllLines(f.toPath(), cs));
		}
		// Assigned only after every file is read, so a file that fails to read or decode leaves
		// the previous lines and starts in place.
		lines = all;
		fileStarts = starts;
	}

	protected List<String> lines() throws Exception
	{
		// Files are first listed and read on the first access, not when the source is built.
		if(lines == null) update();
		return lines;
	}

	/** True when the files are those of a directory matching the pattern, so files come and go. */
	public boolean isDynamicFile()
	{
		return directory != null;
	}

	/** True while the files are still to be listed and read (done on the first read). */
	public boolean isDoUpdateOnInit()
	{
		return lines == null;
	}

	/** The files of this source by source key (a file's name up to its first dot), each key a source of its own; null if they cannot be listed. */
	public HashMap<String, MultiFilesDataSource> splitBySourceKeys()
	{
		try
		{
			lines();
		}
		catch(Exception e)
		{
			log.error("Failed to list the files of " + getInfo(), e);
			return null;
		}
		HashMap<String, List<File>> byKey = new HashMap<>();
		for(File f : files)
		{
			String name = f.getName();
			// The key is the name up to its first dot. E.g. app.log and app.2.log share key app; a
			// name starting with a dot, or with none, is its own key.
			String key = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
			byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
		}
		HashMap<String, MultiFilesDataSource> result = new HashMap<>();
		// Each part has fixed files and this source's charset, and keeps their sorted order.
		byKey.forEach((key, list) -> result.put(key, new MultiFilesDataSource(list.toArray(new File[0]), charset)));
		return result;
	}

	protected LogDataSourceResult result(int index)
	{
		int file = 0;
		while(file + 1 < fileStarts.size() && fileStarts.get(file + 1) <= index) file++;
		return new LogDataSourceResult(lines.get(index), new LineReference(files[file].getAbsolutePath(), index - fileStarts.get(file)));
	}

	@Override
	public LogDataSourceResult nextLogResult() throws Exception
	{
		// At the end, null is returned and the position stays, so later calls keep returning null.
		return position < lines().size() ? result(position++) : null;
	}

	@Override
	public LogDataSourceResult prevLogResult() throws Exception
	{
		// An update may have left fewer lines; the position is brought back within them before
		// stepping back.
		position = Math.min(position, lines().size());
		return position > 0 ? result(--position) : null;
	}

	@Override
	public DataSourceResult next() throws Exception
	{
		return nextLogResult();
	}

	@Override
	public DataSourceResult prev() throws Exception
	{
		return prevLogResult();
	}

	protected int indexOf(DataReference ref) throws Exception
	{
		lines();
		LineReference line = (LineReference)ref;
		for(int i = 0; i < files.length; i++)
		{
			// The line counts from the file's start and is capped at the end of all lines.
			if(files[i].getAbsolutePath().equals(line.getFile())) return Math.min(fileStarts.get(i) + line.getLine(), lines.size());
		}
		// A reference to a file no longer listed throws and leaves the position as it was.
		throw new IllegalArgumentException("No file " + line.getFile() + " in log data source");
	}

	/** The next line read is the referenced one. */
	@Override
	public void goToByRef(DataReference ref) throws Exception
	{
		position = indexOf(ref);
	}

	/** The reference of the next line to read. */
	@Override
	public DataReference getRef() throws Exception
	{
		if(position < lines().size()) return result(position).getDataReference();
		// At the end, the reference is one past the last line of the last file; goToByRef with it
		// returns to the end. With no files it is null.
		return files.length == 0 ? null : new LineReference(files[files.length - 1].getAbsolutePath(), position - fileStarts.get(files.length - 1));
	}

	@Override
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception
	{
		int middle = (indexOf(from) + indexOf(to)) / 2;
		return middle < lines.size() ? result(middle).getDataReference() : getRef();
	}

	@Override
	public void goStart() throws Exception
	{
		position = 0;
	}

	@Override
	public void goEnd() throws Exception
	{
		position = lines().size();
	}

	@Override
	public Comparator getDataRefComparator()
	{
		return (a, b) ->
		{
			try
			{
				// Compares by place among all lines, so lines of older files sort first. A
				// reference to an unlisted file throws IllegalStateException out of the sort.
				return Integer.compare(indexOf((DataReference)a), indexOf((DataReference)b));
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
		};
	}

	@Override
	public File[] getDataAsFiles()
	{
		return files;
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder()
	{
		return null;
	}

	@Override
	public String getInfo()
	{
		return directory != null ? directory + File.separator + fileNamePattern : Arrays.toString(files);
	}

	@Override
	public JobStatus getJobStatus()
	{
		return null;
	}

	@Override
	public String getID()
	{
		return getInfo();
	}

	@Override
	public String getName()
	{
		return fileNamePattern;
	}

	@Override
	public void dispose()
	{
		// Drops the lines but not the files; a later read lists and reads them again, though the
		// source stays marked closed.
		lines = null;
		setClosed(true);
	}

	@Override
	public long getSize()
	{
		long size = 0;
		// Lengths from the last listing; 0 before a directory's files are first listed.
		for(int i = 0; files != null && i < files.length; i++) size += files[i].length();
		return size;
	}

	/** A line of a file of the log. */
	public static class LineReference implements DataReference
	{
		protected final String file;
		/**
		 * Zero-based index of the line within its file.
		 */
		protected final int line;

		public LineReference(String file, int line)
		{
			this.file = file;
			this.line = line;
		}

		public String getFile()
		{
			return file;
		}

		public int getLine()
		{
			return line;
		}

		@Override
		public boolean equals(Object o)
		{
			// Equal by file path and line, so equal references match across sources over the same
			// files.
			return o instanceof LineReference && ((LineReference)o).file.equals(file) && ((LineReference)o).line == line;
		}

		@Override
		public int hashCode()
		{
			// Consistent with equals.
			return file.hashCode() * 31 + line;
		}

		@Override
		public String toString()
		{
			return file + ":" + line;
		}
	}
}
