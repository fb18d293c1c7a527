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
 *         &lt;element name="queryModuleUrisReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModuleUrisReturn"})
@XmlRootElement(name = "queryModuleUrisResponse")
public class QueryModuleUrisResponse {

	// This is null when the reply contains no return elements. The getter hides that case.
	@XmlElement(required = true)
	protected List<String> queryModuleUrisReturn;

	/**
	 * Gets the value of the queryModuleUrisReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModuleUrisReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModuleUrisReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getQueryModuleUrisReturn() {
		// Lazy creation lets callers loop over the result without checking for null.
		if (queryModuleUrisReturn == null) {
			queryModuleUrisReturn = new ArrayList<>();
		}
		// This returns the live backing list, which is why no setter exists.
		return this.queryModuleUrisReturn;
	}

}
