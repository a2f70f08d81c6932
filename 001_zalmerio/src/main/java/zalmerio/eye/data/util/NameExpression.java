package zalmerio.eye.data.util;

import java.io.Serializable;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The files of a log: a directory pattern and name patterns (separated by ';'), each with text, "*" and fields such
 * as {date,yyyy-MM-dd}.
 */
public class NameExpression implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String DATE_FIELD = "{date,";

	@Getter
	protected String directory;
	@Getter
	protected String zalmerioNamePatternsStr;
	@Getter
	protected PatternsParserWrapper[] parsers;
	private final PatternsParser directoryLevels;

	public NameExpression(String directory, String zalmerioNamePatternsStr)
	{
		this.directory = directory;
		this.zalmerioNamePatternsStr = zalmerioNamePatternsStr;
		this.directoryLevels = directory != null ? new PatternsParser(directory, true) : null;
		String[] patterns = zalmerioNamePatternsStr != null ? zalmerioNamePatternsStr.split(";") : new String[0];
		parsers = new PatternsParserWrapper[patterns.length];
		for (int i = 0; i < patterns.length; i++)
			parsers[i] = new PatternsParserWrapper(new PatternsParser(patterns[i].trim(), false), patterns[i].contains(DATE_FIELD));
	}

	/** The directory pattern by levels when it has fields, else null. */
	public PatternsParser getDirParser()
	{
		return directory != null && directory.contains("{") ? directoryLevels : null;
	}

	/** True when each level of the directory has the form of the directory pattern's level at that depth. */
	public boolean acceptDirForDepth(String dir, DatePatternFilter datePatternFilter)
	{
		if (directoryLevels == null)
			return true;
		String[] levels = Arrays.stream(dir.replace('\\', '/').split("/")).filter(level -> !level.isEmpty()).toArray(String[]::new);
		if (levels.length > directoryLevels.getSubPatternsCount())
			return false;
		for (int i = 0; i < levels.length; i++)
		{
			if (!datePatternFilter.accept(directoryLevels.getSubPatternAt(i), levels[i]))
				return false;
		}
		return true;
	}

	/** True when the file name has the form of one of the name patterns. */
	public boolean acceptName(String name)
	{
		DatePatternFilter datePatternFilter = new DatePatternFilter();
		for (PatternsParserWrapper wrapper : parsers)
		{
			if (wrapper.getParser().getSubPatternsCount() > 0 && datePatternFilter.accept(wrapper.getParser().getSubPatternAt(0), name))
				return true;
		}
		return false;
	}

	@Getter
	@AllArgsConstructor
	public static class PatternsParserWrapper implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final PatternsParser parser;
		private final boolean useDateFormat;
	}
}
