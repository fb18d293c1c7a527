package org.solmerio.engine.dotnet.resource.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses Visual Studio project files (e.g. {@code .csproj}) for their source files and project references.
 */
public class ProjectParser {

	/** Constructor. */
	private ProjectParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the content of a project file.
	 *
	 * @throws SolmeRioException
	 *             if the content is no well-formed XML.
	 * @throws ESolutionFormatVersion.UnsupportedFormatException
	 *             if the content is of no known project format.
	 */
	public static VisualStudioProject parse(String content)
			throws SolmeRioException, ESolutionFormatVersion.UnsupportedFormatException {
		Element root = parseXml(content);
		VisualStudioProject project = new VisualStudioProject(!StringUtils.isEmpty(root.getAttribute("Sdk")));
		if (ESolutionFormatVersion.fromProjectRootElement(root) == ESolutionFormatVersion.VISUAL_STUDIO_2002_2003) {
			NodeList files = root.getElementsByTagName("File");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				if ("Compile".equals(file.getAttribute("BuildAction"))) {
					project.relativeSources.add(file.getAttribute("RelPath"));
				}
			}
			return project;
		}
		addIncludes(root, "Compile", project.relativeSources);
		addIncludes(root, "ProjectReference", project.projectReferences);
		return project;
	}

	/** Adds the {@code Include} attributes of all elements with the given name. */
	private static void addIncludes(Element root, String elementName, List<String> includes) {
		NodeList elements = root.getElementsByTagName(elementName);
		for (int i = 0; i < elements.getLength(); i++) {
			String include = ((Element) elements.item(i)).getAttribute("Include");
			if (!StringUtils.isEmpty(include)) {
				includes.add(include);
			}
		}
	}

	private static Element parseXml(String content) throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Cannot parse project file: " + e.getMessage(), e);
		}
	}

	/** The parsed content of a Visual Studio project file. */
	public static class VisualStudioProject {

		/** Whether the project is an SDK-style project, which compiles the sources below its folder implicitly. */
		private final boolean sdkStyle;

		/** The explicitly listed source files, relative to the project file. */
		private final List<String> relativeSources = new ArrayList<>();

		/** The referenced project files, relative to the project file. */
		private final List<String> projectReferences = new ArrayList<>();

		private VisualStudioProject(boolean sdkStyle) {
			this.sdkStyle = sdkStyle;
		}

		/** Returns whether the project is an SDK-style project. */
		public boolean isSdkStyle() {
			return sdkStyle;
		}

		/** Returns the explicitly listed source files, relative to the project file. */
		public List<String> getRelativeSources() {
			return relativeSources;
		}

		/** Returns the referenced project files, relative to the project file. */
		public List<String> getProjectReferences() {
			return projectReferences;
		}
	}
}
