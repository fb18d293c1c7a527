package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the zip containers ({@code .slx}, {@code .sldd}) and converts their XML parts into {@link ModelSection}s: an
 * element becomes a section, its attributes and its {@code <P Name="key">value</P>} children become parameters,
 * other child elements become nested sections, and the children of {@code <Children>} elements are added to the
 * enclosing section.
 */
public class XmlSectionReader {

	private XmlSectionReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Reads all entries of a zip file into a map from entry path to content. */
	public static Map<String, byte[]> readZipEntries(InputStream inputStream) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(inputStream)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					zip.transferTo(out);
					entries.put(entry.getName(), out.toByteArray());
				}
			}
		}
		return entries;
	}

	/** Parses an XML document into a section for its root element. */
	public static ModelSection parseXml(byte[] content) throws SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(new ByteArrayInputStream(content)).getDocumentElement();
			return convert(root);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Could not parse XML: " + e.getMessage(), e);
		}
	}

	/** Converts an element into a section. */
	private static ModelSection convert(Element element) {
		ModelSection section = new ModelSection(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			section.setParameter(attribute.getNodeName(), attribute.getNodeValue());
		}
		addChildren(element, section);
		return section;
	}

	/** Adds the parameters and sections of the child elements of the element to the section. */
	private static void addChildren(Element element, ModelSection section) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element child)) {
				continue;
			}
			if ("P".equals(child.getTagName()) && child.hasAttribute("Name")) {
				section.setParameter(child.getAttribute("Name"), child.getTextContent());
			} else if ("Children".equals(child.getTagName())) {
				addChildren(child, section);
			} else {
				section.addChild(convert(child));
			}
		}
	}
}
