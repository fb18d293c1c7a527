/**
 * Puts every JAXB element in this package in one XML namespace and marks elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://ws.polarion.com/SecurityWebService-impl", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
