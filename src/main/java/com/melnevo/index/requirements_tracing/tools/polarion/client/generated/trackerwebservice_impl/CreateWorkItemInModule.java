/*
 * Carries the arguments of a createWorkItemInModule call; propOrder writes moduleURI,
 * parentWorkItemURI and then the work item, each read directly from its field.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code createWorkItemInModule} operation: its parameters as the children of the
 * {@code createWorkItemInModule} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "moduleURI", "parentWorkItemURI", "workItem" })
@XmlRootElement(name = "createWorkItemInModule")
public class CreateWorkItemInModule {

	@XmlElement(required = true)
	protected String moduleURI;
	@XmlElement(required = true)
	protected String parentWorkItemURI;
	// The whole WorkItem marshals as one nested element, its children taken from the WorkItem
	// bindings.
	@XmlElement(required = true)
	protected WorkItem workItem;

}
