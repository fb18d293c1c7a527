package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for PlanningConstraint complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="PlanningConstraint"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="constraint" type="{http://ws.polarion.com/TrackerWebService-impl/types}EnumOptionId"/&gt;
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlanningConstraint", propOrder = { "constraint", "date" })
public class PlanningConstraint {

	// Null when the constraint element is absent; EnumOptionId is a reference type, so callers
	// must check before use.
	protected EnumOptionId constraint;
	// Marshalled as a Schema dateTime, so both the date and the time of day are kept.
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar date;

	/**
	 * Gets the value of the constraint property.
	 *
	 * @return possible object is {@link EnumOptionId }
	 */
	public EnumOptionId getConstraint() {
		return constraint;
	}

	/**
	 * Sets the value of the constraint property.
	 *
	 * @param value
	 *            allowed object is {@link EnumOptionId }
	 */
	public void setConstraint(EnumOptionId value) {
		this.constraint = value;
	}

	/**
	 * Gets the value of the date property.
	 *
	 * @return possible object is {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getDate() {
		return date;
	}

	/**
	 * Sets the value of the date property.
	 *
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 */
	public void setDate(XMLGregorianCalendar value) {
		this.date = value;
	}

}
