/**
 * Puts this package's JAXB request and response elements, and their qualified child elements, in
 * the ProjectWebService-impl XML namespace.
 */
@XmlSchema(namespace = "http://ws.polarion.com/ProjectWebService-impl", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
