package com.melnevo.index.links;

import jakarta.ws.rs.core.UriBuilder;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Handles all links that require a commit and/or baseline. */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * The commit or branch point the linked view is shown at; the badge and project links carry no
	 * such parameter.
	 */
	private static final String TIMESTAMP_PARAMETER_NAME = "t";
	private static final String MERGE_REQUEST_ID_PARAMETER_NAME = "merge-request";

	/**
	 * Null means links show the project without pinning a commit; methods that dereference it
	 * unguarded require a non-null value.
	 */
	private final @Nullable UnresolvedCommitDescriptor commit;

	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/**
	 * Creates a provider for links at the given resolved commit, which the links carry in its unresolved form
	 * ({@code branch:timestamp}). A null commit gives links that pin no commit.
	 */
	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId, @Nullable CommitDescriptor commit) {
		this(baseUrl, projectId, commit == null ? null : commit.toUnresolvedCommitDescriptor());
	}

	/**
	 * Creates a link to the finding details page for a specific finding of
	 * concern.
	 *
	 * @param findingId ID of the finding.
	 * @return the link
	 */
	public String createFindingsDetailLink(String findingId) {
		UriBuilder builder = uriBuilder("findings/details/{projectId}").queryParam("id", findingId);
		if (commit != null) {
			// Link to the latest commit on the commit's branch.
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, CommitDescriptor.latestOnBranch(commit.getBranchName())
					.toServiceCallFormat());
		}
		// Only the {projectId} template is filled here, so the project ID is encoded as a path
		// segment by UriBuilder.
		return builder.build(projectId.toString()).toString();
	}

	/**
	 * Link to the commit details view of the commit used for creating urls with
	 * this linkprovider.
	 */
	public String createCommitDetailsLink() {
		return createCommitDetailsLink(commit);
	}

	/** Creates a link to the commit details view of the given commit. */
	public String createCommitAlertDetailsLink(UnresolvedCommitDescriptor commit) {
		return createCommitDetailsLink(commit);
	}

	/** Creates a link to the commit details view of the given commit. */
	public String createCommitAlertDetailsLink(CommitDescriptor commit) {
		return createCommitDetailsLink(commit.toUnresolvedCommitDescriptor());
	}

	/**
	 * With a null commit the link opens the activity details page without a timestamp parameter.
	 */
	private String createCommitDetailsLink(@Nullable UnresolvedCommitDescriptor commit) {
		UriBuilder builder = uriBuilder("activity/details/{projectId}");
		if (commit != null) {
			// Uses the commit's own string form, unlike the findings link, which pins to the
			// latest commit on the branch.
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		return builder.build(projectId.toString()).toString();
	}

	/**
	 * Creates a URL that allows for showing a test gap region associated
	 * with the merge request specified by mergeRequestIdentifier.
	 */
	public String createMergeRequestTestGapDetailsLink(
			String uniformPath, int methodStartOffset, int methodEndOffset,
			MergeRequestIdentifier mergeRequestIdentifier) {
		// Dereferences commit without a null check, so this method needs a provider built with a
		// commit.
		return uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam("t",
						UnresolvedCommitDescriptor
								.latestOnBranch(commit.getBranchName())
								.toString())
				.queryParam("selection", "char-" + methodStartOffset + "-" + methodEndOffset)
				.queryParam(MERGE_REQUEST_ID_PARAMETER_NAME, mergeRequestIdentifier.toString())
				.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a URL that allows for showing a test gap region relative to the
	 * given baseline, at the commit specified by {@link #commit}.
	 */
	public String createTestGapDetailsLink(
			String uniformPath, int methodStartOffset,
			int methodEndOffset, List<String> partitions, long baselineTimestamp) {
		// Dereferences commit without a null check; a provider built with a null commit cannot
		// create this link.
		UriBuilder builder = uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString())
				.queryParam("selection", "char-" + methodStartOffset + "-" + methodEndOffset)
				.queryParam("tga-baseline", "TIMESTAMP+" + baselineTimestamp);

		// An empty partition list adds no parameter at all rather than an empty JSON array.
		if (!partitions.isEmpty()) {
			builder.queryParam("partition", JsonUtils.serializeToJSON(partitions));
		}

		return builder.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a URL that allows for showing a test gap region at the commit specified by {@link #commit},
	 * relative to the baseline and partitions the view selects by default.
	 */
	public String createTestGapDetailsLink(String uniformPath, int methodStartOffset, int methodEndOffset) {
		// Dereferences commit without a null check, like the overload with baseline and partitions.
		return uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString())
				.queryParam("selection", "char-" + methodStartOffset + "-" + methodEndOffset)
				.build(projectId.toString(), uniformPath).toString();
	}

	/** Creates a URL that allows viewing the test-coverage for a merge request */
	public String createMergeRequestTestCoverageDetailsLink(String mergeRequestId, String uniformPath,
			@Nullable String originPath) {
		// Falls back to the current path so that both compare sides point at the same file when it
		// was not moved.
		if (originPath == null) {
			originPath = uniformPath;
		}

		UriBuilder builder = uriBuilder("compare/coverage/{projectId}")
				.queryParam(MERGE_REQUEST_ID_PARAMETER_NAME, mergeRequestId)
				.queryParam("path", uniformPath)
				.queryParam("origin-path", originPath)
				.queryParam("show-coverage", "true")
				.queryParam("compare-mode", "1");

		if (commit != null) {
			// Link to the latest commit on the commit's branch.
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, CommitDescriptor.latestOnBranch(commit.getBranchName())
					.toServiceCallFormat());
		}

		return builder.build(projectId.toString()).toString();
	}

	/**
	 * Creates a link that points to a file and maybe some lines within a file.
	 *
	 * @param uniformPath          File path of the file to link to.
	 * @param lineBasedRegion      Lines to select within the file.
	 * @return the link
	 */
	public String createLinkToFile(String uniformPath, LineBasedRegion lineBasedRegion) {
		// Selection is written as "start-end", for example lines 10 to 20 give "10-20".
		return createLinkToFile(uniformPath, lineBasedRegion.getStart() + "-" + lineBasedRegion.getEnd());
	}

	/**
	 * Creates a link that points to a file and selects a character region within it, in the {@code char-start-end}
	 * form that the test gap links use for method regions.
	 *
	 * @param uniformPath          File path of the file to link to.
	 * @param offsetBasedRegion    Character offsets to select within the file.
	 * @return the link
	 */
	public String createLinkToFile(String uniformPath, OffsetBasedRegion offsetBasedRegion) {
		return createLinkToFile(uniformPath,
				"char-" + offsetBasedRegion.getStart() + "-" + offsetBasedRegion.getEnd());
	}

	/**
	 * Creates a link that points to a file.
	 *
	 * @param uniformPath          File path of the file to link to.
	 * @return the link
	 */
	public String createLinkToFile(String uniformPath) {
		// The cast picks the private String overload over the LineBasedRegion one, which would
		// otherwise be ambiguous for a null argument.
		return createLinkToFile(uniformPath, (String) null);
	}

	private String createLinkToFile(String uniformPath, @Nullable String selection) {
		UriBuilder builder = uriBuilder("metrics/code/{projectId}/{uniformPath}");
		if (commit != null) {
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		if (selection != null) {
			builder.queryParam("selection", selection);
		}
		return builder.build(projectId.toString(), uniformPath)
				.toString();
	}

	/**
	 * Creates a link to the compare-view that compares the file at the given
	 * left commit with the file at the latest commit on the branch of
	 * {@link #commit}.
	 */
	public String createLinkToFileComparison(@Nullable UniformPath originPath, @NonNull UniformPath uniformPath,
			CommitDescriptor leftCommit, int rightLine) {
		// Without an origin path the left side shows the same path as the right side.
		if (originPath == null) {
			originPath = uniformPath;
		}

		// The compare view carries the project in query parameters instead of the path, so build()
		// takes no template values.
		UriBuilder builder = uriBuilder("compare/code")
				.queryParam("left-project", projectId.toString())
				.queryParam("right-project", projectId.toString())
				.queryParam("left-path", originPath.toString())
				.queryParam("right-path", uniformPath.toString())
				.queryParam("left-commit", leftCommit.toServiceCallFormat())
				.queryParam("right-commit", CommitDescriptor.latestOnBranch(commit.getBranchName())
						.toServiceCallFormat());

		// A value of -1 means no line is selected, and no right-line parameter is added.
		if (rightLine != -1) {
			builder.queryParam("right-line", String.valueOf(rightLine));
		}

		return builder.build().toString();
	}
}
