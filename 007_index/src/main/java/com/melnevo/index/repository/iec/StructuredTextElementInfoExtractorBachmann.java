package com.melnevo.index.repository.iec;

import com.melnevo.index.repository.ITokenElementInfoExtractor;
import com.melnevo.index.resource.element_details.IECLanguageDetail;
import com.melnevo.index.resource.element_details.STFileType;
import com.melnevo.index.resource.element_details.VariableDeclarationDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles the extraction of structured text from xml files specific to Bachmann
 * controller software.
 */
@SuppressWarnings("restriction")
public class StructuredTextElementInfoExtractorBachmann implements ITokenElementInfoExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps the lower-case first word of the interface header to the keyword used to build the
	 * closing END_ line.
	 */
	private static final Map<String, String> POU_TYPES = new HashMap<String, String>();

	static {
		POU_TYPES.put("function", "FUNCTION");
		POU_TYPES.put("function_block", "FUNCTION_BLOCK");
		POU_TYPES.put("program", "PROGRAM");
	}

	/** A parser for parsing the variable declaration interface of a POU. */
	private final IShallowParser parser;

	/** Constructor */
	public StructuredTextElementInfoExtractorBachmann() {
		// If creation fails the parser stays null and the extractor is still constructed; variable
		// parsing then depends on a parser that is not there.
		IShallowParser tmpParser = null;
		try {
			tmpParser = ShallowParserFactory.createParser(ELanguage.IEC61131);
		} catch (ShallowParserException e) {
			LOGGER.error("Could not create ST-Code parser for parsing variable declaration interface.");
		}

		this.parser = tmpParser;
	}

	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath) {
		CCSMAssert.isTrue(canExtractFromSourceFile(language, content, uniformPath),
				"Tried to extract embedded code with non-applicable extractor.");

		return createStructuredTextElement(uniformPath, content);
	}

	/**
	 * Create a ST-code {@link BasicTokenElementInfo} based on the given file
	 * content.
	 * 
	 * @param uniformPath The uniform path of the file.
	 * @param data        The file content.
	 * 
	 * @return The extracted structured text element info
	 */
	/* package */ BasicTokenElementInfo createStructuredTextElement(String uniformPath, byte[] data) {

		// Stays empty if XML parsing fails, so the result is then an empty CODE element rather
		// than an error.
		String structuredText = "";
		List<Deletion> deletions = new ArrayList<>();
		List<TokenElementDetailBase> details = new ArrayList<>();

		try {
			Document document = XMLUtils.parse(new InputSource(new ByteArrayInputStream(data)));

			if (containsTypesTag(document)) {
				String typesSection = extractTypesSection(document);

				details = Collections.singletonList(STFileType.TYPES);

				// Type files return early with only the TYPES detail, so CODE and variable details
				// are never added for them.
				return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, false, typesSection, deletions,
						details);
			} else {
				structuredText = extractStructuredText(uniformPath, document);
				String rootEntityTypeAndName = getRootEntityTypeAndName(document);
				// An empty or unknown header gives a null type, and no closing line is appended.
				String pouType = POU_TYPES.get(StringUtils.getFirstPart(rootEntityTypeAndName, ' ').toLowerCase());
				// Wrapped in a HashSet because the detail is handed a mutable set.
				details.add(new IECLanguageDetail(new HashSet<>(Collections.singleton("ST"))));

				if (!structuredText.isEmpty() && pouType != null) {
					// The XML stores the body without its END_ keyword, so it is appended to make
					// the text parse as a complete unit; for a "FUNCTION_BLOCK Foo" header this
					// adds "\nEND_FUNCTION_BLOCK".
					structuredText += "\n" + "END_" + pouType;
				}

				details.addAll(parseVariableDeclarations(document, uniformPath));
			}

		} catch (IOException | SAXException e) {
			LOGGER.warn("Could not parse Structured Text from " + uniformPath, e);
		}
		details.add(STFileType.CODE);
		return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, false, structuredText, deletions, details);
	}

	private static String getRootEntityTypeAndName(Document document) {
		Optional<Element> pouInterface = getInterfaceElementFromPouDocument(document);

		if (pouInterface.isEmpty()) {
			return "";
		}

		String text = pouInterface.get().getTextContent().trim();

		// The trailing space in each prefix keeps "FUNCTION_BLOCK" from matching the "FUNCTION "
		// check.
		if (!text.startsWith("PROGRAM ") && !text.startsWith("FUNCTION_BLOCK ") && !text.startsWith("FUNCTION ")) {
			LOGGER.warn("Could not determine root entity name/type");
			return "";
		}

		// Keeps only the first line with any CR removed, e.g. "PROGRAM Main\r\nVAR" gives "PROGRAM
		// Main".
		return StringUtils.removeAll(StringUtils.getFirstPart(text, '\n'), "\r");
	}

	/**
	 * Returns the {@code <interface>} element of a POU or GVL document.
	 *
	 * @param document the document of the ST.file xml
	 * @return Optional containing the variable declaration interface, or an empty
	 *         optional if the root is neither a POU nor a GVL or has no
	 *         interface.
	 */
	private static Optional<Element> getInterfaceElementFromPouDocument(Document document) {
		String rootNodeName = document.getDocumentElement().getNodeName();

		if ("pou".equals(rootNodeName) || "gvl".equals(rootNodeName)) {
			// Only a direct interface child of the root counts; a null child becomes an empty
			// Optional.
			return Optional.ofNullable(XMLUtils.getNamedChild(document.getDocumentElement(), "interface"));
		} else {
			return Optional.empty();
		}
	}

	private static String extractTypesSection(Document document) {
		Optional<Element> interfaceElement = getInterfaceElementFromPouDocument(document);

		if (interfaceElement.isEmpty()) {
			return "";
		}

		return interfaceElement.get().getTextContent();
	}

	/**
	 * Extract structured text from the interface and the <body> tag
	 * 
	 * @param uniformPath The path of the file, used for logging
	 * @param document    The parsed document with structured text to extract
	 * @return the extracted ST code
	 */
	private static String extractStructuredText(String uniformPath, Document document) {
		String structuredText = "";

		// Searches the whole document, unlike the root-child lookup used elsewhere, so nested tags
		// are found too.
		NodeList stNodes = document.getElementsByTagName("st");
		NodeList interfaceNodes = document.getElementsByTagName("interface");

		// add declarations if available
		if (interfaceNodes.getLength() >= 1) {
			if (interfaceNodes.getLength() > 1) {
				LOGGER.warn("More than one <interface> node in " + uniformPath);
			}

			// Only the first interface is used; any others are reported and dropped.
			Element interfaceNode = XMLUtils.elementNodes(interfaceNodes).get(0);
			if (interfaceNode != null) {
				// Declarations come first so the resulting text reads as header then
				// implementation.
				structuredText += interfaceNode.getTextContent();
			}
		}

		// add implementation body if available
		if (stNodes.getLength() >= 1) {
			if (stNodes.getLength() > 1) {
				LOGGER.warn("More than one <ST> node in " + uniformPath);
			}

			// Only the body of the first st element counts; any others are reported and dropped.
			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			Element bodyNode = XMLUtils.getNamedChild(stNode, "body");

			if (bodyNode != null) {
				structuredText += bodyNode.getTextContent();
			}
		}

		if (structuredText.isEmpty()) {
			LOGGER.warn("No structured text found in " + uniformPath);
		}

		return structuredText;
	}

	/**
	 * Builds a {@link VariableDeclarationDetail} containing all variables declared
	 * in the {@code <interface>} element of the given document.
	 *
	 * @param document the POU document from which the {@code <interface> }Element
	 *                 is extracted.
	 * @param uniformPath the path of the parsed POU file.
	 * @return details containing all variable declarations in the given POU
	 *         interface
	 */
	private List<TokenElementDetailBase> parseVariableDeclarations(Document document, String uniformPath) {
		List<TokenElementDetailBase> details = new ArrayList<TokenElementDetailBase>();
		// The detail is added up front, so the result always holds one variable detail, even when
		// it is empty.
		VariableDeclarationDetail detail = new VariableDeclarationDetail();
		details.add(detail);

		Optional<Element> pouInterface = getInterfaceElementFromPouDocument(document);

		if (pouInterface.isEmpty()) {
			return details;
		}

		List<ShallowEntity> interfaceEntities = parser
				.parseTopLevel(ScannerUtils.getTokens(pouInterface.get().getTextContent(), ELanguage.IEC61131, uniformPath));
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils.listEntitiesOfType(interfaceEntities, EShallowEntityType.META);

		for (ShallowEntity metaEntity : metaEntities) {
			switch (metaEntity.getSubtype()) {
			// Each VAR section kind is sorted into local, external, or input/output variables; any
			// other section is ignored.
			case "VAR", "VAR_ACCESS", "VAR_CONFIG":
				parseNodes(metaEntity.getChildren(), detail::addLocalVariable);
				break;
			case "VAR_EXTERNAL", "VAR_GLOBAL":
				parseNodes(metaEntity.getChildren(), detail::addExternalVariable);
				break;
			case "VAR_INPUT", "VAR_OUTPUT":
				parseNodes(metaEntity.getChildren(), detail::addInputOrOutputVariable);
				break;
			default:
				break;
			}
		}

		return details;
	}

	private static void parseNodes(UnmodifiableList<ShallowEntity> children, BiConsumer<String, String> add) {
		for (ShallowEntity child : children) {
			if (child.getType() == EShallowEntityType.ATTRIBUTE && child.getSubtype().equals("variable")) {
				// Strips the trailing semicolon so it does not end up in the type text.
				List<IToken> childTokens = TokenStreamUtils.removeAtEnd(child.ownStartTokens(),
						ETokenType.SEMICOLON);

				int assignmentIndex = TokenStreamUtils.firstTokenOfTypeSequence(childTokens, 0, ETokenType.ASSIGNMENT);
				int typeDeclarationIndex;
				List<IToken> typeDeclarationTokens = Collections.emptyList();
				List<IToken> variableNameTokens;

				if (assignmentIndex == -1) {
					typeDeclarationIndex = TokenStreamUtils.firstTokenMatching(childTokens, ETokenType.COLON);
				} else {
					// The colon is searched only before the assignment, so a colon inside the
					// initial value is not taken as the type separator.
					typeDeclarationIndex = TokenStreamUtils.firstTokenMatching(childTokens, 0, assignmentIndex,
							ETokenType.COLON);
				}

				if ((typeDeclarationIndex != -1) && (assignmentIndex != -1)) {
					// For "x : INT := 5" the name is "x" and the type is "INT"; the initial value
					// is dropped.
					typeDeclarationTokens = childTokens.subList(typeDeclarationIndex + 1, assignmentIndex);
					variableNameTokens = childTokens.subList(0, typeDeclarationIndex);
				} else if (typeDeclarationIndex != -1) {
					typeDeclarationTokens = childTokens.subList(typeDeclarationIndex + 1, childTokens.size());
					variableNameTokens = childTokens.subList(0, typeDeclarationIndex);
				} else {
					// Without a colon the whole declaration becomes the name and the type stays
					// empty.
					variableNameTokens = childTokens;
				}

				String variableName = TokenStreamTextUtils.concatTokenTexts(variableNameTokens, " ");
				String typeName = TokenStreamTextUtils.concatTokenTexts(typeDeclarationTokens, " ");

				add.accept(variableName, typeName);
			}
		}
	}

	/**
	 * Identifies if the content is immediate ST file or POU embedded in XML.
	 * 
	 * @param content the content of the file to check.
	 * @param uniformPath the path of the file to check.
	 * @return True if the code is embedded within an XML tag, otherwise false.
	 */
	private static boolean isStructuredTextCodeEmbeddedInXML(byte[] content, String uniformPath) {
		String extension = FileSystemUtils.getFileExtension(uniformPath);
		if ("xml".equalsIgnoreCase(extension)) {
			// A trailing ".xml" is removed to find the inner extension; for "a/Foo.pou.xml" this
			// gives "pou".
			extension = FileSystemUtils.getFileExtension(uniformPath.substring(0, uniformPath.length() - 4));
		}
		return isStructuredTextCodeInXmlWithExtension(content, extension, "pou", "<pou>")
				|| isStructuredTextCodeInXmlWithExtension(content, extension, "gvl", "<gvl>")
				|| isStructuredTextCodeInXmlWithExtension(content, extension, "dut", "<dut>");
	}

	private static boolean isStructuredTextCodeInXmlWithExtension(byte[] content, String actualExtension,
			String expectedExtension, String expectedTag) {
		return expectedExtension.equalsIgnoreCase(actualExtension)
				&& ByteArrayUtils.indexOf(StringUtils.stringToBytes(expectedTag), content, 0, 100) != -1;
	}

	private static boolean containsTypesTag(Document document) {
		String nodeName = document.getDocumentElement().getNodeName();

		// GVL and DUT roots are treated as type files; only other roots yield code with a POU end
		// marker.
		return "gvl".equals(nodeName) || "dut".equals(nodeName);
	}

	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath) {
		return isStructuredTextCodeEmbeddedInXML(content, uniformPath);
	}

}
