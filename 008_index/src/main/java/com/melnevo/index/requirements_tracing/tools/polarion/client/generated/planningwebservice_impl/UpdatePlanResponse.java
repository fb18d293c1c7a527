/*
 * Maps the empty updatePlanResponse element, the typed but data-free reply to an updatePlan
 * request.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Anonymous type with no fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "updatePlanResponse")
public class UpdatePlanResponse {


}
