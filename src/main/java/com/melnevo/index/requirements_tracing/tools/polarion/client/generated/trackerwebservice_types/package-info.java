/**
 * The data types of the Polarion tracker web service (work items, documents, enumerations, history); every element
 * of this package is qualified with the TrackerWebService-types namespace.
 */
@XmlSchema(namespace = "http://ws.polarion.com/TrackerWebService-types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
