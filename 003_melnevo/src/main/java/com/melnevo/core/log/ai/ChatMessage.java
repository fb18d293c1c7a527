package com.melnevo.core.log.ai;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a chat message in our own format, decoupled from the model API.
 *
 * @param role    the role of the message, such as system, user, or assistant
 * @param content the content of the message, which can contain any text.
 */
@IndexValueClass
public record ChatMessage(@JsonProperty(ROLE_PROPERTY_NAME) EChatMessageRole role,
						  @JsonProperty(CONTENT_PROPERTY_NAME) String content) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON keys of the two components, so renaming them changes the stored and
	 * exchanged format.
	 */
	private static final String ROLE_PROPERTY_NAME = "role";
	private static final String CONTENT_PROPERTY_NAME = "content";
}
