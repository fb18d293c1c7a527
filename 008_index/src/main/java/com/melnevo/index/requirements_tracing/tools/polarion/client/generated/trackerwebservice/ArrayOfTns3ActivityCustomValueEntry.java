/*
 * Maps an array type of activity custom value entries as a repeated item element. There is no
 * setter, so callers change the content through the live list that getItem returns.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ActivityCustomValueEntry;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_tns3_ActivityCustomValueEntry", propOrder = { "item" })
public class ArrayOfTns3ActivityCustomValueEntry {

	protected List<ActivityCustomValueEntry> item;

	public List<ActivityCustomValueEntry> getItem() {
		// Created on first access, so an empty or absent array reads as an empty list instead of
		// null.
		if (item == null) {
			this.item = new ArrayList<ActivityCustomValueEntry>();
		}
		return this.item;
	}
}
