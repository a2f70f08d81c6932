package zalmerio.middleware.bl.search.pojo;

/** What the client is told of a search query; the search context only carries it. */
public class SearchQueryInfo
{
}
