package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a data dictionary ({@code .sldd}): a zip whose XML parts hold the entries. An entry is an element with a
 * {@code <P Name="Name">} child and a {@code <P Name="Value" Class="...">} child whose class decides the kind of
 * entry ({@code Simulink.Parameter}, {@code Simulink.Signal}, {@code Simulink.Bus}, {@code Simulink.AliasType},
 * {@code Simulink.Variant}, {@code Simulink.ConfigSet}, enumerated type definitions, or a plain MATLAB value). The
 * nested {@code <P>} children of the value become the properties of the entry. Elements whose class names a
 * reference ({@code ...REFERENCE}) name referenced dictionaries.
 */
public class SimulinkDataDictionaryParser implements AutoCloseable {

	/** The tag of property elements. */
	private static final String PROPERTY_TAG = "P";

	/** The attribute holding the property name. */
	private static final String NAME_ATTRIBUTE = "Name";

	/** The attribute holding the class of a value. */
	private static final String CLASS_ATTRIBUTE = "Class";

	/** The stream of the {@code .sldd} file. */
	private final InputStream inputStream;

	/** The uniform path of the dictionary. */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkDataDictionaryParser(InputStream inputStream, String uniformPath) {
		this.inputStream = inputStream;
		this.uniformPath = uniformPath;
	}

