package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code moveWorkItemToModule} operation: its parameters as the children of the
 * {@code moveWorkItemToModule} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workItemURI", "moduleURI", "parentWorkItemURI", "position" })
@XmlRootElement(name = "moveWorkItemToModule")
public class MoveWorkItemToModule {

	@XmlElement(required = true)
	protected String workItemURI;
	@XmlElement(required = true)
	protected String moduleURI;
	@XmlElement(required = true)
	protected String parentWorkItemURI;
	protected int position;

}
