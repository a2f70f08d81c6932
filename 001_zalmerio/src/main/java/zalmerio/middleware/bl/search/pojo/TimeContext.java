package zalmerio.middleware.bl.search.pojo;

/** The time frame of a search; the search summary only carries it. */
public class TimeContext
{
}
