package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Contains the {@link #id}, {@link #name}, and directionality (i.e. {@link #bidirectional}) for a link between
 * external tools.
 *
 * <pre>{@code
 * {
 *   "id": "DIRECTED_LINK_1",
 *   "name": "depends on",
 *   "bidirectional": false
 * }
 * }</pre>
 */
public class ExternalToolLinkRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The external link role id. */
	@JsonProperty("id")
	private final String id;

	/** The name of the link role. */
	@JsonProperty("name")
	private final String name;

	/** The directionality of the link */
	@JsonProperty("bidirectional")
	private final boolean bidirectional;

	/**
	 * Jackson builds instances through this constructor, since all fields are final.
	 */
	@JsonCreator
	public ExternalToolLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("bidirectional") boolean bidirectional) {
		this.id = id;
		this.name = name;
		this.bidirectional = bidirectional;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * False means the role reads in one direction only, as in "depends on".
	 */
	public boolean isBidirectional() {
		return bidirectional;
	}
}