	/** Reads the dictionary. The XML parts are read in the order of their paths. */
	public SimulinkDataDictionary parse() throws IOException, SimulinkModelBuildingException {
		SimulinkDataDictionary dictionary = new SimulinkDataDictionary(uniformPath);
		Map<String, byte[]> parts = new TreeMap<>(XmlSectionReader.readZipEntries(inputStream));
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			if (part.getKey().endsWith(".xml")) {
				readElement(parseXml(part.getValue()), dictionary);
			}
		}
		return dictionary;
	}

	/** Parses an XML part into its root element. */
	private static Element parseXml(byte[] content) throws SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Could not parse data dictionary XML: " + e.getMessage(), e);
		}
	}

	/** Adds the entry or reference the element describes, or searches its children for entries. */
	private static void readElement(Element element, SimulinkDataDictionary dictionary) {
		Element nameProperty = findProperty(element, NAME_ATTRIBUTE);
		Element valueProperty = findProperty(element, "Value");
		String elementClass = element.getAttribute(CLASS_ATTRIBUTE);
		if (nameProperty != null && elementClass.toUpperCase().contains("REFERENCE")) {
			dictionary.addSubDataDictionary(nameProperty.getTextContent().trim());
		} else if (nameProperty != null && valueProperty != null && !PROPERTY_TAG.equals(element.getTagName())) {
			dictionary.addEntry(createEntry(nameProperty.getTextContent().trim(), valueProperty));
		} else {
			for (Element child : childElements(element)) {
				readElement(child, dictionary);
			}
		}
	}

	/** Creates the entry for the value element according to its class. */
	private static ISimulinkDataDictionaryEntry createEntry(String name, Element value) {
		String valueClass = value.getAttribute(CLASS_ATTRIBUTE);
		if (valueClass.endsWith("EnumTypeDefinition")) {
			return createEnumeratedType(name, value);
		}
		SimulinkDataDictionaryEntryBase entry = switch (valueClass) {
			case "Simulink.Parameter", "Simulink.LookupTable", "Simulink.Breakpoint" -> createParameter(name, value);
			case "Simulink.Signal" -> new SimulinkSignal(name);
			case "Simulink.Bus" -> createBus(name, value);
			case "Simulink.AliasType", "Simulink.NumericType" -> new SimulinkAliasType(name);
			case "Simulink.Variant" -> new SimulinkVariant(name);
			case "Simulink.ConfigSet", "Simulink.ConfigSetRef" -> new SimulinkConfigSet(name);
			default -> createVariable(name, value);
		};
		readProperties(value, entry);
		return entry;
	}

	/** Creates a parameter, taking the value and the storage class from the nested properties. */
	private static SimulinkParameter createParameter(String name, Element value) {
		SimulinkParameter parameter = new SimulinkParameter(name);
		Element parameterValue = findProperty(value, "Value");
		if (parameterValue != null) {
			parameter.value = parameterValue.getTextContent().trim();
		}
		Element coderInfo = findProperty(value, "CoderInfo");
		Element storageClass = findProperty(coderInfo == null ? value : coderInfo, "StorageClass");
		if (storageClass != null) {
			parameter.storageClass = storageClass.getTextContent().trim();
		}
		return parameter;
	}

	/** Creates a bus with an element for each {@code Simulink.BusElement} below the {@code Elements} property. */
	private static SimulinkBus createBus(String name, Element value) {
		SimulinkBus bus = new SimulinkBus(name);
		Element elements = findProperty(value, "Elements");
		if (elements == null) {
			return bus;
		}
		for (Element element : descendantsOfClass(elements, "Simulink.BusElement")) {
			Element elementName = findProperty(element, NAME_ATTRIBUTE);
			if (elementName != null) {
				SimulinkBusElement busElement = new SimulinkBusElement(elementName.getTextContent().trim());
				readProperties(element, busElement);
				bus.addBusElement(busElement);
			}
		}
		return bus;
	}

	/**
	 * Creates an enumerated type from the {@code Enumerals} (each with {@code Name} and {@code Value}) and the
	 * {@code DefaultValue} of the definition.
	 */
	private static SimulinkEnumeratedType createEnumeratedType(String name, Element value) {
		Map<String, String> items = new LinkedHashMap<>();
		Element enumerals = findProperty(value, "Enumerals");
		if (enumerals != null) {
			collectEnumerals(enumerals, items);
		}
		Element defaultValue = findProperty(value, "DefaultValue");
		String defaultItem = null;
		if (defaultValue != null && !defaultValue.getTextContent().isBlank()) {
			defaultItem = defaultValue.getTextContent().trim();
		}
		SimulinkEnumeratedType enumeratedType = new SimulinkEnumeratedType(name, "Data dictionary", items, defaultItem);
		readProperties(value, enumeratedType);
		return enumeratedType;
	}

	/** Adds the items (elements with {@code Name} and {@code Value} properties) below the element. */
	private static void collectEnumerals(Element element, Map<String, String> items) {
		for (Element child : childElements(element)) {
			Element itemName = findProperty(child, NAME_ATTRIBUTE);
			Element itemValue = findProperty(child, "Value");
			if (itemName != null && itemValue != null) {
				items.put(itemName.getTextContent().trim(), itemValue.getTextContent().trim());
			} else {
				collectEnumerals(child, items);
			}
		}
	}

	/** Creates a plain MATLAB variable, whose value is the text of the value element. */
	private static MatlabVariable createVariable(String name, Element value) {
		MatlabVariable variable = new MatlabVariable(name);
		if (childElements(value).isEmpty()) {
			variable.value = value.getTextContent().trim();
		}
		return variable;
	}

	/**
	 * Sets the simple (text-only) nested properties of the value element as properties of the entry, including those
	 * of its {@code CoderInfo} (e.g. the storage class).
	 */
	private static void readProperties(Element value, SimulinkDataDictionaryEntryBase entry) {
		for (Element child : childElements(value)) {
			if (PROPERTY_TAG.equals(child.getTagName()) && child.hasAttribute(NAME_ATTRIBUTE)) {
				if (childElements(child).isEmpty()) {
					entry.setProperty(child.getAttribute(NAME_ATTRIBUTE), child.getTextContent().trim());
				} else if ("CoderInfo".equals(child.getAttribute(NAME_ATTRIBUTE))) {
					readProperties(child, entry);
				}
			}
		}
	}

	/** Returns the direct {@code <P>} child with the given name or {@code null}. */
	private static @Nullable Element findProperty(Element element, String name) {
		for (Element child : childElements(element)) {
			if (PROPERTY_TAG.equals(child.getTagName()) && name.equals(child.getAttribute(NAME_ATTRIBUTE))) {
				return child;
			}
		}
		return null;
	}

	/** Returns the elements below the given one (not the element itself) with the given class. */
	private static List<Element> descendantsOfClass(Element element, String elementClass) {
		List<Element> result = new ArrayList<>();
		for (Element child : childElements(element)) {
			if (elementClass.equals(child.getAttribute(CLASS_ATTRIBUTE))) {
				result.add(child);
			} else {
				result.addAll(descendantsOfClass(child, elementClass));
			}
		}
		return result;
	}

	/** Returns the child elements. */
	private static List<Element> childElements(Element element) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element child) {
				children.add(child);
			}
		}
		return children;
	}

	/** Closes the stream. */
	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
