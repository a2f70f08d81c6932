package zalmerio.eye.data.index;

import java.io.Serializable;

/** What an index search found in a source of data (a log). */
public interface SearchResult extends Serializable
{
}
