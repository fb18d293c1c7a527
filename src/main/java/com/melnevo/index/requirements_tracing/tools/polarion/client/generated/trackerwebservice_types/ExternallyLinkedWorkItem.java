package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A link from a work item to a work item of another (external) Polarion server. Only the type is bound here; its
 * elements are not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExternallyLinkedWorkItem")
public class ExternallyLinkedWorkItem {

}
