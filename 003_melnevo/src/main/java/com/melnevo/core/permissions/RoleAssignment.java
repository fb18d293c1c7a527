/*
 * Describes one role held by one subject as an immutable triple of subject type, subject id and
 * role name, serialized by Jackson. equals and hashCode cover all three fields, so it can serve as
 * a set element or map key.
 */
package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Descriptor for a subject with assigned role, used when listing role assignments for global roles or roles for an
 * instance.
 */
public class RoleAssignment {

	/**
	 * Protected so subclasses can bind constructor parameters to these JSON property names.
	 */
	protected static final String SUBJECT_TYPE_PROPERTY = "subjectType";
	protected static final String SUBJECT_ID_PROPERTY = "subjectId";
	protected static final String ROLE_NAME_PROPERTY = "roleName";

	@JsonProperty
	public final ESubjectType subjectType;

	@JsonProperty
	public final String subjectId;

	@JsonProperty
	public final String roleName;

	@JsonCreator
	public RoleAssignment(@JsonProperty ESubjectType subjectType, @JsonProperty String subjectId,
			@JsonProperty String roleName) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
		this.roleName = roleName;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal assignments always hash alike.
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
		// Comparing exact classes means a subclass instance never equals a plain RoleAssignment
		// with the same three values.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignment other = (RoleAssignment) obj;

		return Objects.equals(subjectId, other.subjectId) && Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName);
	}

	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId + ", roleName=" + roleName + " ]";
	}

}
