package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;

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
		propOrder = {"getChildFoldersReturn"})
@XmlRootElement(name = "getChildFoldersResponse")
public class GetChildFoldersResponse {

	@XmlElement(required = true)
	protected List<Folder> getChildFoldersReturn;

	/**
	 * Gets the value of the getChildFoldersReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the getChildFoldersReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetChildFoldersReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link Folder }
	 */
	public List<Folder> getGetChildFoldersReturn() {
		// An absent return element gives an empty list, so callers need no null check.
		if (getChildFoldersReturn == null) {
			getChildFoldersReturn = new ArrayList<Folder>();
		}
		// Edits to the returned list change this object directly.
		return this.getChildFoldersReturn;
	}

}
