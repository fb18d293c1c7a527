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
 *         &lt;element name="getModulesSubFoldersReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getModulesSubFoldersReturn" })
@XmlRootElement(name = "getModulesSubFoldersResponse")
public class GetModulesSubFoldersResponse {

	// Zero sub-folder elements are valid per the schema; the field is then null until the getter
	// creates it.
	@XmlElement(required = true)
	protected List<String> getModulesSubFoldersReturn;

	/**
	 * Gets the value of the getModulesSubFoldersReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getModulesSubFoldersReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetModulesSubFoldersReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 *
	 *
	 */
	public List<String> getGetModulesSubFoldersReturn() {
		// Lazily creates an empty list so a response without return elements behaves like an empty
		// result.
		if (getModulesSubFoldersReturn == null) {
			getModulesSubFoldersReturn = new ArrayList<String>();
		}
		// The returned list is the backing field itself, not a copy.
		return this.getModulesSubFoldersReturn;
	}

}
