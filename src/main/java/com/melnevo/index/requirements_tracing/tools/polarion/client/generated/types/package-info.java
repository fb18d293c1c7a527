/**
 * The types shared by the Polarion web services (text, revisions, URI and string lists, properties); every element
 * of this package is qualified with the shared types namespace.
 */
@XmlSchema(namespace = "http://ws.polarion.com/types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
