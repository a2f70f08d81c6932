package zalmerio.eye.data.linear;

/** Builds the records of a log from a single-record builder. */
public interface LinearRecordsBuilder
{
}
