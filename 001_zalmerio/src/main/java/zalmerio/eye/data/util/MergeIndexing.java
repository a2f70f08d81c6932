package zalmerio.eye.data.util;

/** The columns of a merged log, one descriptor per column. */
public class MergeIndexing
{
	protected MergeDescriptor[] descriptors = new MergeDescriptor[0];

	public void setDescriptors(MergeDescriptor[] descriptors)
	{
		this.descriptors = descriptors;
	}

	public MergeDescriptor getDescriptorAt(int index)
	{
		return descriptors[index];
	}

	public int getDescriptorCount()
	{
		return descriptors.length;
	}
}
