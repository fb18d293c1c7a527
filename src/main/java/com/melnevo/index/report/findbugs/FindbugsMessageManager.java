package com.melnevo.index.report.findbugs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Knows the bug patterns of FindBugs/SpotBugs with their descriptions, read from the bug pattern messages file
 * ({@code messages.xml} beside this class, in the format of the FindBugs message collection: a {@code BugPattern}
 * element per bug type with {@code ShortDescription}, {@code LongDescription} and {@code Details}). FindBugs
 * findings are grouped by the short description of their bug type.
 */
public class FindbugsMessageManager {

	private static final String MESSAGES_FILE = "messages.xml";

	private static FindbugsMessageManager instance;

	/** The short description per bug type. */
	private final Map<String, String> shortDescriptionsByType = new HashMap<>();

	/** The bug type per short description. */
	private final Map<String, String> typesByShortDescription = new HashMap<>();

	/** The detailed description per bug type. */
	private final Map<String, String> detailedDescriptionsByType = new HashMap<>();

	private FindbugsMessageManager() throws SolmeRioException {
		Element root;
		try {
			root = XMLUtils.parse(XMLUtils.toInputSource(Resource.of(FindbugsMessageManager.class, MESSAGES_FILE)
					.getContent())).getDocumentElement();
		} catch (ResourceException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read the FindBugs bug pattern messages: " + e.getMessage(), e);
		}
		for (Element pattern : XMLUtils.getNamedChildren(root, "BugPattern")) {
			String type = pattern.getAttribute("type");
			String shortDescription = getChildText(pattern, "ShortDescription").trim();
			shortDescriptionsByType.put(type, shortDescription);
			typesByShortDescription.put(shortDescription, type);
			detailedDescriptionsByType.put(type, getChildText(pattern, "Details").trim());
		}
	}

	private static String getChildText(Element element, String childName) {
		Element child = XMLUtils.getNamedChild(element, childName);
		if (child == null) {
			return "";
		}
		return child.getTextContent();
	}

	/** Returns the instance, reading the messages file on first use. */
	public static synchronized FindbugsMessageManager getInstance() throws SolmeRioException {
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	/** Returns the short description of the given bug type, or the type itself for an unknown type. */
	public String getShortDescription(String type) {
		return shortDescriptionsByType.getOrDefault(type, type);
	}

	/** Returns the bug type with the given short description, or the description itself if no type has it. */
	public String getTypeForShortDescription(String shortDescription) {
		return typesByShortDescription.getOrDefault(shortDescription, shortDescription);
	}

	/** Returns the detailed description (HTML) of the given bug type, empty for an unknown type. */
	public String getDetailedDescription(String type) {
		return detailedDescriptionsByType.getOrDefault(type, "");
	}
}
