package zalmerio.eye.jaas.base;

/** Turns a clear password into the form a realm stores and compares. */
public interface PasswordEncoder {

	/**
	 * The realm compares encoded forms, so the same password must always encode to the same
	 * string.
	 */
	public String encode(String password);
}
