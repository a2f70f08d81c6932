package zalmerio.eye.data.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A pattern split in sub-patterns: a directory pattern has one per directory level, a name pattern just one. */
public class PatternsParser implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<SubPatternParser> subPatterns = new ArrayList<>();

	public PatternsParser(String pattern, boolean directory)
	{
		for (String part : directory ? pattern.replace('\\', '/').split("/") : new String[]{pattern})
		{
			if (!part.isEmpty())
				subPatterns.add(new SubPatternParser(part));
		}
	}

	public int getSubPatternsCount()
	{
		return subPatterns.size();
	}

	public SubPatternParser getSubPatternAt(int index)
	{
		return subPatterns.get(index);
	}
}
