/**
 * Binds every class here to the tracker service namespace and qualifies local elements, so nested
 * elements carry it too.
 */
@XmlSchema(namespace = "http://ws.polarion.com/TrackerWebService", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
