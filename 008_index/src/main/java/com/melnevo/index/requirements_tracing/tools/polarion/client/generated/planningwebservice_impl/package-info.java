/**
 * Puts every element of this package in the PlanningWebService-impl namespace, with child elements
 * qualified too.
 */
@XmlSchema(namespace = "http://ws.polarion.com/PlanningWebService-impl", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
