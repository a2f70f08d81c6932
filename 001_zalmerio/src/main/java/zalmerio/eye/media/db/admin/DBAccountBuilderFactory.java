package zalmerio.eye.media.db.admin;

import zalmerio.eye.media.db.XpoDriverInfo;

/** Makes the builder of database accounts of a kind of database. */
public class DBAccountBuilderFactory
{
	public static DBAccountBuilder createDBAccountBuilder(XpoDriverInfo driverInfo)
	{
		// Each call makes a new builder. driverInfo must not be null, because the constructor
		// reads its type at once.
		return new DBAccountBuilder(driverInfo);
	}
}
