/*
 * JAXB binding for the setFieldsNullResponse element, which has no children, so the reply holds no
 * values.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An empty XmlType name means no named schema type; the root element name alone selects this
 * class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "setFieldsNullResponse")
public class SetFieldsNullResponse {

}
