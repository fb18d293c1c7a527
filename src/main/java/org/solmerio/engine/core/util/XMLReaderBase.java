package org.solmerio.engine.core.util;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML documents whose element and attribute names are the constants of enums. The document
 * is parsed into a DOM; processors then walk the elements, and while a processor runs, the attribute and child
 * accessors refer to the element it processes.
 *
 * @param <E> the enum of the element names.
 * @param <A> the enum of the attribute names.
 * @param <X> the exception thrown by the element processors.
 */
public abstract class XMLReaderBase<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML content to read. */
	private final String content;

	/** The element being processed, the root element after parsing. */
	private @Nullable Element currentElement;

	/**
	 * Constructor.
	 *
	 * @param content        the XML content.
	 * @param attributeClass the enum of the attribute names.
	 */
	protected XMLReaderBase(String content, Class<A> attributeClass) {
		this.content = content;
	}

	/** Returns a description of the read document's location, used in error messages. */
	protected abstract String getLocation();

	/**
	 * Parses the content and makes its root element the current element. Parse errors are reported as
	 * {@link SolmeRioException}.
	 */
	protected void parseAndWrapExceptions() throws SolmeRioException {
		try {
			currentElement = XMLUtils.parse(XMLUtils.toInputSource(content)).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse XML in " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/** Hands each direct child of the current element that has the processor's target name to the processor. */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		processElements(getCurrentElement().getChildNodes(), processor, false);
	}

	/**
	 * Hands each descendant of the current element that has the processor's target name to the processor, in document
	 * order.
	 */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		processElements(getCurrentElement().getChildNodes(), processor, true);
	}

	private void processElements(NodeList nodes, IXMLElementProcessor<E, X> processor, boolean recursive) throws X {
		String targetName = processor.getTargetElement().name();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element element)) {
				continue;
			}
			if (targetName.equals(getName(element))) {
				Element parent = currentElement;
				currentElement = element;
				try {
					processor.process();
				} finally {
					currentElement = parent;
				}
			}
			if (recursive) {
				processElements(element.getChildNodes(), processor, true);
			}
		}
	}

	/** Returns the value of the attribute of the current element, or {@code null} if it has none. */
	protected @Nullable String getStringAttribute(A attribute) {
		Element element = getCurrentElement();
		if (!element.hasAttribute(attribute.name())) {
			return null;
		}
		return element.getAttribute(attribute.name());
	}

	/**
	 * Returns the value of the attribute of the current element as int.
	 *
	 * @throws NumberFormatException if the attribute is missing or no integer.
	 */
	protected int getIntAttribute(A attribute) {
		return Integer.parseInt(String.valueOf(getStringAttribute(attribute)).trim());
	}

	/**
	 * Returns the constant of the given enum named by the attribute of the current element, or {@code null} if the
	 * element has no such attribute.
	 *
	 * @throws IllegalArgumentException if the enum has no constant of that name.
	 */
	protected <T extends Enum<T>> @Nullable T getEnumAttribute(A attribute, Class<T> enumClass) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return null;
		}
		return Enum.valueOf(enumClass, value.trim());
	}

	/**
	 * Returns the text of the first direct child of the current element with the given name, or {@code null} if there
	 * is no such child.
	 */
	protected @Nullable String getChildText(E childElement) {
		NodeList nodes = getCurrentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element element && childElement.name().equals(getName(element))) {
				return element.getTextContent();
			}
		}
		return null;
	}

	private Element getCurrentElement() {
		if (currentElement == null) {
			throw new IllegalStateException("The XML of " + getLocation() + " was not parsed yet");
		}
		return currentElement;
	}

	private static String getName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		return node.getNodeName();
	}
}
