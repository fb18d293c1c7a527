package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code createPlan} operation: its parameters as the children of the {@code createPlan}
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3", "in4" })
@XmlRootElement(name = "createPlan")
public class CreatePlan {

	@XmlElement(required = true)
	protected String in0;
	@XmlElement(required = true)
	protected String in1;
	@XmlElement(required = true)
	protected String in2;
	@XmlElement(required = true)
	protected String in3;
	@XmlElement(required = true)
	protected String in4;

}
