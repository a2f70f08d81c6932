package zalmerio.eye.util.resource;

/** What the consumers of a ThreadsUtilization run with. */
public class ResourceConsumptionInfo
{
}
