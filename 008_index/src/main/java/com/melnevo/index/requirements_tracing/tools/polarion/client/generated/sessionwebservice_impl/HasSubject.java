/*
 * Empty JAXB root element for the hasSubject request; it has no fields, so the request carries no
 * arguments.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "hasSubject")
public class HasSubject {}
