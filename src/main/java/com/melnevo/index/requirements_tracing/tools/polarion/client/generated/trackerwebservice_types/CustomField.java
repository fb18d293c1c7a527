package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A custom field of a Polarion object with its value, as read and written one at a time. Only the type is bound here;
 * its elements are not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomField")
public class CustomField {

}
