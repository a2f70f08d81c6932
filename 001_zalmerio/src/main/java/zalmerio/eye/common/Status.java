package zalmerio.eye.common;

/** What a running task or media reports of its progress: the current status text and all of them so far. */
public interface Status
{
	public String getCurrentStatus();

	public String[] getAllStatus();
}
