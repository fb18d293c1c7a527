package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The definition of a custom field whose values are options of an enumeration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnumCustomFieldType")
public class EnumCustomFieldType extends CustomFieldType {

}
