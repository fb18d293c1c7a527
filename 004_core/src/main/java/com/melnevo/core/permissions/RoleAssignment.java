package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Basic assignment of a role to a subject.
 */
public class RoleAssignment {

	/** Property name for {@link #subjectType}. */
	protected static final String SUBJECT_TYPE_PROPERTY = "subjectType";

	/** Property name for {@link #subjectId}. */
	protected static final String SUBJECT_ID_PROPERTY = "subjectId";

	/** Property name for {@link #roleName}. */
	protected static final String ROLE_NAME_PROPERTY = "roleName";

	/** The subject type of this assignment. */
	@JsonProperty(SUBJECT_TYPE_PROPERTY)
	public final ESubjectType subjectType;

	/** The subject id. */
	@JsonProperty(SUBJECT_ID_PROPERTY)
	public final String subjectId;

	/** The role name. */
	@JsonProperty(ROLE_NAME_PROPERTY)
	public final String roleName;

	/** Constructor for JSON Binding. */
	@JsonCreator
	public RoleAssignment(@JsonProperty(SUBJECT_TYPE_PROPERTY) ESubjectType subjectType,
			@JsonProperty(SUBJECT_ID_PROPERTY) String subjectId,
			@JsonProperty(ROLE_NAME_PROPERTY) String roleName) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
		this.roleName = roleName;
	}

	@Override
	public int hashCode() {
		// Hash and equals cover the same three fields, so duplicates collapse in the sets built
		// from assignments.
		return Objects.hash(subjectId, subjectType, roleName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals a plain RoleAssignment
		// with the same fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignment other = (RoleAssignment) obj;
		return Objects.equals(subjectId, other.subjectId)
				&& Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName);
	}

	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId + ", roleName=" + roleName + " ]";
	}
}
