package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Support class to access maintenance project related classes and methods.
 */
public class SchedulingConstants {
	/**
	 * One name backs both the internal and the public ID, so lookups by either ID resolve to the
	 * maintenance project.
	 */
	private static final String MAINTENANCE_PROJECT_INTERNAL_NAME = "##maintenance##";
	public static final InternalProjectId MAINTENANCE_PROJECT_INTERNAL_ID = new InternalProjectId(
			MAINTENANCE_PROJECT_INTERNAL_NAME);
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_ID = new PublicProjectId(
			MAINTENANCE_PROJECT_INTERNAL_NAME);
	/**
	 * The display name is also a public ID, which lets the project be addressed by its name.
	 */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_NAME = new PublicProjectId("Maintenance Jobs");

	public static final ProjectInfo MAINTENANCE_PROJECT_INFO = new ProjectInfo(MAINTENANCE_PROJECT_INTERNAL_ID, null,
			MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), List.of(MAINTENANCE_PROJECT_PUBLIC_ID), null,
			MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), 0L, null, null);

	/**
	 * <ol>
	 * <li>Takes a {@link IProjectId} and checks if it is associated to be a maintenance job or not</li>
	 * </ol>
	 */
	public static boolean isMaintenance(IProjectId projectId) {
		// Matches any of the three identities, so callers may pass an internal ID, the public ID
		// or the display name.
		return MAINTENANCE_PROJECT_PUBLIC_ID.equals(projectId) ||
				MAINTENANCE_PROJECT_PUBLIC_NAME.equals(projectId) ||
				MAINTENANCE_PROJECT_INTERNAL_ID.equals(projectId);
	}

	/** Returns whether the given {@link JobDescriptor} represents a delete or reanalysis of a whole project. */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		TriggerId<?> triggerId = job.getTriggerId();
		// Only privileged delete and reanalyze triggers count; a non-privileged trigger for the
		// same class does not match.
		return triggerId.equals(TriggerId.ofPrivilegedTrigger(DeleteProjectTrigger.class))
				|| triggerId.equals(TriggerId.ofPrivilegedTrigger(ReanalyzeProjectTrigger.class));
	}
}
