package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

import zalmerio.eye.data.source.DataReference;

/** The documents (records, by the reference of their place in the log) an index search matched in a log, each with its score. */
public class DocScores implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final LinkedHashMap<DataReference, Float> scores = new LinkedHashMap<>();

	/** Adds a matched record; a record matched twice keeps its best score. */
	public void addDoc(DataReference ref, float score)
	{
		// merge keeps the record's first place in the map, so a later, better score does not move
		// it in getDocs.
		scores.merge(ref, score, Math::max);
	}

	/** Adds the records of other scores. */
	public void addAll(DocScores other)
	{
		// A null other adds nothing.
		if(other != null) other.scores.forEach(this::addDoc);
	}

	public Set<DataReference> getDocs()
	{
		return scores.keySet();
	}

	public float getScore(DataReference ref)
	{
		Float score = scores.get(ref);
		// A record never matched scores 0.
		return score == null ? 0 : score;
	}

	public int size()
	{
		return scores.size();
	}

	public boolean isEmpty()
	{
		return scores.isEmpty();
	}
}
