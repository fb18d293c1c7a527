package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;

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
 *         &lt;element name="getRootFoldersReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}folder" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getRootFoldersReturn" })
@XmlRootElement(name = "getRootFoldersResponse")
public class GetRootFoldersResponse {

	// Zero folders are valid per the schema; the field is null until first accessed through the
	// getter.
	@XmlElement(required = true)
	protected List<Folder> getRootFoldersReturn;

	/**
	 * Gets the value of the getRootFoldersReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getRootFoldersReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetRootFoldersReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Folder }
	 *
	 *
	 */
	public List<Folder> getGetRootFoldersReturn() {
		// Lazily creates an empty list so an empty folder result never reaches callers as null.
		if (getRootFoldersReturn == null) {
			getRootFoldersReturn = new ArrayList<Folder>();
		}
		// The same list instance is returned on each call, so caller edits persist in this
		// response.
		return this.getRootFoldersReturn;
	}

}
