/*
 * JAXB registry for the array wrapper types of the tracker service, letting a JAXBContext on this
 * package create them. Each method returns a new, empty wrapper whose list is created on first
 * getItem call.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * No-argument constructor that JAXB uses reflectively; the factory keeps no state.
	 */
	public ObjectFactory() {
	}

	public ArrayOfXsdAnyType createArrayOfXsdAnyType() {
		return new ArrayOfXsdAnyType();
	}

	public ArrayOfTns3FieldDiff createArrayOfTns3FieldDiff() {
		return new ArrayOfTns3FieldDiff();
	}

	public ArrayOfXsdString createArrayOfXsdString() {
		return new ArrayOfXsdString();
	}

	public ArrayOfTns3ActivityCustomValueEntry createArrayOfTns3ActivityCustomValueEntry() {
		return new ArrayOfTns3ActivityCustomValueEntry();
	}

	public ArrayOfTns3ActivityComment createArrayOfTns3ActivityComment() {
		return new ArrayOfTns3ActivityComment();
	}

	public ArrayOfTns2Location createArrayOfTns2Location() {
		return new ArrayOfTns2Location();
	}
}
