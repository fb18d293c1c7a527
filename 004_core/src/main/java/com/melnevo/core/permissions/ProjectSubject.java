/*
 * Lets a project act as an ISubject in role assignments, using the project id's toString() as its
 * subject id.
 */
package com.melnevo.core.permissions;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * A {@link ISubject} implementation for projects
 */
public record ProjectSubject(IProjectId projectId) implements ISubject {

	@Override
	public String getSubjectId() {
		return projectId.toString();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.PROJECT;
	}
}
