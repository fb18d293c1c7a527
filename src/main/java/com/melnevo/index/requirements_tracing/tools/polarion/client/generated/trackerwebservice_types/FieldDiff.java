package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfXsdAnyType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The difference of one field in a {@link Change}: the values added to and removed from it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldDiff", propOrder = { "added", "fieldName", "removed" })
public class FieldDiff {

	protected ArrayOfXsdAnyType added;
	protected String fieldName;
	protected ArrayOfXsdAnyType removed;

	/** Gets the {@code added} property. */
	public ArrayOfXsdAnyType getAdded() {
		return added;
	}

	/** Gets the {@code fieldName} property. */
	public String getFieldName() {
		return fieldName;
	}

	/** Gets the {@code removed} property. */
	public ArrayOfXsdAnyType getRemoved() {
		return removed;
	}

}
