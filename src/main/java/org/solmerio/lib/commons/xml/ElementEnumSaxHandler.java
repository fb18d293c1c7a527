package org.solmerio.lib.commons.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that dispatches the XML elements described by an enum to registered
 * {@link ElementHandler}s. An XML element matches an enum constant if its local name equals the
 * constant name ignoring case. Only the expected elements are handled: initially the start
 * element, after a handled element has started the elements of its
 * {@link IElementEnum#nextElements()}. All other elements are ignored (but their text counts as
 * text of the enclosing handled elements).
 *
 * @param <E>
 *            the enum of the handled elements.
 */
public class ElementEnumSaxHandler<E extends Enum<E> & ElementEnumSaxHandler.IElementEnum<E>>
		extends OfflineSaxHandlerBase {

	/** The handlers per element. */
	private final Map<E, ElementHandler<E>> handlers;

	/** The elements that are handled when they start next. */
	private EnumSet<E> expectedElements;

	/** The open XML elements, innermost first: the handled element or null for ignored ones. */
	private final Deque<OpenElement<E>> openElements = new ArrayDeque<>();

	/** Constructor. */
	public ElementEnumSaxHandler(E startElement) {
		this.handlers = new EnumMap<>(startElement.getDeclaringClass());
		this.expectedElements = EnumSet.of(startElement);
	}

	/** Sets the handler for the given element. */
	public void setElementHandler(E element, ElementHandler<E> handler) {
		handlers.put(element, handler);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = localName.isEmpty() ? qName : localName;
		E element = null;
		for (E expectedElement : expectedElements) {
			if (expectedElement.name().equalsIgnoreCase(name)) {
				element = expectedElement;
			}
		}
		openElements.push(new OpenElement<>(element));
		if (element == null) {
			return;
		}
		expectedElements = element.nextElements();
		ElementHandler<E> handler = handlers.get(element);
		if (handler != null) {
			handler.onStartElement(element, attributes);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		for (OpenElement<E> openElement : openElements) {
			if (openElement.element != null) {
				openElement.text.append(characters, start, length);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		OpenElement<E> openElement = openElements.pop();
		E element = openElement.element;
		if (element == null) {
			return;
		}
		ElementHandler<E> handler = handlers.get(element);
		if (handler instanceof TextElementHandler<E> textHandler) {
			textHandler.onText(element, openElement.text.toString());
		}
		if (handler != null) {
			handler.onEndElement(element);
		}
	}

	/** An open XML element with its collected text. */
	private static class OpenElement<E> {

		/** The handled element, null if the XML element is ignored. */
		private final @Nullable E element;

		/** The text collected so far. */
		private final StringBuilder text = new StringBuilder();

		/** Constructor. */
		private OpenElement(@Nullable E element) {
			this.element = element;
		}
	}

	/**
	 * Interface of the element enums.
	 *
	 * @param <E>
	 *            the enum itself.
	 */
	public interface IElementEnum<E extends Enum<E>> {

		/** Returns the elements that may start after this element has started. */
		EnumSet<E> nextElements();
	}

	/**
	 * Handler for the start and end of an element. Both methods do nothing by default.
	 *
	 * @param <E>
	 *            the enum of the elements.
	 */
	public abstract static class ElementHandler<E extends Enum<E>> {

		/** Called when the element starts. */
		public void onStartElement(E element, Attributes attributes) throws SAXException {
			// nothing to do by default
		}

		/** Called when the element ends. */
		public void onEndElement(E element) throws SAXException {
			// nothing to do by default
		}
	}

	/**
	 * Handler that receives the complete text of an element (including the text of nested
	 * elements) when the element ends.
	 *
	 * @param <E>
	 *            the enum of the elements.
	 */
	public abstract static class TextElementHandler<E extends Enum<E>> extends ElementHandler<E> {

		/** Called with the text of the element when it ends. */
		public abstract void onText(E element, String text) throws SAXException;
	}
}
