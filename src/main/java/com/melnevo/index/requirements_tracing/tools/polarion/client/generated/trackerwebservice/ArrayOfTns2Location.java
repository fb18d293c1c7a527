package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * SOAP-encoded style list of the resource locations of an activity; the items are kept as the schema-free values JAXB
 * binds them to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_tns2_Location", propOrder = { "item" })
public class ArrayOfTns2Location {

	protected List<Object> item;

}
