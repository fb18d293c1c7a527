package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getModuleWorkItemUrisReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getModuleWorkItemUrisReturn" })
@XmlRootElement(name = "getModuleWorkItemUrisResponse")
public class GetModuleWorkItemUrisResponse {

	// Marked required, yet the schema allows zero occurrences, so an empty response is valid and
	// leaves the field null until the getter runs.
	@XmlElement(required = true)
	protected List<String> getModuleWorkItemUrisReturn;

	/**
	 * Gets the value of the getModuleWorkItemUrisReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getModuleWorkItemUrisReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetModuleWorkItemUrisReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 *
	 *
	 */
	public List<String> getGetModuleWorkItemUrisReturn() {
		// Lazy creation means a response with no return elements still gives callers an empty list
		// rather than null.
		if (getModuleWorkItemUrisReturn == null) {
			getModuleWorkItemUrisReturn = new ArrayList<String>();
		}
		// The live list is returned, so edits by the caller change what this object marshals.
		return this.getModuleWorkItemUrisReturn;
	}

}
