/*
 * Maps the empty setPlanWikiContentResponse element, which gives the wiki-content call a typed
 * reply that carries no data.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * No fields, so only the root element is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "setPlanWikiContentResponse")
public class SetPlanWikiContentResponse {


}
