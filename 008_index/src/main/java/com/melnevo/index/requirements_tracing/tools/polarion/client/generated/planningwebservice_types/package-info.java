/**
 * Maps this package's JAXB classes to the PlanningWebService-types namespace, so their child
 * elements are namespace-qualified in XML.
 */
@XmlSchema(namespace = "http://ws.polarion.com/PlanningWebService-types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
