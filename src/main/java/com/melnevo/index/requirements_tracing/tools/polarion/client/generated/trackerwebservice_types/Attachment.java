package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A file attached to a work item. Only the type is bound here; its elements are not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attachment")
public class Attachment {

}
