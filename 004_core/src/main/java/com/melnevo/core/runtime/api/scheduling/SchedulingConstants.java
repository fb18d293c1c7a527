package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Constants for scheduler and scheduling. */
public class SchedulingConstants {

	/**
	 * Name of project used for maintenance, and for jobs which should not be
	 * restricted.
	 */
	private static final String MAINTENANCE_PROJECT_INTERNAL_NAME = "##maintenance##";

	/**
	 * The pseudo project ID for the {@link #MAINTENANCE_PROJECT_PUBLIC_NAME}
	 * "project".
	 */
	public static final InternalProjectId MAINTENANCE_PROJECT_INTERNAL_ID = new InternalProjectId(
			MAINTENANCE_PROJECT_INTERNAL_NAME);

	/** The public id of the maintenance "project". */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_ID = new PublicProjectId(
			MAINTENANCE_PROJECT_INTERNAL_NAME);

	/** The public name of the maintenance "project". */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_NAME = new PublicProjectId("Maintenance Jobs");

	/** Information object for the internal maintenance "project". */
	public static final ProjectInfo MAINTENANCE_PROJECT_INFO = new ProjectInfo(MAINTENANCE_PROJECT_INTERNAL_ID, null,
			MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), List.of(MAINTENANCE_PROJECT_PUBLIC_ID), null,
			MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), 0L, null, null);

	/**
	 * Returns true iff the project id is for maintenance, not a normal project.
	 */
	public static boolean isMaintenance(IProjectId projectId) {
		// All three forms are checked because callers may pass the public id, the public name or
		// the internal id; equals on differing id types is assumed to be false rather than
		// throwing.
		return MAINTENANCE_PROJECT_PUBLIC_ID.equals(projectId) || MAINTENANCE_PROJECT_PUBLIC_NAME.equals(projectId)
				|| MAINTENANCE_PROJECT_INTERNAL_ID.equals(projectId);
	}

	/**
	 * Return true iff the job is either {@link DeleteProjectTrigger} or an
	 * instance of {@link ReanalyzeProjectTrigger}.
	 * <p>
	 * <b>Do not use for authorization!</b>
	 */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		// Compares against the fully qualified class names, so subclasses of either trigger are
		// not matched despite the wording above.
		String name = job.getTriggerName();
		return name.equals(DeleteProjectTrigger.class.getName())
				|| name.equals(ReanalyzeProjectTrigger.class.getName());
	}

}
