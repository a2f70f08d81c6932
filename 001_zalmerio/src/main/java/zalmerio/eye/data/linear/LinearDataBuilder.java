package zalmerio.eye.data.linear;

/** Builds the linear (record by record) data of a log from its records builder. */
public interface LinearDataBuilder
{
}
