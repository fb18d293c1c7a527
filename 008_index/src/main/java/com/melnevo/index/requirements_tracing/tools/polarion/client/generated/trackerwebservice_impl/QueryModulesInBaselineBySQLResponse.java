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
 *         &lt;element name="queryModulesInBaselineBySQLReturn" type="{http://ws.polarion.com/TrackerWebService-types}module" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModulesInBaselineBySQLReturn"})
@XmlRootElement(name = "queryModulesInBaselineBySQLResponse")
public class QueryModulesInBaselineBySQLResponse {

	// This is null until filled by JAXB or until the getter is first called.
	@XmlElement(required = true)
	protected List<Module> queryModulesInBaselineBySQLReturn;

	/**
	 * Gets the value of the queryModulesInBaselineBySQLReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModulesInBaselineBySQLReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModulesInBaselineBySQLReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Module }
	 */
	public List<Module> getQueryModulesInBaselineBySQLReturn() {
		// Lazy creation guarantees a non-null list. An empty reply and a missing element look the
		// same to callers.
		if (queryModulesInBaselineBySQLReturn == null) {
			queryModulesInBaselineBySQLReturn = new ArrayList<>();
		}
		// This is the same list instance on every call. Changes made by callers persist in this
		// object.
		return this.queryModulesInBaselineBySQLReturn;
	}

}
