package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Extended descriptor for a subject with assigned role, used when listing the project permissions for a user. The
 * addition is the isGlobal property.
 */
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/**
	 * Whether this role is right now globally assigned to the subject, and therefore cannot be deleted or retracted at
	 * instance level.
	 */
	@JsonProperty
	public final boolean isGlobal;

	@JsonCreator
	public RoleAssignmentWithGlobalInfo(@JsonProperty ESubjectType subjectType,
			@JsonProperty(SUBJECT_ID_PROPERTY) String subjectName, @JsonProperty String roleName,
			@JsonProperty boolean isGlobal) {
		// The subject name is stored as subjectId. The property annotation on that parameter makes
		// JSON read it from "subjectId".
		super(subjectType, subjectName, roleName);
		this.isGlobal = isGlobal;
	}

	@Override
	public int hashCode() {
		return Objects.hash(subjectId, subjectType, roleName, isGlobal);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignmentWithGlobalInfo other = (RoleAssignmentWithGlobalInfo) obj;
		// A subclass instance is never equal to a plain RoleAssignment with the same fields,
		// because the getClass check rules it out. Sets that mix the two types therefore keep
		// both.
		return Objects.equals(subjectId, other.subjectId) && subjectType == other.subjectType
				&& Objects.equals(roleName, other.roleName)
				&& Objects.equals(isGlobal, other.isGlobal);
	}

	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId + ", roleName=" + roleName + ", isGlobal="
				+ isGlobal + "]";
	}
}
