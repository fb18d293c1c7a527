package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code removeLinkedRevision} operation: its parameters as the children of the
 * {@code removeLinkedRevision} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "revisionId" })
@XmlRootElement(name = "removeLinkedRevision")
public class RemoveLinkedRevision {

	@XmlElement(required = true)
	protected String workitemURI;
	@XmlElement(required = true)
	protected String revisionId;

}
