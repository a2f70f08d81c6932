package zalmerio.eye.search.shredder.models;

import java.io.Serializable;

/** What an earlier run found for a search, for the search model to read in place of searching again. */
public interface ExternalSearchDataModel extends Serializable
{
}
