/*
 * Carries the arguments of a createCommentNew call; propOrder writes parentURI, title, content and
 * visibleTo in that order, read directly from the protected fields.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code createCommentNew} operation: its parameters as the children of the
 * {@code createCommentNew} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "parentURI", "title", "content", "visibleTo" })
@XmlRootElement(name = "createCommentNew")
public class CreateCommentNew {

	@XmlElement(required = true)
	protected String parentURI;
	@XmlElement(required = true)
	protected String title;
	// A Text object, so the content marshals as a nested element shaped by the Text bindings.
	@XmlElement(required = true)
	protected Text content;
	// Without a wrapper annotation each entry becomes its own visibleTo element in list order; a
	// null or empty list writes none.
	@XmlElement(required = true)
	protected List<String> visibleTo;

}
