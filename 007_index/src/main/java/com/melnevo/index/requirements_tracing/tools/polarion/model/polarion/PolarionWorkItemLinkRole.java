/*
 * Immutable, serializable value describing one work item link role: a required id plus optional
 * forward and opposite names. Jackson builds it through the annotated constructor from the JSON
 * properties id, name and oppositeName, and the fields carry the same property names for output.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class PolarionWorkItemLinkRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The internal id of the link role.
	 */
	@JsonProperty("id")
	private final String id;

	/**
	 * Human-readable name, e.g. 'Contains'
	 */
	@JsonProperty("name")
	private final @Nullable String name;

	/**
	 * This is the name of the opposite relationship, e.g. 'Contained-By'
	 */
	@JsonProperty("oppositeName")
	private final @Nullable String oppositeName;

	/**
	 * Name and opposite name may be null, while id carries no such marker.
	 */
	@JsonCreator
	public PolarionWorkItemLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("oppositeName") String oppositeName) {
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOppositeName() {
		return oppositeName;
	}
}
