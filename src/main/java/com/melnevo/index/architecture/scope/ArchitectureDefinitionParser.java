package com.melnevo.index.architecture.scope;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.format.EArchitectureIOAttribute;
import com.melnevo.index.architecture.format.EArchitectureIOElement;
import com.melnevo.index.architecture.format.ECodeMappingType;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.xml.LowercaseResolver;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses the XML text of an architecture, in the format the architecture XML writer produces:
 * element and attribute names are the lowercase names of {@link EArchitectureIOElement} and
 * {@link EArchitectureIOAttribute}.
 */
public class ArchitectureDefinitionParser {

	/** Resolves the XML names of the elements and attributes. */
	private static final LowercaseResolver<EArchitectureIOElement, EArchitectureIOAttribute> RESOLVER = new LowercaseResolver<>(
			EArchitectureIOAttribute.class);

	/** The name of the architecture, usually its path. */
	private final String name;

	/** The XML text. */
	private final String text;

	/** Constructor. */
	public ArchitectureDefinitionParser(String name, String text) {
		this.name = name;
		this.text = text;
	}

	/**
	 * Parses the architecture.
	 *
	 * @throws SolmeRioException if the text is no well-formed architecture XML, holds an invalid
	 *                           value or a policy refers to an unknown component
	 */
	public ArchitectureDefinition parse() throws SolmeRioException {
		Element root = parseRoot();
		ArchitectureDefinition architecture = new ArchitectureDefinition(name,
				Boolean.parseBoolean(getAttribute(root, EArchitectureIOAttribute.FILE_BASED)),
				parseFindingCreation(root), getAttributeOrEmpty(root, EArchitectureIOAttribute.SCOPE_INCLUDE),
				getAttributeOrEmpty(root, EArchitectureIOAttribute.SCOPE_EXCLUDE), parseCreationInfo(root),
				Boolean.parseBoolean(getAttribute(root, EArchitectureIOAttribute.LEGACY_CODE_MAPPING)),
				Boolean.parseBoolean(getAttribute(root, EArchitectureIOAttribute.STRUCTURE_ONLY)));

		List<Constraint> constraints = new ArrayList<>();
		for (Element constraint : getChildren(root, EArchitectureIOElement.CONSTRAINT)) {
			constraints.add(new Constraint(getAttributeOrEmpty(constraint, EArchitectureIOAttribute.SOURCE),
					getAttributeOrEmpty(constraint, EArchitectureIOAttribute.TARGET)));
		}
		architecture.addConstraints(constraints);

		for (Element component : getChildren(root, EArchitectureIOElement.COMPONENT)) {
			architecture.addSubComponent(parseComponent(component));
		}

		// Policies come after all components, as they refer to components anywhere in the tree.
		for (Element element : XMLUtils.elementNodes(root.getChildNodes())) {
			EPolicyType policyType = getPolicyType(element);
			if (policyType != null) {
				parsePolicy(element, policyType, architecture);
			}
		}
		return architecture;
	}

	/** Parses the XML text and returns its root element, which must be the architecture element. */
	private Element parseRoot() throws SolmeRioException {
		Element root;
		try {
			root = XMLUtils.parse(XMLUtils.toInputSource(text)).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse architecture " + name + ": " + e.getMessage(), e);
		}
		String rootName = RESOLVER.resolveElementName(EArchitectureIOElement.SOLMERIO_ARCHITECTURE);
		if (!rootName.equals(root.getNodeName())) {
			throw new SolmeRioException("Architecture " + name + " has root element " + root.getNodeName()
					+ " instead of " + rootName);
		}
		return root;
	}

	/** Returns the finding creation of the architecture, {@link EFindingCreationType#UNSELECTED} if not given. */
	private EFindingCreationType parseFindingCreation(Element root) throws SolmeRioException {
		String value = getAttribute(root, EArchitectureIOAttribute.FINDING_CREATION);
		if (value == null) {
			return EFindingCreationType.UNSELECTED;
		}
		return parseEnum(EFindingCreationType.class, value);
	}

	/** Returns the creation and modification info given by the attributes of the root element. */
	private ArchitectureCreationModificationInfo parseCreationInfo(Element root) throws SolmeRioException {
		return new ArchitectureCreationModificationInfo(getAttribute(root, EArchitectureIOAttribute.CREATED_BY),
				parseTimestamp(getAttribute(root, EArchitectureIOAttribute.CREATION_DATE)),
				getAttribute(root, EArchitectureIOAttribute.LAST_MODIFIED_BY),
				parseTimestamp(getAttribute(root, EArchitectureIOAttribute.MODIFICATION_DATE)));
	}

