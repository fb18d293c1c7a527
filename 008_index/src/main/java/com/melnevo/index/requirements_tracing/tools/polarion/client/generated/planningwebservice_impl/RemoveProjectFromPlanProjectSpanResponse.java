/*
 * Maps the empty removeProjectFromPlanProjectSpanResponse element, so a reply with no payload
 * still unmarshals to an object.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Empty anonymous type: only the root element is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "removeProjectFromPlanProjectSpanResponse")
public class RemoveProjectFromPlanProjectSpanResponse {


}
