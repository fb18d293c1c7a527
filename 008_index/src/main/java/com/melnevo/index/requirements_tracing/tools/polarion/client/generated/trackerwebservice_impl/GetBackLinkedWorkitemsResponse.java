package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedWorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",
		propOrder = {"getBackLinkedWorkitemsReturn"})
@XmlRootElement(name = "getBackLinkedWorkitemsResponse")
public class GetBackLinkedWorkitemsResponse {

	@XmlElement(required = true)
	protected List<LinkedWorkItem> getBackLinkedWorkitemsReturn;

	/**
	 * Gets the value of the getBackLinkedWorkitemsReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the getBackLinkedWorkitemsReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetBackLinkedWorkitemsReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link LinkedWorkItem }
	 */
	public List<LinkedWorkItem> getGetBackLinkedWorkitemsReturn() {
		// Empty rather than null when the response carried no linked items, so a loop over it runs
		// zero times.
		if (getBackLinkedWorkitemsReturn == null) {
			getBackLinkedWorkitemsReturn = new ArrayList<LinkedWorkItem>();
		}
		// Shared reference; clearing or adding changes this response object itself.
		return this.getBackLinkedWorkitemsReturn;
	}

}
