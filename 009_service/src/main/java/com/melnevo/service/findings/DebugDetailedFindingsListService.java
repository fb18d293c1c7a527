/*
 * Builds a semicolon-separated text export with one row per tracked finding in a project. getAsCsv
 * opens the tracked-findings-by-id index at the history point derived from the optional commit
 * parameter. It wraps each finding with diff information through the inherited
 * createFindingWithDiffInfo and hands it to appendFinding. The two cause columns are not stored
 * values: getBirthCause and getDeathCause derive them from the diff data.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debugging service that returns a list of all findings as CSV
 */
@Path("api/projects/{project}/findings/debug-list.csv")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	private static final String SEPARATOR = ";";
	/**
	 * The column order must match the append order in appendFinding, otherwise header titles and
	 * data columns drift apart.
	 */
	private static final String[] HEADERS = { "id", "partition", "category", "group", "birth", "birth cause", "death",
			"death cause", "location", "message" };

	/**
	 * Returns a CSV for all findings in a project. This is potentially very slow and should only be used for
	 * testing/debugging purposes. One application is to find interesting findings for demos and case studies.
	 */
	@GET
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Findings list", description = "Returns a CSV for all findings in a project. This is potentially very "
			+ "slow and should only be used for testing/debugging purposes. One application is to find "
			+ "interesting findings for demos and case studies.", tags = { "Findings", "Debugging" })
	public String getAsCsv(@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The header row is written before the index is read, so a project without findings still
		// returns a body consisting of the header line alone.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR)).append("\n");

		// determineHistoryOption turns the query parameter into the history access option, so the
		// export reflects the findings visible at that point.
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				determineHistoryOption(commit));
		for (TrackedFinding finding : index.getAllFindings()) {
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		return builder.toString();
	}

	/**
	 * Fields are appended in HEADERS order with the separator between them and no trailing
	 * separator. Each row ends with a newline. Any null object value is printed by StringBuilder
	 * as the text null.
	 */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/**
	 * The checks run in priority order, so a creation caused by another file wins even when a
	 * creation diff exists. Example: not created by another change and no creation diff gives
	 * "created with file".
	 */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		}
		if (finding.getCreationDiff() == null) {
			return "created with file";
		}
		return "change in affected file";
	}

	/**
	 * The alive check comes first, so a living finding never reports a removal cause. After that,
	 * removal by another file's change outranks a missing removal diff, which means the file
	 * itself was deleted.
	 */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isAlive()) {
			return "still alive";
		}
		if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		}
		if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		}
		return "change to affected file";
	}

}
