package zalmerio.eye.persistancy;

import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * How to make a list that may grow past memory: the elements to start with, how its elements compare, and the size up
 * to which it stays in memory.
 */
@Getter
@Setter
public class LargeScaleListInitRequest
{
	/**
	 * Its elements are added to the new list. A null collection starts the list empty.
	 */
	protected List existingCollection;
	protected Comparator comparator;
	/**
	 * -1 when no size is given.
	 */
	protected int maxSizeBeforePersisting = -1;
}
