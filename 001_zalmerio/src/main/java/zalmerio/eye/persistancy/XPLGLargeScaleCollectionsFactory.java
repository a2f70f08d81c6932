package zalmerio.eye.persistancy;

import java.util.List;

import zalmerio.eye.persistancy.list.CustomSortableList;

/**
 * Makes the lists of large results. Persisting past memory (MapDB) is not here: the lists are kept in memory, which is
 * what the search engine does by default (zalmerio.eye.search.optimize.minRowEventsForOptmize=-1 makes no such list).
 */
public class XPLGLargeScaleCollectionsFactory
{
	/**
	 * Always returns an in-memory CustomSortableList. Existing elements keep their given order;
	 * sorting is done by CustomSortableList.sort.
	 */
	public static List createLargeScaleList(LargeScaleListInitRequest request)
	{
		CustomSortableList list = new CustomSortableList();
		if(request.getExistingCollection() != null)
			list.addAll(request.getExistingCollection());
		return list;
	}
}
