package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * SOAP-encoded style list of values of any schema type; each item binds to the class its {@code xsi:type} names, for
 * instance {@code LinkedWorkItem}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_xsd_anyType", propOrder = { "item" })
public class ArrayOfXsdAnyType {

	protected List<Object> item;

	/** Gets the live list of the {@code item} items; changes to it are marshalled. */
	public List<Object> getItem() {
		if (item == null) {
			item = new ArrayList<>();
		}
		return item;
	}

}
