/*
 * Empty JAXB root element for the endTransactionResponse message; it has no fields and holds no
 * returned data.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "endTransactionResponse")
public class EndTransactionResponse {}
