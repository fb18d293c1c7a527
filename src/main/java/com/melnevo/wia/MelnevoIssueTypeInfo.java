package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** The type of a work item as named by its tool, with its abbreviation (e.g. "Requirement", "REQ"). */
public final class MelnevoIssueTypeInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type name. */
	@JsonProperty("type")
	private final @Nullable String type;

	/** The abbreviation of the type name. */
	@JsonProperty("typeAbbreviation")
	private final @Nullable String typeAbbreviation;

	/** Constructor. */
	@JsonCreator
	public MelnevoIssueTypeInfo(@JsonProperty("type") @Nullable String type,
			@JsonProperty("typeAbbreviation") @Nullable String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	/** Returns the type name. */
	public @Nullable String getType() {
		return type;
	}

	/** Returns the abbreviation of the type name. */
	public @Nullable String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MelnevoIssueTypeInfo info && Objects.equals(type, info.type)
				&& Objects.equals(typeAbbreviation, info.typeAbbreviation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, typeAbbreviation);
	}
}
