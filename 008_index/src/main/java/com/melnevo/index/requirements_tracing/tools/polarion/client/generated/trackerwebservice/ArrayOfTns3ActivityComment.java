/*
 * Maps an array type of activity comments as a repeated item element. Callers get a live list from
 * getItem and add to it, since there is no setter.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ActivityComment;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_tns3_ActivityComment", propOrder = { "item" })
public class ArrayOfTns3ActivityComment {

	protected List<ActivityComment> item;

	public List<ActivityComment> getItem() {
		// Lazily created so callers never see null; an array with no items unmarshals to an empty
		// list here.
		if (item == null) {
			this.item = new ArrayList<ActivityComment>();
		}
		return this.item;
	}
}
