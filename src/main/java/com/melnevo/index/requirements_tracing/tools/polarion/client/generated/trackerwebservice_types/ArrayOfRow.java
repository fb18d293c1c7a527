/*
 * Binds a schema list type whose Row children JAXB gathers into one list, keeping their order.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * List of {@link Row} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRow", propOrder = { "row" })
public class ArrayOfRow {

	// The capitalised element name follows the schema. The list is null when no Row child is
	// present.
	@XmlElement(name = "Row")
	protected List<Row> row;

}
