package zalmerio.eye.persistancy;

/** Holds resources (files, memory) to let go of when done. */
public interface Disposable
{
	/**
	 * CustomSortableList empties itself here.
	 */
	public void dispose();
}
