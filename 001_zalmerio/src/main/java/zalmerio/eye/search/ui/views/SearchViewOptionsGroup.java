package zalmerio.eye.search.ui.views;

/** A group of the options a search view offers (its configuration screen); the request only carries it. */
public class SearchViewOptionsGroup
{
}
