/*
 * Holds the request that removes a constraint from a work item. The constraint is identified by
 * the item URI, a date-time and an EnumOptionId naming the constraint kind, and the three are
 * written in that order under the removePlaningConstraint element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "date", "constraint" })
@XmlRootElement(name = "removePlaningConstraint")
public class RemovePlaningConstraint {

	@XmlElement(required = true)
	protected String workitemURI;
	// The calendar is written in xsd:dateTime text form, so any time zone offset set on it is
	// carried into the request.
	@XmlElement(required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar date;
	// Unlike the other two elements, this one is a structured EnumOptionId value rather than a
	// plain string.
	@XmlElement(required = true)
	protected EnumOptionId constraint;

	public String getWorkitemURI() {
		return workitemURI;
	}

	public void setWorkitemURI(String value) {
		this.workitemURI = value;
	}

	public XMLGregorianCalendar getDate() {
		return date;
	}

	public void setDate(XMLGregorianCalendar value) {
		this.date = value;
	}

	public EnumOptionId getConstraint() {
		return constraint;
	}

	public void setConstraint(EnumOptionId value) {
		this.constraint = value;
	}

}
