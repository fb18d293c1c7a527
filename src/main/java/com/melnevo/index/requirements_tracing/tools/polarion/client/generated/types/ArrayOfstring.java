/*
 * JAXB binding of the ArrayOfstring schema type, a sequence of string elements filled by field
 * access.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * List of strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfstring", propOrder = { "string" })
public class ArrayOfstring {

	// Each namespace-qualified lowercase string child element becomes one entry of this list, in
	// document order.
	@XmlElement(name = "string")
	protected List<String> string;

}
