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
 *         &lt;element name="getModulesReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}module" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getModulesReturn" })
@XmlRootElement(name = "getModulesResponse")
public class GetModulesResponse {

	// With zero module elements the unmarshaller leaves this null; the getter below covers that
	// case.
	@XmlElement(required = true)
	protected List<Module> getModulesReturn;

	/**
	 * Gets the value of the getModulesReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getModulesReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetModulesReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Module }
	 *
	 *
	 */
	public List<Module> getGetModulesReturn() {
		// Creates the list on first access, so an empty response still yields an empty list and
		// never null.
		if (getModulesReturn == null) {
			getModulesReturn = new ArrayList<Module>();
		}
		// A caller holding this list sees later changes made through any other reference to it.
		return this.getModulesReturn;
	}

}
