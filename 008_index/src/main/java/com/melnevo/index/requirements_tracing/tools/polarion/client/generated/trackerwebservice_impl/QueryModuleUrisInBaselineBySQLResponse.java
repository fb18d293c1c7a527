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
 *         &lt;element name="queryModuleUrisInBaselineBySQLReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryModuleUrisInBaselineBySQLReturn"})
@XmlRootElement(name = "queryModuleUrisInBaselineBySQLResponse")
public class QueryModuleUrisInBaselineBySQLResponse {

	// This is null after unmarshalling if the reply had no elements, despite being required. Use
	// the getter instead.
	@XmlElement(required = true)
	protected List<String> queryModuleUrisInBaselineBySQLReturn;

	/**
	 * Gets the value of the queryModuleUrisInBaselineBySQLReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryModuleUrisInBaselineBySQLReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryModuleUrisInBaselineBySQLReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getQueryModuleUrisInBaselineBySQLReturn() {
		// This ensures a non-null result. An empty reply and a reply with no list element both
		// look like an empty list.
		if (queryModuleUrisInBaselineBySQLReturn == null) {
			queryModuleUrisInBaselineBySQLReturn = new ArrayList<>();
		}
		// This returns the live list, so changes by callers alter this response object.
		return this.queryModuleUrisInBaselineBySQLReturn;
	}

}
