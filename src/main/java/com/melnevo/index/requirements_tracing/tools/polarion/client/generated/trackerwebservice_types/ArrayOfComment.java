/*
 * Binds a schema list type whose Comment children JAXB gathers into one list in document order.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * List of {@link Comment} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfComment", propOrder = { "comment" })
public class ArrayOfComment {

	// The capitalised element name comes from the schema. The list stays null when no Comment
	// child exists.
	@XmlElement(name = "Comment")
	protected List<Comment> comment;

}
