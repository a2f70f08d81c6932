package zalmerio.eye.search;

/** A search as run for the UI; the graph tooltip query only carries it. */
public class SearchResult
{
}
