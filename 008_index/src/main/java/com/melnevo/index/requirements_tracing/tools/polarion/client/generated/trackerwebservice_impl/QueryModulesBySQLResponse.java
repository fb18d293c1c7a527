package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="queryModulesBySQLReturn" type="{http://ws.polarion.com/TrackerWebService-types}module" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModulesBySQLReturn"})
@XmlRootElement(name = "queryModulesBySQLResponse")
public class QueryModulesBySQLResponse {

	// This is null when the reply holds no module elements. Use the getter, which never returns
	// null.
	@XmlElement(required = true)
	protected List<Module> queryModulesBySQLReturn;

	/**
	 * Gets the value of the queryModulesBySQLReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModulesBySQLReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModulesBySQLReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Module }
	 */
	public List<Module> getQueryModulesBySQLReturn() {
		// The list is created on first access, so an empty reply reads as an empty list.
		if (queryModulesBySQLReturn == null) {
			queryModulesBySQLReturn = new ArrayList<>();
		}
		// This returns the live list, not a copy, so caller edits change this response.
		return this.queryModulesBySQLReturn;
	}

}
