package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;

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
 *         &lt;element name="queryBaselinesReturn" type="{http://ws.polarion.com/TrackerWebService-types}baseline" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"queryBaselinesReturn"})
@XmlRootElement(name = "queryBaselinesResponse")
public class QueryBaselinesResponse {

	// This is null after unmarshalling a reply with no elements, even though the schema marks it
	// as required. Read it only through the getter.
	@XmlElement(required = true)
	protected List<Baseline> queryBaselinesReturn;

	/**
	 * Gets the value of the queryBaselinesReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the queryBaselinesReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getQueryBaselinesReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Baseline }
	 */
	public List<Baseline> getQueryBaselinesReturn() {
		// An absent list becomes an empty one here, so callers can iterate without a null check.
		if (queryBaselinesReturn == null) {
			queryBaselinesReturn = new ArrayList<>();
		}
		// This returns the live list, not a copy. Edits made by callers show up in this object.
		return this.queryBaselinesReturn;
	}

}
