package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for TimePoint complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="TimePoint"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="closed" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="description" type="{http://ws.polarion.com/types}Text"/&gt;
 *         &lt;element name="earliestPlannedStart" type="{http://www.w3.org/2001/XMLSchema}date"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="time" type="{http://www.w3.org/2001/XMLSchema}date"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="uri" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="unresolvable" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimePoint", propOrder = { "closed", "description", "earliestPlannedStart", "id", "name", "time" })
public class TimePoint {

	// The uri and unresolvable fields are attributes and are left out of propOrder; every element
	// field has to be listed there in schema order.
	protected Boolean closed;
	protected Text description;
	// Schema type date keeps only the calendar date, so any time of day in the
	// XMLGregorianCalendar is dropped or rejected when it is marshalled.
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar earliestPlannedStart;
	protected String id;
	protected String name;
	// As with earliestPlannedStart, this is a date with no time of day, in contrast to the
	// dateTime fields in ModuleComment and PlanningConstraint.
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar time;
	// Written as an attribute of the element, not as a child element.
	@XmlAttribute(name = "uri")
	protected String uri;
	// Null when the attribute is absent, so it has three states: true, false or unknown.
	@XmlAttribute(name = "unresolvable")
	protected Boolean unresolvable;

	/**
	 * Gets the value of the closed property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isClosed() {
		// Uses a Boolean wrapper, so it can return null; unboxing it without a check throws a
		// NullPointerException.
		return closed;
	}

	/**
	 * Sets the value of the closed property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setClosed(Boolean value) {
		this.closed = value;
	}

	/**
	 * Gets the value of the description property.
	 *
	 * @return possible object is {@link Text }
	 */
	public Text getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 *
	 * @param value
	 *            allowed object is {@link Text }
	 */
	public void setDescription(Text value) {
		this.description = value;
	}

	/**
	 * Gets the value of the earliestPlannedStart property.
	 *
	 * @return possible object is {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getEarliestPlannedStart() {
		return earliestPlannedStart;
	}

	/**
	 * Sets the value of the earliestPlannedStart property.
	 *
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 */
	public void setEarliestPlannedStart(XMLGregorianCalendar value) {
		this.earliestPlannedStart = value;
	}

	/**
	 * Gets the value of the id property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the name property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the time property.
	 *
	 * @return possible object is {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getTime() {
		// Returns null when the time element is absent; the value carries only a date.
		return time;
	}

	/**
	 * Sets the value of the time property.
	 *
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 */
	public void setTime(XMLGregorianCalendar value) {
		this.time = value;
	}

	/**
	 * Gets the value of the uri property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setUri(String value) {
		this.uri = value;
	}

	/**
	 * Gets the value of the unresolvable property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isUnresolvable() {
		return unresolvable;
	}

	/**
	 * Sets the value of the unresolvable property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setUnresolvable(Boolean value) {
		this.unresolvable = value;
	}

}
