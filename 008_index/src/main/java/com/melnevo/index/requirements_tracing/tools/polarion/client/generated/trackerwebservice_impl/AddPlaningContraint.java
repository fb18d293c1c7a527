/*
 * Carries an addPlaningContraint request of three child elements written in this order: a work
 * item URI, a date-time and a constraint given as an EnumOptionId. JAXB marshals it under a root
 * addPlaningContraint element, so the element names keep this spelling. The caller sets all three
 * before sending.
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
@XmlType(name = "", propOrder = {"workitemURI", "date", "constraint"})
@XmlRootElement(name = "addPlaningContraint")
public class AddPlaningContraint {

    @XmlElement(required = true)
    protected String workitemURI;
    // The dateTime schema type makes JAXB write the calendar in xsd:dateTime lexical form. A
    // caller builds the value through javax.xml.datatype, not java.util.Date.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    // The constraint kind is an EnumOptionId object, not a plain string, and a null here drops the
    // element.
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
