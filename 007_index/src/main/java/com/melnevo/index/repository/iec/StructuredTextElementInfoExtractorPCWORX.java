package com.melnevo.index.repository.iec;

import com.melnevo.index.repository.ITokenElementInfoExtractor;
import com.melnevo.index.resource.element_details.IECLanguageDetail;
import com.melnevo.index.resource.element_details.STFileType;
import com.melnevo.index.resource.element_details.VariableDeclarationDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts Structured Text code embedded in some PC WORX files. In these files the actual Structured Text code may
 * contain markup which need to be removed
 */
public class StructuredTextElementInfoExtractorPCWORX implements ITokenElementInfoExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Byte patterns are searched for in the raw file bytes. Both capitalisations are accepted; a
	 * match on either one is enough.
	 */
	private static final Set<byte[]> PCWORX_PRODUCT_NAMES = new HashSet<>(
			Arrays.asList(StringUtils.stringToBytes("productName=\"PC WORX\""),
					StringUtils.stringToBytes("productName=\"PC WorX\"")));

	/**
	 * Must also appear within the first 600 bytes, together with one of the product names, for the
	 * file to count as PC WORX.
	 */
	private static final byte[] PCWORX_NAMESPACE = StringUtils.stringToBytes("/xml/PLCopen/TC6_XML_V10_KW.xsd");
	private static final String ST_TYPES_TAG = "<datatypeWorksheet>";

	/**
	 * Maps the XML pouType attribute to the Structured Text keyword used to wrap the code. Unknown
	 * values map to null, and the code is then left unwrapped.
	 */
	private static final Map<String, String> POU_TYPES = new HashMap<>();

	static {
		POU_TYPES.put("function", "FUNCTION");
		POU_TYPES.put("functionBlock", "FUNCTION_BLOCK");
		POU_TYPES.put("program", "PROGRAM");
	}

	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath) {
		// Callers must check canExtractFromSourceFile first, because this method assumes a PC WORX
		// XML file.
		CCSMAssert.isTrue(canExtractFromSourceFile(language, content, uniformPath),
				"Tried to extract embedded code with non-applicable extractor.");
		return createStructuredTextElement(uniformPath, content);
	}

	/**
	 * Swallow Unicode BOM from the content if present.
	 */
	static String stripByteOrderMark(String content) {
		if (content.startsWith("\uFEFF")) {
			return content.substring("\uFEFF".length());
		}
		return content;
	}

	/**
	 * Create {@link BasicTokenElementInfo} for the given file
	 */
	static BasicTokenElementInfo createStructuredTextElement(String uniformPath, byte[] data) {
		String pouType = null;
		String pouName = null;
		String pouReturnType = null;
		String structuredText = "";
		List<Deletion> deletions = new ArrayList<>();
		List<TokenElementDetailBase> details = new ArrayList<>();

		// Remove byte order mark
		String content = stripByteOrderMark(new String(data, StandardCharsets.UTF_8));
		try {
			Document document = XMLUtils.parse(new InputSource(new ByteArrayInputStream(data)));

			// A types file holds only data types and is returned as-is, with no POU wrapping and
			// no variable details.
			if (containsTypesTag(content)) {
				String typesSection = extractTypes(uniformPath, document);
				details = Collections.singletonList(STFileType.TYPES);
				return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, false, typesSection, deletions,
						details);
			}

			structuredText = extractStructuredText(uniformPath, document);
			// An empty or unknown pouType attribute yields null here, which skips the wrapping
			// below.
			pouType = POU_TYPES.get(extractPouAttribute(uniformPath, document, "pouType"));
			pouName = extractPouAttribute(uniformPath, document, "name");
			if ("FUNCTION".equals(pouType)) {
				pouReturnType = extractPouReturnType(uniformPath, document);
			}
			// This throws if a pou element has no body child, because extractPouBodyTypes
			// dereferences the body without a null check.
			details.add(new IECLanguageDetail(extractPouBodyTypes(document)));

			// The text is wrapped only when every header part is known. A FUNCTION also needs its
			// return type, because its header reads "FUNCTION name : type".
			if (!structuredText.isEmpty() && pouType != null && !pouName.isEmpty() && !(
					pouType.equals("FUNCTION") && pouReturnType == null)) {
				// Enclose by something like "FUNCTION_BLOCK name ... END_FUNCTION_BLOCK"
				String prefix = pouType + " " + pouName;
				if (pouType.equals("FUNCTION")) {
					prefix += " : " + pouReturnType;
				}

				// Attaching "\n" to structuredText is necessary as there might be no line
				// break but the XML tag "</ST>" following the text. Thus, END_ST must be on
				// a new line.
				structuredText = prefix + "\n" + structuredText + "\nEND_" + pouType;
			}

			details.addAll(parseVariableDeclarations(uniformPath, document));
		} catch (IOException | SAXException e) {
			LOGGER.warn("Could not parse Structured Text from " + uniformPath, e);
		}
		details.add(STFileType.CODE);
		return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, false, structuredText, deletions, details);
	}

	/**
	 * Extract the text content of the first <datatypeWorksheet> element from the given document.
	 */
	private static String extractTypes(String uniformPath, Document document) {
		String structuredText = "";

		NodeList stNodes = document.getElementsByTagName("datatypeWorksheet");
		// Only the first worksheet is used, and extra ones are just logged. With none found, the
		// types text is empty.
		if (stNodes.getLength() >= 1) {
			if (stNodes.getLength() > 1) {
				LOGGER.warn("More than one <ST> node in " + uniformPath);
			}
			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			structuredText = stNode.getTextContent();
		} else {
			LOGGER.warn("No structured text found in " + uniformPath);
		}

		return structuredText;
	}

	/**
	 * Extract the <pou> node's attribute value with the given name.
	 */
	private static String extractPouAttribute(String uniformPath, Document document, String attribute) {
		NodeList pouNodes = document.getElementsByTagName("pou");
		if (pouNodes.getLength() >= 1) {
			if (pouNodes.getLength() > 1) {
				LOGGER.warn("More than one <pou> node in " + uniformPath);
			}
			// All attributes are read from the first pou element only. A missing attribute yields
			// an empty string, not null.
			Element pouNode = (Element) pouNodes.item(0);
			return pouNode.getAttribute(attribute);
		}
		return "";
	}

	/**
	 * Extract the content of the "returnType" element. This element specifies the return type of a function.
	 */
	private static String extractPouReturnType(String uniformPath, Document document) {
		NodeList returnTypeNodes = document.getElementsByTagName("returnType");
		if (returnTypeNodes.getLength() >= 1) {
			if (returnTypeNodes.getLength() > 1) {
				LOGGER.warn("More than one <returnType> node in " + uniformPath);
			}
			// The result is null when returnType has no nested type element, and this prevents the
			// FUNCTION wrapping.
			return getTypeNameFromChildElement(uniformPath, (Element) returnTypeNodes.item(0));
		}
		return "";
	}

	/**
	 * Extract the body types. The body element can have several children which represent different types of code, such
	 * as ST or LDRUNG (Laddder Diagram).
	 */
	private static Set<String> extractPouBodyTypes(Document document) {
		Set<String> bodyTypes = new HashSet<>();
		NodeList pouNodes = document.getElementsByTagName("pou");
		for (Element pouElement : XMLUtils.elementNodes(pouNodes)) {
			Element bodyElement = XMLUtils.getNamedChild(pouElement, "body");
			// Child element names become the body kinds, for example "ST"; several kinds per POU
			// are possible.
			for (Element bodyChild : XMLUtils.elementNodes(bodyElement.getChildNodes())) {
				bodyTypes.add(bodyChild.getNodeName());
			}
		}
		return bodyTypes;
	}

	/**
	 * Extract all Structured Text <p> elements from the given document and put them into one big string.
	 */
	private static String extractStructuredText(String uniformPath, Document document) {
		String structuredText = "";

		NodeList stNodes = document.getElementsByTagName("ST");
		if (stNodes.getLength() >= 1) {
			if (stNodes.getLength() > 1) {
				LOGGER.warn("More than one <ST> node in " + uniformPath);
			}
			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			// The p paragraphs are joined directly, with no separator, so any line breaks must
			// already be inside their text.
			List<Element> pNodes = XMLUtils.elementNodes(stNode.getElementsByTagName("p"));

			for (Element pNode : pNodes) {
				structuredText += pNode.getTextContent();
			}
		} else {
			LOGGER.warn("No structured text found in " + uniformPath);
		}

		return structuredText;
	}

	/**
	 * Parse element describing the variable declarations within the given document.
	 */
	private static List<TokenElementDetailBase> parseVariableDeclarations(String uniformPath, Document document) {
		List<TokenElementDetailBase> details = new ArrayList<>();

		VariableDeclarationDetail detail = new VariableDeclarationDetail();
		details.add(detail);

		parseNodes(uniformPath, document, "inputVars", detail::addInputOrOutputVariable);
		parseNodes(uniformPath, document, "localVars", detail::addLocalVariable);
		parseNodes(uniformPath, document, "externalVars", detail::addExternalVariable);

		return details;
	}

	/**
	 * Parses nodes contained in the given document with the given name of the head.
	 */
	private static void parseNodes(String uniformPath, Document document, String nameOfHead,
			BiConsumer<String, String> add) {
		NodeList nodes = document.getElementsByTagName(nameOfHead);
		if (nodes.getLength() == 0) {
			return;
		}

		for (Element head : XMLUtils.elementNodes(nodes)) {
			for (Element e : XMLUtils.elementNodes(head.getElementsByTagName("variable"))) {
				String name = e.getAttribute("name");
				String type = "";

				NodeList typeNodes = e.getElementsByTagName("type");
				// A variable without a type element is skipped with an error and not recorded.
				if (typeNodes.getLength() < 1) {
					LOGGER.error(
							"Declararation of variable '" + name + "' in element '" + uniformPath + "' has no nested "
									+ "element <type>. Ignoring the declaration.");
					continue;
				}

				type = getTypeNameFromChildElement(uniformPath, (Element) typeNodes.item(0));
				// A type element with no nested leaf also drops the variable.
				if (type == null) {
					continue;
				}
				add.accept(name, type);
			}
		}
	}

	/**
	 * Extracts type name contained in a child element. For example, consider this xml fragment from the beginning of
	 * the file: <p> <returnType> <derived name="TestStructType"/> </returnType> </p> <p> If we want to obtain the text
	 * content, i.e. the name of the returned type, this returns "TestStructType". </p>
	 */
	private static String getTypeNameFromChildElement(String uniformPath, Element typeElement) {
		// Only the first leaf counts. A "derived" leaf stands for a user type named by its name
		// attribute; any other leaf's own local name is the elementary type name.
		List<Element> leaves = XMLUtils.leafElementNodes(typeElement);
		if (leaves.size() < 1) {
			LOGGER.error("No nested element specifying the actual type in " + uniformPath);
			return null;
		}

		Element typeElementChild = leaves.get(0);
		if ("derived".equals(typeElementChild.getLocalName())) {
			return typeElementChild.getAttribute("name");
		} else {
			return typeElementChild.getLocalName();
		}
	}

	/**
	 * Checks whether the given XML file has PCWORX namespace. Otherwise, it is not possible to extract embedded
	 * Structured Text.
	 */
	public static boolean isStructuredTextCodeEmbeddedInXML(ELanguage language, byte[] content) {
		// The search is limited to the first 600 bytes, so the namespace and product name must
		// both sit in the file header.
		return language == ELanguage.XML && ByteArrayUtils.indexOf(PCWORX_NAMESPACE, content, 0, 600) != -1
				&& PCWORX_PRODUCT_NAMES.stream()
				.anyMatch(productName -> ByteArrayUtils.indexOf(productName, content, 0, 600) != -1);
	}

	/**
	 * Return true if the content contains the start of the file with only types. A types file does not contain structured
	 * text code or variable declarations. In particular, it does not contain the tag "</ST>".
	 */
	public static boolean containsTypesTag(String content) {
		return content.contains(ST_TYPES_TAG);
	}

	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath) {
		return isStructuredTextCodeEmbeddedInXML(language, content);
	}
}
