package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A revision of a Polarion repository as the tracker service returns it. Only the type is bound here; its elements
 * are not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Revision")
public class Revision {

}
