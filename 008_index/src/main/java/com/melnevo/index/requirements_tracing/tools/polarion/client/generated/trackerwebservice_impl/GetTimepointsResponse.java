package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.TimePoint;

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
 *         &lt;element name="getTimepointsReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}timePoint" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getTimepointsReturn" })
@XmlRootElement(name = "getTimepointsResponse")
public class GetTimepointsResponse {

	// The schema allows zero time points, so this stays null until the getter supplies an empty
	// list.
	@XmlElement(required = true)
	protected List<TimePoint> getTimepointsReturn;

	/**
	 * Gets the value of the getTimepointsReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getTimepointsReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetTimepointsReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TimePoint }
	 *
	 *
	 */
	public List<TimePoint> getGetTimepointsReturn() {
		// Guards against null for responses that contain no time points.
		if (getTimepointsReturn == null) {
			getTimepointsReturn = new ArrayList<TimePoint>();
		}
		// Returns the live list; changes made through it alter this object.
		return this.getTimepointsReturn;
	}

}
