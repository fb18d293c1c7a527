/*
 * Binds a schema list type whose children are Attachment elements. JAXB collects them into one
 * list field in document order.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * List of {@link Attachment} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAttachment", propOrder = { "attachment" })
public class ArrayOfAttachment {

	// The element name is capitalised to match the schema, unlike the field. The list stays null
	// when no child is present.
	@XmlElement(name = "Attachment")
	protected List<Attachment> attachment;

}
