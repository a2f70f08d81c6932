/*
 * Turns HTML pages from the AppEngine console into model objects: application lists, version
 * lists, instance details and quota metrics. Each public parser first repairs the markup into a
 * DOM with JTidy through getDocument. It then reads table cells either by fixed child positions or
 * by XPath queries on known table ids and classes. parseApps also follows the console's next-page
 * link, fetching it with the caller's auth cookie and parsing it recursively, after
 * resolvePageLink limits the target to the console host over HTTPS. The parsers keep no state
 * between calls, and each call builds its own list or map.
 */
package com.zalmerio.cloud.appengine.parser;

import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudApplicationVersion;
import com.zalmerio.cloud.common.CloudInstance;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/**
 * The class handles all the parsing of all the pages that comes from AppEngine
 * 
 */
public class AppEngineParser {
	private static Logger logger = Logger.getLogger(AppEngineParser.class);

	private static final String TABLE_START_TAG = "tbody";
	/**
	 * Child positions within an application row: a row needs at least four cells, with the id link
	 * in cell 0, the name in cell 1 and the status in cell 3.
	 */
	private static final int NUM_OF_TD_ENTRIES = 4;
	private static final int ID_TAG_IDX = 0;
	private static final int NAME_TAG_IDX = 1;
	private static final int STATUS_TAG_IDX = 3;
	/**
	 * Joins an application id and its version in createInternalId, and is public so that other
	 * code can split the id again.
	 */
	public static final String ID_SEPARATOR = "_xplSep_";

