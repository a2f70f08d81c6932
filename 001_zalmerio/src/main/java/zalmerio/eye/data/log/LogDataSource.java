/*
 * Declares a log event source that steps forwards or backwards one event at a time, jumps to the
 * start, the end or a reference, and reports its current reference. Its configuration element
 * records only the runtime class name, and setConfiguration and update do nothing here, so
 * subclasses override them when they hold settings or data.
 */
package zalmerio.eye.data.log;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSourceResult;

/**
 * A source of log events, navigated forwards and backwards and by reference; kept in XML as an element naming its
 * class.
 */
public abstract class LogDataSource implements Serializable {

	public static final String TAG = "DataSource";
	public static final String ATT_CLASS = "class";

	protected static final Logger log = Logger.getLogger(LogDataSource.class);

	/**
	 * Never assigned here, so getStatus returns null until a subclass sets it.
	 */
	protected DataStatus status;
	protected boolean closed;

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(TAG);
		elem.setAttribute(ATT_CLASS, getClass().getName());
		return elem;
	}

	/**
	 * Both arguments are ignored at this level.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
	}

	/** Brings the source up to date before reading. */
	public void update() throws Exception {
	}

	public void setClosed(boolean isClosed) {
		this.closed = isClosed;
	}

	public boolean isClosed() {
		return closed;
	}

	public DataStatus getStatus() {
		return status;
	}

	/**
	 * A reader that steps back with prevLogResult right after nextLogResult expects to get the
	 * same event again.
	 */
	public abstract LogDataSourceResult nextLogResult() throws Exception;

	public abstract LogDataSourceResult prevLogResult() throws Exception;

	public abstract DataSourceResult next() throws Exception;

	public abstract DataSourceResult prev() throws Exception;

	public abstract void goToByRef(DataReference ref) throws Exception;

	public abstract DataReference getRef() throws Exception;

	public abstract DataReference getMedianRef(DataReference from, DataReference to) throws Exception;

	public abstract void goStart() throws Exception;

	public abstract void goEnd() throws Exception;

	public abstract Comparator getDataRefComparator();

	public abstract File[] getDataAsFiles();

	public abstract DataReferenceBuilder getDataReferenceBuilder();

	public abstract String getInfo();

	public abstract JobStatus getJobStatus();

	public abstract String getID();

	public abstract String getName();

	public abstract void dispose();

	public abstract long getSize();
}
