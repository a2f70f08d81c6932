package zalmerio.middleware.bl.search.pojo;

/** How a search ran; the search summary only carries it. */
public class SearchExecutionInfo
{
}