	/**
	 * Parse the list of all the apps and version, following the paging links
	 */
	public static List<CloudApplication> parseApps(InputStream in, String authCookie, boolean bReturnAllAps)
			throws Exception {
		// The list that will hold all the apps
		List<CloudApplication> applicationsList = new ArrayList<CloudApplication>();

		// The DOM tree for the page
		Document tidyDOM = getDocument(in);

		// Get the list of all tbody nodes
		NodeList bodyTags = tidyDOM.getElementsByTagName(TABLE_START_TAG);
		// Returns null rather than an empty list when the page has no table, so callers must check
		// for null.
		if (bodyTags.getLength() < 1) {
			return null;
		}

		// Get the list of all tr nodes
		NodeList trTags = bodyTags.item(0).getChildNodes();
		for (int i = 0; i < trTags.getLength(); i++) {
			// Get the list of all td nodes
			NodeList tdTags = trTags.item(i).getChildNodes();
			// Make sure we have all the information
			if (tdTags.getLength() >= NUM_OF_TD_ENTRIES) {
				// Create a new instance of the application
				CloudApplication currentApp = new CloudApplication();

				// Set the ID which is "retrieved" from the <a> tag <a
				// href="x? ,,,">id</a>
				Node aTag = tdTags.item(ID_TAG_IDX).getFirstChild();
				// The id is the text inside the anchor that the first cell wraps.
				currentApp.setId(aTag.getFirstChild().getNodeValue());
				// Set the application nicname
				currentApp.setName(tdTags.item(NAME_TAG_IDX).getFirstChild()
						.getNodeValue());

				// Check if we want ALL the applications or only the ones that
				// have a status
				// The status is <b>status</b> or when "no-draining" there is no
				// data at all...
				Node statusNextTag = tdTags.item(STATUS_TAG_IDX)
						.getFirstChild();
				// A status cell with text in its first element marks an application in service;
				// with bReturnAllAps true, rows without that text are kept as well.
				if (statusNextTag.getFirstChild() != null || bReturnAllAps) {
					// Set the internal application id used to identify the
					// application
					currentApp
							.setApplicationInternalId(createInternalId(
									currentApp.getId(),
									currentApp.getVersion()));
					applicationsList.add(currentApp);
				}
			} else {
				// A short row is only logged and skipped, so the rest of the page is still parsed.
				logger.warn("Expected - at least " + NUM_OF_TD_ENTRIES
						+ " <td> entries. Maybe the format has changed?");
			}
		}

		try {
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr;
			Object result;

			expr = xpath.compile("//a[@class='ae-paginate-next']");
			result = expr.evaluate(tidyDOM, XPathConstants.NODESET);
			NodeList pagingElements = (NodeList) result;
			int numOfNodes = pagingElements.getLength();
			// Only the first next-link is followed; because each page repeats this step, the pages
			// are walked one after another until a page has no next link.
			if (numOfNodes > 1) {
				numOfNodes = 1;
			}
			for (int i = 0; i < numOfNodes; i++) {
				Node pagingLinkNode = pagingElements.item(i);
				NamedNodeMap map = pagingLinkNode.getAttributes();
				if (map != null) {
					Node n = map.getNamedItem("href");
					if (n != null) {
						String href = n.getNodeValue();
						if (href != null && href.length() > 0) {
							InputStream nextPageList = null;
							try {
								URI abs = resolvePageLink(href);
								// A link that resolves outside the console is skipped without
								// being fetched.
								if (abs == null) {
									continue;
								}
								DefaultHttpClient openAppListClient = new DefaultHttpClient();
								HttpGet getRequest = new HttpGet(abs);

								// The caller's auth cookie is sent as SACSID on every page
								// request.
								getRequest.setHeader("Cookie", "SACSID="
										+ authCookie);
								HttpResponse appListResponse = openAppListClient
										.execute(getRequest);
								nextPageList = appListResponse.getEntity()
										.getContent();
								applicationsList.addAll(parseApps(
										nextPageList, authCookie,
										bReturnAllAps));
							} catch (Exception ex) {
							} finally {
								if (nextPageList != null) {
									nextPageList.close();
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
		}
		return applicationsList;
	}

	/**
	 * Parse the list of versions
	 */
	public static List<CloudApplicationVersion> parseVersions(InputStream in,
			String curVersion) throws Exception {
		List<CloudApplicationVersion> versionsList = new ArrayList<CloudApplicationVersion>();
		Document doc = getDocument(in);

		NodeList tds = doc.getElementsByTagName("td");
		if (tds != null && tds.getLength() > 0) {
			int tdsLength = tds.getLength();
			for (int i = 0; i < tdsLength; i++) {
				Node td = tds.item(i);
				NamedNodeMap attributes = td.getAttributes();
				if (attributes != null && attributes.getLength() > 0) {
					Node classAttribute = attributes.getNamedItem("class");
					if (classAttribute != null) {
						String classValue = classAttribute.getNodeValue();
						// Only the radio cells of the version table hold version values; the value
						// sits on the cell's first child element.
						if (classValue != null
								&& classValue
										.equals("ae-default-version-radio-column")) {
							Node firstChild = td.getFirstChild();
							if (firstChild != null) {
								NamedNodeMap firstChildAttributes = firstChild
										.getAttributes();
								if (firstChildAttributes != null
										&& firstChildAttributes.getLength() > 0) {
									Node valueAttribute = firstChildAttributes
											.getNamedItem("value");
									if (valueAttribute != null) {
										String value = valueAttribute
												.getNodeValue();
										if (value != null) {
											// Drops everything from the first dot: "3.3712"
											// becomes "3".
											int index = value.indexOf(".");
											if (index != -1) {
												value = value.substring(0,
														index);
											}
											try {
												// Works only as a numeric check: "abc.1" becomes
												// "abc", which throws and is skipped. Equal values
												// are not merged, so each row adds its own entry.
												Integer.parseInt(value);
												CloudApplicationVersion version = new CloudApplicationVersion();
												version.setId(value);
												version.setName(value);
												// The current flag is set by exact string match
												// against curVersion after the dot part has been
												// removed.
												if (value.equals(curVersion)) {
													version.setCurrent(true);
												}
												versionsList.add(version);
											} catch (Throwable t) {
												// Here we just need info, no
												// need to log
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return versionsList;
	}

	public static List<CloudInstance> parseInstances(InputStream in) throws XPathExpressionException {
		List<CloudInstance> instances = new ArrayList<CloudInstance>();
		Document doc = getDocument(in);
		HashMap<Integer, String> propertiesLocation = new HashMap<Integer, String>();

		// get properties from table header
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile("//table[@id='ae-instances-details-table']");
		expr = xpath.compile("//table[@id='ae-instances-details-table']/thead/tr/th");
		Object result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList requestProperties = (NodeList) result;
		int numOfNodes = requestProperties.getLength();
		for(int i=0;i<numOfNodes; i++) {
			// Maps each column position to its header text, so the cells of each row can be keyed
			// by header name.
			propertiesLocation.put(i, requestProperties.item(i).getFirstChild().getNodeValue());
		}
		
		//extract informations from each instance
		expr = xpath.compile("//table[@id='ae-instances-details-table']/tbody/tr");
		result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList trVals = (NodeList) result;
		numOfNodes = trVals.getLength();
		for(int i=0;i<numOfNodes;i++) {
			Properties informations = new Properties();
			NodeList tdNodes = trVals.item(i).getChildNodes();
			for(int j=0; j<tdNodes.getLength(); j++) {
				// Each cell's position needs a header entry and each cell needs text, because
				// Properties rejects null keys and values.
				informations.setProperty(propertiesLocation.get(j),tdNodes.item(j).getFirstChild().getNodeValue());
			}
			CloudInstance instance = new CloudInstance();
			// Instance ids are row positions on this page ("0", "1", ...), so they are not stable
			// across calls.
			instance.setId(Integer.toString(i));
			instance.setInformations(informations);
			instances.add(instance);
		}
		return instances;
	}
	
	public static Map<String, Object> parseApplicationMetrics(InputStream in)
			throws Exception {
		Map<String, Object> appMetrics = new HashMap<String, Object>();
		Document doc = getDocument(in);

		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr;
		Object result;

		expr = xpath
				.compile("//table[@class='ae-table ae-table-striped ae-quota-requests']/tbody/tr");
		result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList) result;
		int numOfNodes = nodes.getLength();
		for (int i = 0; i < numOfNodes; i++) {
			NodeList tabNodes = nodes.item(i).getChildNodes();
			// Column 0 gives the metric name and column 2 its value; a repeated name keeps the
			// last row's value.
			appMetrics.put(tabNodes.item(0).getFirstChild().getNodeValue(),
					tabNodes.item(2).getFirstChild().getNodeValue());
		}
		return appMetrics;
	}

	/**
	 * Create the document from the HTML
	 */
	private static Document getDocument(InputStream in) {
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);
		// The null output stream means Tidy only builds the repaired DOM and writes no cleaned
		// HTML.
		Document tidyDOM = tidy.parseDOM(in, null);
		return tidyDOM;
	}

	/**
	 * Resolves a paging link against the AppEngine console; returns null when
	 * the link points anywhere else
	 */
	private static URI resolvePageLink(String href) {
		URI base = URI.create("https://appengine.google.com/");
		URI target = base.resolve(href);
		if (!"https".equalsIgnoreCase(target.getScheme())
				|| target.getHost() == null
				|| !base.getHost().equalsIgnoreCase(target.getHost())
				|| (target.getPort() != -1 && target.getPort() != 443)
				|| target.getRawUserInfo() != null) {
			return null;
		}
		return target;
	}

	/**
	 * Used to create the internal id for the application
	 */
	private static String createInternalId(String appId, String appVersion) {
		String val = null;
		// With appId "myapp" and version "2" the result is "myapp_xplSep_2"; a null version gives
		// just "myapp".
		if (appVersion != null) {
			val = appId + ID_SEPARATOR + appVersion;
		} else {
			val = appId;
		}
		return val;
	}
}
