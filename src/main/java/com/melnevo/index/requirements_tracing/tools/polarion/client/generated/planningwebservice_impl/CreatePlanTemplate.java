package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code createPlanTemplate} operation: its parameters as the children of the
 * {@code createPlanTemplate} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3" })
@XmlRootElement(name = "createPlanTemplate")
public class CreatePlanTemplate {

	@XmlElement(required = true)
	protected String in0;
	@XmlElement(required = true)
	protected String in1;
	@XmlElement(required = true)
	protected String in2;
	@XmlElement(required = true)
	protected String in3;

}
