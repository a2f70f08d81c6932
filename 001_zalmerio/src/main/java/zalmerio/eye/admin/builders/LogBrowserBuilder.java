package zalmerio.eye.admin.builders;

import org.apache.log4j.Logger;

/** Builds a log browser (its manager and definition) from the details set on the builder. */
public abstract class LogBrowserBuilder
{
	protected static Logger log = Logger.getLogger(LogBrowserBuilder.class);

	/**
	 * Applies the builder's details to its log browser, and throws when they cannot form a log
	 * definition.
	 */
	public abstract void updateBuilder() throws ZalmerioBuilderException;
}
