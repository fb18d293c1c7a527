/*
 * JAXB binding for the empty updateDerivedDocumentResponse element; an unmarshalled reply yields
 * an instance with no fields to read.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An empty type name makes this anonymous, so only the root element name selects it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "updateDerivedDocumentResponse")
public class UpdateDerivedDocumentResponse {

}
