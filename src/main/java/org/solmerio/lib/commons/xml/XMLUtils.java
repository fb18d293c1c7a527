package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for parsing (namespace aware, with DOM or SAX), traversing and printing XML,
 * based on the XML APIs of the JDK.
 */
public class XMLUtils {

	private XMLUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the given XML file into a DOM document. */
	public static Document parse(File file) throws SAXException, IOException {
		return parse(new InputSource(file.toURI().toString()));
	}

	/** Parses the given input into a DOM document. */
	public static Document parse(InputSource input) throws SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException e) {
			throw new SAXException("Cannot create XML parser", e);
		}
	}

	/** Parses the given XML string with the given SAX handler. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Parses the given input with the given SAX handler. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException("Cannot create XML parser", e);
		}
	}

	/** Returns an input source reading the given XML string. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Returns the elements of the given node list (other nodes are skipped). */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element element) {
				elements.add(element);
			}
		}
		return elements;
	}

	/** Returns the first child element with the given name, or <code>null</code> if there is none. */
	public static @Nullable Element getNamedChild(Element parent, String name) {
		List<Element> children = getNamedChildren(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.getFirst();
	}

	/** Returns the child elements with the given name. */
	public static List<Element> getNamedChildren(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Element child : elementNodes(parent.getChildNodes())) {
			if (child.getNodeName().equals(name)) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Returns the descendant elements of the given element that have no child elements, in
	 * document order. Returns an empty list for an element without child elements.
	 */
	public static List<Element> leafElementNodes(Element element) {
		List<Element> leaves = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			List<Element> childLeaves = leafElementNodes(child);
			if (childLeaves.isEmpty()) {
				leaves.add(child);
			} else {
				leaves.addAll(childLeaves);
			}
		}
		return leaves;
	}

	/**
	 * Removes all characters that are not allowed in XML 1.0 documents (control characters other
	 * than tab, line feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF).
	 */
	public static String fixIllegalXmlChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		text.codePoints().filter(XMLUtils::isLegalXmlChar).forEach(result::appendCodePoint);
		return result.toString();
	}

	/** Returns whether the given code point may occur in an XML 1.0 document. */
	private static boolean isLegalXmlChar(int codePoint) {
		return codePoint == '\t' || codePoint == '\n' || codePoint == '\r'
				|| (codePoint >= 0x20 && codePoint <= 0xD7FF) || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
				|| (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
	}

	/** Returns the given document as string (without indentation). */
	public static String print(Document document) throws TransformerException {
		return print(document, false);
	}

	/** Returns the given document as indented string. */
	public static String prettyPrint(Document document) throws TransformerException {
		return print(document, true);
	}

	/** Returns the given document as string. */
	private static String print(Node document, boolean indent) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
