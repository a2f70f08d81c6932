package zalmerio.middleware.bl.commons.layout.pojo;

/** A layout a search result is presented with; the search context only carries it. */
public class Layout
{
}
