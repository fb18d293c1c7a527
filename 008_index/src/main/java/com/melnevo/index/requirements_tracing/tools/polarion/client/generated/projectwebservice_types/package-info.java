/**
 * Puts this package's JAXB types and their qualified child elements in the ProjectWebService-types
 * namespace that the request and response elements reference.
 */
@XmlSchema(namespace = "http://ws.polarion.com/ProjectWebService-types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
