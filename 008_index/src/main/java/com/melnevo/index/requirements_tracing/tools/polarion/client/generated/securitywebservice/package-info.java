/**
 * Places every JAXB type in this package, such as ArrayOfTns3LicenseInfo, in the service's target
 * namespace and makes their child elements namespace-qualified.
 */
@XmlSchema(namespace = "http://ws.polarion.com/SecurityWebService", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
