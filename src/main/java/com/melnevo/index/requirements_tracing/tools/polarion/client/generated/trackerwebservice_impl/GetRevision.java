package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code getRevision} operation: its parameters as the children of the {@code getRevision}
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "repositoryName", "revisionId" })
@XmlRootElement(name = "getRevision")
public class GetRevision {

	@XmlElement(required = true)
	protected String repositoryName;
	@XmlElement(required = true)
	protected String revisionId;

}