	/** Returns the given timestamp in milliseconds as number, {@code null} if not given. */
	private @Nullable Long parseTimestamp(@Nullable String value) throws SolmeRioException {
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid timestamp " + value + " in architecture " + name, e);
		}
	}

	/** Parses a component element and, recursively, its sub components. */
	private ComponentNode parseComponent(Element element) throws SolmeRioException {
		int[] position = parseIntegers(getAttribute(element, EArchitectureIOAttribute.POS));
		int[] dimension = parseIntegers(getAttribute(element, EArchitectureIOAttribute.DIM));
		String stereotype = getAttribute(element, EArchitectureIOAttribute.STEREOTYPE);
		ComponentNode component = new ComponentNode(getAttributeOrEmpty(element, EArchitectureIOAttribute.NAME),
				new Point(getCoordinate(position, 0), getCoordinate(position, 1)),
				new Dimension(getCoordinate(dimension, 0), getCoordinate(dimension, 1)),
				stereotype == null ? EStereotype.NONE : parseEnum(EStereotype.class, stereotype));

		for (Element mapping : getChildren(element, EArchitectureIOElement.CODE_MAPPING)) {
			String pattern = getAttributeOrEmpty(mapping, EArchitectureIOAttribute.REGEX);
			switch (parseEnum(ECodeMappingType.class, getAttributeOrEmpty(mapping, EArchitectureIOAttribute.TYPE))) {
				case INCLUDE -> component.addIncludePattern(pattern);
				case EXCLUDE -> component.addExcludePattern(pattern);
				case EXCLUDE_COMPONENT -> component.addExcludedComponent(pattern);
			}
		}
		Element comment = getChild(element, EArchitectureIOElement.COMMENT);
		if (comment != null) {
			component.setDescription(comment.getTextContent());
		}
		Element specItemMapping = getChild(element, EArchitectureIOElement.SPEC_ITEM_MAPPING);
		if (specItemMapping != null) {
			component.setSpecItemMapping(specItemMapping.getTextContent());
		}
		for (Element subComponent : getChildren(element, EArchitectureIOElement.COMPONENT)) {
			component.addSubComponent(parseComponent(subComponent));
		}
		return component;
	}

	/** Returns the value at the given index of a position or dimension, 0 if the attribute was not given. */
	private int getCoordinate(int[] values, int index) throws SolmeRioException {
		if (values.length == 0) {
			return 0;
		}
		if (values.length != 2) {
			throw new SolmeRioException("Expected two numbers for a position or dimension in architecture " + name);
		}
		return values[index];
	}

	/**
	 * Returns the explicit policy type of a policy element (whose name is the policy type without
	 * suffix), {@code null} if the element is no policy.
	 */
	private static @Nullable EPolicyType getPolicyType(Element element) {
		for (EArchitectureIOElement policyElement : List.of(EArchitectureIOElement.ALLOW, EArchitectureIOElement.DENY,
				EArchitectureIOElement.TOLERATE)) {
			if (RESOLVER.resolveElementName(policyElement).equals(element.getNodeName())) {
				return EPolicyType.valueOf(policyElement.name() + "_EXPLICIT");
			}
		}
		return null;
	}

	/** Parses a policy element with its tolerated dependencies and registers the policy. */
	private void parsePolicy(Element element, EPolicyType type, ArchitectureDefinition architecture)
			throws SolmeRioException {
		int[] coordinates = parseIntegers(getAttribute(element, EArchitectureIOAttribute.POINTS));
		if (coordinates.length % 2 != 0) {
			throw new SolmeRioException("Odd number of policy point coordinates in architecture " + name);
		}
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < coordinates.length; i += 2) {
			points.add(new Point(coordinates[i], coordinates[i + 1]));
		}

		DependencyPolicy policy = new DependencyPolicy(
				getComponent(architecture, getAttributeOrEmpty(element, EArchitectureIOAttribute.SOURCE)),
				getComponent(architecture, getAttributeOrEmpty(element, EArchitectureIOAttribute.TARGET)), type,
				points);
		for (Element dependency : getChildren(element, EArchitectureIOElement.DEPENDENCY)) {
			policy.addToleratedTypeDependency(
					new TypeDependency(getAttributeOrEmpty(dependency, EArchitectureIOAttribute.SOURCE),
							getAttributeOrEmpty(dependency, EArchitectureIOAttribute.TARGET)));
		}
		policy.registerWithComponents();
	}

	/** Returns the component with the given name. */
	private ComponentNode getComponent(ArchitectureDefinition architecture, String componentName)
			throws SolmeRioException {
		ComponentNode component = architecture.getComponentByName(componentName);
		if (component == null) {
			throw new SolmeRioException(
					"Policy in architecture " + name + " refers to unknown component " + componentName);
		}
		return component;
	}

	/** Parses comma-separated integers; a missing or empty value gives none. */
	private int[] parseIntegers(@Nullable String value) throws SolmeRioException {
		if (value == null || value.isBlank()) {
			return new int[0];
		}
		String[] parts = value.split(",");
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid numbers " + value + " in architecture " + name, e);
		}
		return result;
	}

	/** Returns the constant of the given enum named (case-insensitively) by the value. */
	private <T extends Enum<T>> T parseEnum(Class<T> enumClass, String value) throws SolmeRioException {
		try {
			return Enum.valueOf(enumClass, value.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException(
					"Invalid " + enumClass.getSimpleName() + " value " + value + " in architecture " + name, e);
		}
	}

	/** Returns the value of the attribute of the element, {@code null} if the element has none. */
	private static @Nullable String getAttribute(Element element, EArchitectureIOAttribute attribute) {
		String attributeName = RESOLVER.resolveAttributeName(attribute);
		if (!element.hasAttribute(attributeName)) {
			return null;
		}
		return element.getAttribute(attributeName);
	}

	/** Returns the value of the attribute of the element, the empty string if the element has none. */
	private static String getAttributeOrEmpty(Element element, EArchitectureIOAttribute attribute) {
		return element.getAttribute(RESOLVER.resolveAttributeName(attribute));
	}

	/** Returns the child elements of the given kind. */
	private static List<Element> getChildren(Element parent, EArchitectureIOElement childElement) {
		return XMLUtils.getNamedChildren(parent, RESOLVER.resolveElementName(childElement));
	}

	/** Returns the first child element of the given kind, {@code null} if there is none. */
	private static @Nullable Element getChild(Element parent, EArchitectureIOElement childElement) {
		return XMLUtils.getNamedChild(parent, RESOLVER.resolveElementName(childElement));
	}
}
