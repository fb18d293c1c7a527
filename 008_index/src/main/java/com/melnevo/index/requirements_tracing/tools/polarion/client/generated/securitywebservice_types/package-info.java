/**
 * Binds the JAXB-mapped classes of this package to one XML namespace and qualifies their elements.
 */
@XmlSchema(namespace = "http://ws.polarion.com/SecurityWebService-types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
