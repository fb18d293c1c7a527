/*
 * Empty JAXB root element for the beginTransactionResponse message; having no fields, any content
 * under that element is not mapped to this object.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "beginTransactionResponse")
public class BeginTransactionResponse {}
