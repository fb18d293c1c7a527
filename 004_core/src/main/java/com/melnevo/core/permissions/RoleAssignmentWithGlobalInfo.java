package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Bundles all relevant information about a role assignment.
 */
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** The name for the json property. */
	private static final String IS_GLOBAL_PROPERTY = "isGlobal";

	/** Is true if the assigned role is a global role and false if it is an instance specific role. */
	@JsonProperty(IS_GLOBAL_PROPERTY)
	public final boolean isGlobal;

	/**
	 * Constructor for RoleAssignmentWithGlobalInfo
	 */
	@JsonCreator
	public RoleAssignmentWithGlobalInfo(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectName, @JsonProperty("roleName") String roleName,
			@JsonProperty(IS_GLOBAL_PROPERTY) boolean isGlobal) {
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
		return Objects.equals(this.subjectId, other.subjectId) && this.subjectType == other.subjectType
				&& Objects.equals(this.roleName, other.roleName) && Objects.equals(this.isGlobal, other.isGlobal);
	}

	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId + ", roleName=" + roleName
				+ ", isGlobal=" + isGlobal + "]";
	}

}
