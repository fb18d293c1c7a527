/**
 * Places every JAXB type in this package in the TrackerWebService-impl namespace, and qualifies
 * local elements with that namespace.
 */
@XmlSchema(namespace = "http://ws.polarion.com/TrackerWebService-impl", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
