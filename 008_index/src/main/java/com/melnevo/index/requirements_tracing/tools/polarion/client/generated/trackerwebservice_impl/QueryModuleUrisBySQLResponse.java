package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
 *         &lt;element name="queryModuleUrisBySQLReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModuleUrisBySQLReturn"})
@XmlRootElement(name = "queryModuleUrisBySQLResponse")
public class QueryModuleUrisBySQLResponse {

	// This stays null when the reply has no return elements. The getter turns that into an empty
	// list.
	@XmlElement(required = true)
	protected List<String> queryModuleUrisBySQLReturn;

	/**
	 * Gets the value of the queryModuleUrisBySQLReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModuleUrisBySQLReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModuleUrisBySQLReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getQueryModuleUrisBySQLReturn() {
		// Lazy creation means callers always get a non-null list, and an empty reply reads as an
		// empty list.
		if (queryModuleUrisBySQLReturn == null) {
			queryModuleUrisBySQLReturn = new ArrayList<>();
		}
		// This is the backing list itself, so there is no setter. Filling it goes through add on
		// the returned list.
		return this.queryModuleUrisBySQLReturn;
	}

}
