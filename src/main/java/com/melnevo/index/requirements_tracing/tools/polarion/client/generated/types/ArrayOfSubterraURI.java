package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Subterra URIs, the URIs by which Polarion addresses its objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSubterraURI", propOrder = { "subterraURI" })
public class ArrayOfSubterraURI {

	@XmlElement(name = "SubterraURI")
	protected List<String> subterraURI;

	/** Gets the live list of the {@code subterraURI} items; changes to it are marshalled. */
	public List<String> getSubterraURI() {
		if (subterraURI == null) {
			subterraURI = new ArrayList<>();
		}
		return subterraURI;
	}

}
