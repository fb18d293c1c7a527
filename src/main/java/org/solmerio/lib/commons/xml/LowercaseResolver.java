package org.solmerio.lib.commons.xml;

/**
 * Resolves the XML names of element and attribute enum constants of an {@link XMLWriter} as the
 * lowercase constant names, e.g. {@code COMPONENT} becomes {@code component}.
 *
 * @param <E>
 *            the enum of the elements.
 * @param <A>
 *            the enum of the attributes.
 */
public class LowercaseResolver<E extends Enum<E>, A extends Enum<A>> {

	/** The enum of the attributes. */
	private final Class<A> attributeClass;

	/** Constructor. */
	public LowercaseResolver(Class<A> attributeClass) {
		this.attributeClass = attributeClass;
	}

	/** Returns the XML name of the given element. */
	public String resolveElementName(E element) {
		return element.name().toLowerCase();
	}

	/** Returns the XML name of the given attribute. */
	public String resolveAttributeName(A attribute) {
		return attribute.name().toLowerCase();
	}

	/** Returns the enum of the attributes. */
	public Class<A> getAttributeClass() {
		return attributeClass;
	}
}
