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
 *         &lt;element name="getModulesWithFieldsReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}module" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getModulesWithFieldsReturn" })
@XmlRootElement(name = "getModulesWithFieldsResponse")
public class GetModulesWithFieldsResponse {

	// Same element type as the plain modules response but a distinct root element name, so the two
	// classes are not interchangeable when unmarshalling.
	@XmlElement(required = true)
	protected List<Module> getModulesWithFieldsReturn;

	/**
	 * Gets the value of the getModulesWithFieldsReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getModulesWithFieldsReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetModulesWithFieldsReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Module }
	 *
	 *
	 */
	public List<Module> getGetModulesWithFieldsReturn() {
		// Ensures a non-null list even when the server sent no module elements, so callers need no
		// null check.
		if (getModulesWithFieldsReturn == null) {
			getModulesWithFieldsReturn = new ArrayList<Module>();
		}
		// Mutations through the returned list go straight into this object.
		return this.getModulesWithFieldsReturn;
	}

}
