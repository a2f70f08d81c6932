/*
 * Decides which entries a directory walk keeps. Files go through the include, exclude and
 * last-modified checks in that order. Directories go through acceptDirectory, and their answers
 * are cached in a map keyed by path plus the accept-all flag. The cache is an unsynchronized
 * HashMap, and clone gives a copy with an empty cache.
 */
package zalmerio.eye.knowledge.util;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Accepts files by name patterns (include/exclude regular expressions, names lower-cased unless case sensitive) and a
 * minimal last-modified time (minTimeFilterType 1), and directories by name patterns. With acceptAllByIncludeDirPatterns a directory is
 * checked against the exclude patterns only. With useDirectoriesMap the directories' answers are kept until reset.
 */
public class KnowledgeFileFilter implements FileFilter, Cloneable
{
	/**
	 * Compiled as given: only the file name is lower-cased, so when caseSensitive is false these
	 * patterns must be written in lower case to match anything.
	 */
	protected Pattern[] includePatterns;
	protected Pattern[] excludePatterns;
	protected boolean caseSensitive;
	protected long minTime;
	@Getter @Setter protected Pattern[] includeDirPatterns;
	/**
	 * Directory names are matched exactly as they are, whatever caseSensitive says.
	 */
	protected Pattern[] excludeDirPatterns;
	@Setter protected boolean acceptAllByIncludeDirPatterns = false;
	@Setter protected boolean useDirectoriesMap = true;
	protected Map<String, Boolean> directoriesMap = new HashMap<>();

	public KnowledgeFileFilter(String[] filesToInclude, String[] filesToExclude, boolean caseSensitive, long minTime, int minTimeFilterType,
			String[] directoriesToInclude, String[] directoriesToExclude)
	{
		this.includePatterns = compile(filesToInclude);
		this.excludePatterns = compile(filesToExclude);
		this.caseSensitive = caseSensitive;
		this.minTime = minTime;
		this.includeDirPatterns = compile(directoriesToInclude);
		this.excludeDirPatterns = compile(directoriesToExclude);
	}

	/**
	 * A null array stays null and means no patterns. An invalid expression throws
	 * PatternSyntaxException out of the constructor.
	 */
	protected static Pattern[] compile(String[] patterns)
	{
		if(patterns == null)
			return null;
		Pattern[] result = new Pattern[patterns.length];
		for(int i = 0; i < patterns.length; i++)
			result[i] = Pattern.compile(patterns[i]);
		return result;
	}

	/**
	 * Uses matches(), so a pattern must cover the whole name: "log" does not match "app.log", but
	 * ".*\\.log" does.
	 */
	protected static boolean matches(Pattern[] patterns, String name)
	{
		for(Pattern p : patterns)
			if(p.matcher(name).matches())
				return true;
		return false;
	}

	public boolean accept(File file)
	{
		if(file.isDirectory())
		{
			if(!useDirectoriesMap)
				return acceptDirectory(file.getName());
			// The flag is part of the key, so "/data/a|true" and "/data/a|false" are cached apart.
			// Replacing includeDirPatterns is not part of the key, so reset is needed afterwards.
			return directoriesMap.computeIfAbsent(file.getPath() + "|" + acceptAllByIncludeDirPatterns, k -> acceptDirectory(file.getName()));
		}
		String name = caseSensitive ? file.getName() : file.getName().toLowerCase();
		// A null or empty include list lets every name through. Exclude is checked afterwards and
		// wins over include.
		if(includePatterns != null && includePatterns.length > 0 && !matches(includePatterns, name))
			return false;
		if(excludePatterns != null && matches(excludePatterns, name))
			return false;
		// A minTime of 0 or less turns the time check off. An equal time passes. File.lastModified
		// returns 0 for a missing file, which fails any positive minTime.
		return minTime <= 0 || file.lastModified() >= minTime;
	}

	protected boolean acceptDirectory(String name)
	{
		if(excludeDirPatterns != null && matches(excludeDirPatterns, name))
			return false;
		// Exclude patterns are applied even when acceptAllByIncludeDirPatterns is set.
		return acceptAllByIncludeDirPatterns || includeDirPatterns == null || includeDirPatterns.length == 0 || matches(includeDirPatterns, name);
	}

	/** Forgets the directories' answers. */
	public void reset()
	{
		directoriesMap.clear();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		KnowledgeFileFilter filter = (KnowledgeFileFilter)super.clone();
		// The cloned filter gets its own empty cache, but it shares the pattern arrays, because
		// super.clone copies only the references.
		filter.directoriesMap = new HashMap<>();
		return filter;
	}
}
