package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of {@link Category} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCategory", propOrder = { "category" })
public class ArrayOfCategory {

	@XmlElement(name = "Category")
	protected List<Category> category;

	/** Gets the live list of the {@code category} items; changes to it are marshalled. */
	public List<Category> getCategory() {
		if (category == null) {
			category = new ArrayList<>();
		}
		return category;
	}

}
