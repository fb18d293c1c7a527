/*
 * Builds absolute Melnevo web links for one project, optionally tied to one commit held by the
 * provider. Each method starts from a path template via the inherited uriBuilder and appends query
 * parameters. It then fills {projectId}, and {uniformPath} where present, through
 * UriBuilder.build, which substitutes values in template order. The stored commit goes into the
 * "t" parameter in one of two ways. File and activity links use it as given, while findings,
 * coverage comparisons, merge request test gaps and file comparisons resolve it to the latest
 * commit on its branch.
 */
package com.melnevo.index.links;

import jakarta.ws.rs.core.UriBuilder;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provider for links pointing at details provided by Melnevo for a specific
 * commit obtained from a {@link UnresolvedCommitDescriptor}.
 */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * Query parameter that selects the commit a Melnevo view shows.
	 */
	private static final String TIMESTAMP_PARAMETER_NAME = "t";

	private static final String MERGE_REQUEST_ID_PARAMETER_NAME = "merge-request";

	/**
	 * Commit shared by every link this instance builds; when null, the methods that check for it
	 * add no t parameter.
	 */
	private final @Nullable UnresolvedCommitDescriptor commit;

	/**
	 * Create a new MelnevoCommitLinkProvider pointing to the project with the
	 * given public projectId and the given commit.
	 */
	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	public String createFindingsDetailLink(String findingId) {
		UriBuilder builder = uriBuilder("findings/details/{projectId}")
				.queryParam("id", findingId);
		if (commit != null) {
			// Only the branch of the stored commit is used, so the link shows the finding as of
			// the branch head rather than the exact commit this provider was created with.
			var resolvedCommit = CommitDescriptor.latestOnBranch(
					commit.getBranchName());
			builder.queryParam(TIMESTAMP_PARAMETER_NAME,
					resolvedCommit.toServiceCallFormat());
		}
		return builder.build(projectId.toString()).toString();
	}

	public String createCommitDetailsLink() {
		return createCommitDetailsLink(commit);
	}

	/**
	 * Shares the private builder with the no-argument variant but takes the commit explicitly, so
	 * one provider can link details for other commits of the same project.
	 */
	public String createCommitAlertDetailsLink(UnresolvedCommitDescriptor commit) {
		return createCommitDetailsLink(commit);
	}

	private String createCommitDetailsLink(@Nullable UnresolvedCommitDescriptor commit) {
		UriBuilder uriBuilder = uriBuilder("activity/details/{projectId}");
		if (commit != null) {
			// Here the commit is written with toString, keeping the exact commit rather than
			// resolving the branch head.
			uriBuilder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		return uriBuilder.build(projectId.toString()).toString();
	}

	/**
	 * Creates a link to the test gap of a method region in the context of the
	 * given merge request.
	 */
	public String createMergeRequestTestGapDetailsLink(String uniformPath, LineBasedRegion methodLineRegion,
			MergeRequestIdentifier mergeRequestIdentifier) {
		return uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME,
						UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()).toString())
				.queryParam("selection",
						methodLineRegion.getStart() + "-" + methodLineRegion.getEnd())
				.queryParam("merge-request", mergeRequestIdentifier.toString())
				.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a link to a test gap in a specific region between a baseline and
	 * the current commit.
	 */
	public String createTestGapDetailsLink(String uniformPath, LineBasedRegion methodLineRegion,
			List<String> partitions, long baselineTimestamp) {
		// The baseline is sent as a prefixed timestamp, e.g. 1700000000000 becomes
		// tga-baseline=TIMESTAMP+1700000000000.
		UriBuilder builder = uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString())
				.queryParam("selection",
						methodLineRegion.getStart() + "-" + methodLineRegion.getEnd())
				.queryParam("tga-baseline", "TIMESTAMP+" + baselineTimestamp);
		// The partition parameter is added only for a non-empty list, as one JSON-serialized
		// string holding all partitions.
		if (!partitions.isEmpty()) {
			builder.queryParam("partition", JsonUtils.serializeToJSON(partitions));
		}
		return builder.build(projectId.toString(), uniformPath).toString();
	}

	public String createMergeRequestTestCoverageDetailsLink(String mergeRequestId, String uniformPath,
			@Nullable String originPath) {
		// Without an origin path, path and origin-path carry the same value.
		if (originPath == null) {
			originPath = uniformPath;
		}
		UriBuilder uriBuilder = uriBuilder("compare/coverage/{projectId}")
				.queryParam("merge-request", mergeRequestId)
				.queryParam("path", uniformPath)
				.queryParam("origin-path", originPath)
				.queryParam("show-coverage", "true")
				.queryParam("compare-mode", "1");
		if (commit != null) {
			var resolvedCommit = CommitDescriptor.latestOnBranch(
					commit.getBranchName());
			uriBuilder.queryParam(TIMESTAMP_PARAMETER_NAME, resolvedCommit.toServiceCallFormat());
		}
		return uriBuilder.build(projectId.toString()).toString();
	}

	public String createLinkToFile(String uniformPath, LineBasedRegion lineBasedRegion) {
		return createLinkToFile(uniformPath, lineBasedRegion.getStart() + "-" + lineBasedRegion.getEnd());
	}

	/**
	 * Creates a link to a file at the provider's commit.
	 */
	public String createLinkToFile(String uniformPath) {
		// The cast selects the private String overload; a bare null would be ambiguous between it
		// and the LineBasedRegion overload.
		return createLinkToFile(uniformPath, (String) null);
	}

	private String createLinkToFile(String uniformPath, @Nullable String selection) {
		UriBuilder uriBuilder = uriBuilder("metrics/code/{projectId}/{uniformPath}");
		if (commit != null) {
			uriBuilder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		if (selection != null) {
			uriBuilder.queryParam("selection", selection);
		}
		return uriBuilder
				.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a link to a file comparison between projects, starting commits, branches and file paths.
	 */
	public String createLinkToFileComparison(@Nullable UniformPath originPath, @NonNull UniformPath uniformPath,
			CommitDescriptor leftCommit, int rightLine) {
		String left = "left";
		String right = "right";
		// A null origin path makes the left side show the same path as the right side.
		String effectiveOriginPath = originPath != null ? originPath.toString() : uniformPath.toString();
		// Both sides name this provider's project; the left commit is the one passed in, the right
		// one is the latest commit on the stored commit's branch.
		UriBuilder uriBuilder = uriBuilder("compare/code")
				.queryParam(left + "-project", projectId.toString())
				.queryParam(right + "-project", projectId.toString())
				.queryParam(left + "-path", effectiveOriginPath)
				.queryParam(right + "-path", uniformPath.toString())
				.queryParam(left + "-commit", leftCommit.toServiceCallFormat())
				.queryParam(right + "-commit", CommitDescriptor.latestOnBranch(commit.getBranchName())
						.toServiceCallFormat());
		// -1 means no line, so right-line is omitted; any other value, including 0, is sent.
		if (rightLine != -1) {
			uriBuilder.queryParam(right + "-line", String.valueOf(rightLine));
		}
		// build gets no values because compare/code has no placeholders; project and paths travel
		// as query parameters instead.
		return uriBuilder.build().toString();
	}

}
