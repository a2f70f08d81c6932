/*
 * Holds the sync repository's directory and retention text and maps them to and from a
 * SyncLogsRepository element. SyncLogsRepository reads repositoryDirectory to find its root.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsRepositoryConfiguration implements Serializable {
	
	private static final long serialVersionUID = 6067651123819544565L;
	
	public static final String SYNC_LOGS_REPOSITORY_TAG = "SyncLogsRepository";
	
	public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String TIME_TO_KEEP_ATT = "timeToKeep";
	
	protected String repositoryDirectory = "";
	protected String timeToKeep = "";
	
	/**
	 * Missing attributes become empty strings. timeToKeep is stored as raw text and is not
	 * interpreted here.
	 */
	public void setConfiguration(Element elem) {
		setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
		setTimeToKeep(XMLUtil.getAttribute(elem, TIME_TO_KEEP_ATT, ""));
	}
	
	/**
	 * Only null values are skipped, so empty strings are written as empty attributes.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_REPOSITORY_TAG);
		if(getRepositoryDirectory() != null) {
			elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
		}
		if(getTimeToKeep() != null) {
			elem.setAttribute(TIME_TO_KEEP_ATT, getTimeToKeep());
		}
		return elem;
	}

}
