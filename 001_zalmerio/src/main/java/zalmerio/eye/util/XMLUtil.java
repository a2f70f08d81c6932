/*
 * Every parse goes through createDocumentBuilder, so files, streams and strings all get the same
 * factory settings. The stream parser reports failure as a logged null and closes its input in
 * every case, while the path variant turns that null into a thrown exception. The element and
 * attribute getters accept a null element and fall back to an empty list or the caller's default,
 * so look-ups can be chained without checks. getXml and saveXml both serialize through a default
 * JAXP Transformer.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** XML helpers: parsing with external entities off, element look-ups, typed attributes, saving. */
public class XMLUtil
{
	/**
	 * Each call makes a new factory, so no builder is shared between threads; setFeature throws if
	 * the parser does not know a feature, and that exception reaches the caller.
	 */
	public static DocumentBuilder createDocumentBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay as EntityReference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	public static Document buildXml() throws Exception
	{
		return createDocumentBuilder().newDocument();
	}

	/** The document read from the stream (closed after), null if it could not be read. */
	public static Document parseXML(InputStream in)
	{
		return parseXML(in, "stream");
	}

	public static Document parseXML(InputStream in, String name)
	{
		try
		{
			return createDocumentBuilder().parse(in);
		}
		catch(Exception e)
		{
			// The name only labels the log message; callers must treat the null result as the
			// failure.
			Logger.getLogger(XMLUtil.class).error("Failed to parse " + name, e);
			return null;
		}
		finally
		{
			try
			{
				// Close errors are swallowed so they never replace the parse result or the earlier
				// failure.
				in.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	/** The document of the file; fails (unchecked, as realm callers expect) when it cannot be read. */
	@SneakyThrows
	public static Document parseXML(String path)
	{
		Document doc = parseXML(new FileInputStream(path), path);
		if(doc == null) throw new Exception("Failed to parse " + path);
		return doc;
	}

	public static Element parseString(String xml) throws Exception
	{
		// Returns the root element, not the document, and a parse error is thrown rather than
		// logged as in parseXML(InputStream).
		return createDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	public static Element getZalmerioElement(Document doc)
	{
		return doc.getDocumentElement();
	}

	/** The first element of this name under elem (at any depth), or null. */
	public static Element getElementByTagName(Element elem, String tag)
	{
		if(elem == null) return null;
		NodeList list = elem.getElementsByTagName(tag);
		// The list is in document order, so item 0 is the first match of a depth-first walk; elem
		// itself is never matched.
		return list.getLength() > 0 ? (Element)list.item(0) : null;
	}

	/**
	 * Same search as getElementByTagName: any depth, not only direct children.
	 */
	public static Element getFirstElementByTagName(Element elem, String tag)
	{
		return getElementByTagName(elem, tag);
	}

	/** The elements of this name under elem, at any depth. */
	public static List<Element> getElementsByTagName(Element elem, String tag)
	{
		List<Element> result = new ArrayList<>();
		if(elem == null) return result;
		NodeList list = elem.getElementsByTagName(tag);
		for(int i = 0; i < list.getLength(); i++) result.add((Element)list.item(i));
		return result;
	}

	/** The direct child elements of this name. */
	public static List<Element> getChildsElementsByTagName(Element elem, String tag)
	{
		List<Element> result = new ArrayList<>();
		if(elem == null) return result;
		// Walking the sibling chain limits the match to direct children; the tag is compared
		// exactly, with no namespace handling.
		for(Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && ((Element)n).getTagName().equals(tag)) result.add((Element)n);
		}
		return result;
	}

	public static String getAttribute(Element elem, String name, String defaultValue)
	{
		// hasAttribute separates a missing attribute, which gives the default, from one set to an
		// empty string, which is returned as is.
		if(elem == null || !elem.hasAttribute(name)) return defaultValue;
		return elem.getAttribute(name);
	}

	public static boolean getAttribute(Element elem, String name, boolean defaultValue)
	{
		String value = getAttribute(elem, name, (String)null);
		// Only a missing or empty value gives the default; any other text is true only when it
		// reads "true" in any case, so "yes" gives false, not the default.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getAttribute(Element elem, String name, int defaultValue)
	{
		try
		{
			// A missing attribute makes trim throw NullPointerException and text such as "12a"
			// throws NumberFormatException, and both give the default; " 42 " gives 42.
			return Integer.parseInt(getAttribute(elem, name, (String)null).trim());
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public static long getAttribute(Element elem, String name, long defaultValue)
	{
		try
		{
			// Same handling as the int variant, for values beyond the int range.
			return Long.parseLong(getAttribute(elem, name, (String)null).trim());
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public static String getXml(Node node, boolean indent) throws Exception
	{
		StringWriter writer = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without the XML declaration the result can be embedded in other text.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	public static void saveXml(Document doc, File file) throws Exception
	{
		// Creates missing parent directories; if they cannot be made, the transform call below
		// throws instead.
		if(file.getParentFile() != null) file.getParentFile().mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
}
