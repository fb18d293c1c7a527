/*
 * JAXB binding of the ArrayOfText schema type, a sequence of Text elements filled by field access.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * List of {@link Text} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfText", propOrder = { "text" })
public class ArrayOfText {

	// Each namespace-qualified Text child element becomes one entry of this list, in document
	// order.
	@XmlElement(name = "Text")
	protected List<Text> text;

}
