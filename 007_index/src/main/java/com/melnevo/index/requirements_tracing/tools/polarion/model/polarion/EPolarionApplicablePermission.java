package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

/**
 * Defines Polarion permissions that an account needs to have to be able to fetch data
 */
public enum EPolarionApplicablePermission {
	/**
	 * Permission ids as Polarion names them, checked to decide whether an account can fetch
	 * projects, documents, work items and plans.
	 */
	READ_PROJECT("com.polarion.persistence.object.Project.read"),
	READ_MODULE("com.polarion.persistence.object.Module.read"),
	READ_WORK_ITEM("com.polarion.persistence.object.WorkItem.read"),
	READ_PLAN("com.polarion.persistence.object.Plan.read");
	private final String permissionId;

	EPolarionApplicablePermission(String permissionId) {
		this.permissionId = permissionId;
	}

	public String getPermissionId() {
		return permissionId;
	}
}
