/*
 * Carries the five positional arguments of an addLinkedItemWithRev call, named in0 to in4; only
 * the propOrder sequence ties each field to its parameter position, so reordering the list changes
 * which value goes where.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code addLinkedItemWithRev} operation: its parameters as the children of the
 * {@code addLinkedItemWithRev} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3", "in4" })
@XmlRootElement(name = "addLinkedItemWithRev")
public class AddLinkedItemWithRev {

	@XmlElement(required = true)
	protected String in0;
	@XmlElement(required = true)
	protected String in1;
	// The third argument is an EnumOptionId and marshals as a nested element.
	@XmlElement(required = true)
	protected EnumOptionId in2;
	@XmlElement(required = true)
	protected String in3;
	// A primitive cannot be null and has no required marker, so it is written on every marshal and
	// is false unless set.
	protected boolean in4;

}
