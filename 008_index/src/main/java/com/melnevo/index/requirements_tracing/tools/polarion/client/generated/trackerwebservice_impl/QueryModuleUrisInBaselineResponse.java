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
 *         &lt;element name="queryModuleUrisInBaselineReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModuleUrisInBaselineReturn"})
@XmlRootElement(name = "queryModuleUrisInBaselineResponse")
public class QueryModuleUrisInBaselineResponse {

	// This stays null until the getter is first called or JAXB fills it from the reply.
	@XmlElement(required = true)
	protected List<String> queryModuleUrisInBaselineReturn;

	/**
	 * Gets the value of the queryModuleUrisInBaselineReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModuleUrisInBaselineReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModuleUrisInBaselineReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getQueryModuleUrisInBaselineReturn() {
		// The list is created on first access, so the getter never returns null.
		if (queryModuleUrisInBaselineReturn == null) {
			queryModuleUrisInBaselineReturn = new ArrayList<>();
		}
		// This is the same list instance on every call, not a snapshot.
		return this.queryModuleUrisInBaselineReturn;
	}

}
