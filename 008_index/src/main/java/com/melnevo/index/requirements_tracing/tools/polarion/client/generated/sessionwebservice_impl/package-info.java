/**
 * Binds every class in this package to the session service namespace and qualifies local elements,
 * so children carry it too.
 */
@XmlSchema(namespace = "http://ws.polarion.com/SessionWebService-impl", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
