package org.solmerio.lib.commons.xml;

/**
 * Processor for the XML elements of one type, as used by XML readers that walk the children of an
 * element and hand each element of the target type to the processor.
 *
 * @param <E>
 *            the enum of the element types.
 * @param <X>
 *            the exception thrown by the processor.
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the type of the elements this processor handles. */
	E getTargetElement();

	/** Processes the current element. */
	void process() throws X;
}
