/*
 * Maps an array type of field differences as a repeated item element. The only access is getItem,
 * whose returned list is the object's own storage.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.FieldDiff;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_tns3_FieldDiff", propOrder = { "item" })
public class ArrayOfTns3FieldDiff {

	protected List<FieldDiff> item;

	public List<FieldDiff> getItem() {
		// Lazy creation means a null field and an empty list look the same to callers.
		if (item == null) {
			this.item = new ArrayList<FieldDiff>();
		}
		return this.item;
	}
}
