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
 *         &lt;element name="queryModulesInBaselineReturn" type="{http://ws.polarion.com/TrackerWebService-types}module" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModulesInBaselineReturn"})
@XmlRootElement(name = "queryModulesInBaselineResponse")
public class QueryModulesInBaselineResponse {

	// This is null after unmarshalling a reply with no elements, even though it is marked
	// required.
	@XmlElement(required = true)
	protected List<Module> queryModulesInBaselineReturn;

	/**
	 * Gets the value of the queryModulesInBaselineReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModulesInBaselineReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModulesInBaselineReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Module }
	 */
	public List<Module> getQueryModulesInBaselineReturn() {
		// The list is created on first access, so callers can iterate without checking for null.
		if (queryModulesInBaselineReturn == null) {
			queryModulesInBaselineReturn = new ArrayList<>();
		}
		// This returns the live backing list, which is why there is no setter.
		return this.queryModulesInBaselineReturn;
	}

}
