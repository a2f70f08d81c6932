package zalmerio.eye.data.linear;

/** Builds one record of a log from its data source. */
public interface LinearRecordBuilder
{
}
