/*
 * Binds a SOAP-encoded string array; with field access JAXB reads and writes the list directly,
 * without accessors.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * SOAP-encoded style list of strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_xsd_string", propOrder = { "item" })
public class ArrayOfXsdString {

	// Each entry becomes one item child element, in list order.
	protected List<String> item;

}
