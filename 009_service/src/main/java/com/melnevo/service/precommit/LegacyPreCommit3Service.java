/*
 * Serves the older pre-commit 3.0 endpoints by translating each call onto PreCommit31Service,
 * obtained per call from the JAX-RS ResourceContext. For an upload, it first synthesizes revision
 * hints from five project indexes. If none exist, it returns a BRANCH_UNKNOWN error result without
 * a token and never reaches the newer service. Otherwise it derives a pre-commit branch name from
 * the commit, the branch or the default branch, and forwards the upload. Polling unwraps the newer
 * service's Response entity. Clearing deletes either all of the user's branches or the one derived
 * branch.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.precommit.EligibleBaseRevisionsIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Derives a branch name and a set of revision hints for an old-style pre-commit upload
 * and delegates to {@link PreCommit31Service}.
 *
 * The branch name comes either from {@code commitId}, or from {@code branch}, or from the project's default branch.
 *
 * The revision hints are synthesized by a {@link PreCommitRevisionHintsSynthesizer}.
 */
@NullMarked
@Path("api/projects/{project}/pre-commit3")
public class LegacyPreCommit3Service extends ApiBase implements ILegacyPreCommit3ServiceApi {

	/**
	 * The JAX-RS runtime injects this context, and getResource returns a PreCommit31Service whose
	 * own injected fields are populated, which a plain constructor call would not do.
	 */
	@Context
	private ResourceContext resourceContext;

	@Override
	public PreCommit3Result requestLegacyPreCommit3Analysis(@Nullable String commit, @Nullable String branch,
			Map<CodeUniformPath, @Nullable String> uploadData, boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		List<String> revisionHints = pickRevisionHints(commit, branch);
		// This check runs before the branch name is derived or the newer service is looked up. The
		// error result has a null token, one file-independent BRANCH_UNKNOWN error and an empty
		// third list.
		if (revisionHints.isEmpty()) {
			return new PreCommit3Result(null,
					List.of(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
							PreCommit3Result.EPrecommit3ErrorType.BRANCH_UNKNOWN,
							"No base revisions for pre-commit branch ready", true)),
					Collections.emptyList());
		}
		PreCommit31Service modernService = resourceContext.getResource(PreCommit31Service.class);
		String preCommitBranch = pickPreCommitBranch(commit, branch);
		return modernService.requestPreCommitAnalysisInternal(preCommitBranch, revisionHints, uploadData);
	}

	/**
	 * Every call opens five project indexes afresh and builds a new synthesizer, which receives
	 * the raw commit and branch, either of which may be null.
	 */
	private List<String> pickRevisionHints(@Nullable String commit, @Nullable String branch) throws StorageException {
		PreCommitRevisionHintsSynthesizer synthesizer = new PreCommitRevisionHintsSynthesizer(
				openProjectIndex(MetaIndex.class, null),
				openProjectIndex(RepositoryRevisionIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null),
				openProjectIndex(CommitDescriptorIndex.class, null),
				openProjectIndex(EligibleBaseRevisionsIndex.class, null));
		return synthesizer.synthesizeRevisionHints(commit, branch);
	}

	/**
	 * Commit takes precedence over branch, which takes precedence over the project's default
	 * branch. For example, commit "abc" with branch "main" yields the commit-id form, and "main"
	 * is ignored.
	 */
	private String pickPreCommitBranch(@Nullable String commit, @Nullable String branch) throws StorageException {
		if (commit != null) {
			return PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), commit);
		}
		if (branch != null) {
			return PreCommitUtils.createPrecommitBranchNameForBranchName(getUser().getUsername(), branch);
		}
		String defaultBranch = openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		return PreCommitUtils.createPrecommitBranchNameForBranchName(getUser().getUsername(), defaultBranch);
	}

	@Override
	public PreCommit3Result pollLegacyPreCommit3Results(String token) throws StorageException {
		PreCommit31Service modernService = resourceContext.getResource(PreCommit31Service.class);
		// try-with-resources closes the Response after its entity is read. The cast requires the
		// newer service to put a PreCommit3Result in the entity, otherwise a ClassCastException is
		// thrown.
		try (Response response = modernService.pollPreCommitResults(token)) {
			return (PreCommit3Result) response.getEntity();
		}
	}

	@Override
	public void clearLegacyPreCommit3Branch(@Nullable String commit, @Nullable String branch)
			throws StorageException {
		PreCommit31Service modernService = resourceContext.getResource(PreCommit31Service.class);
		// Only when both are null does this clear every branch of the user. With just one given,
		// pickPreCommitBranch never falls through to the default branch.
		if (commit == null && branch == null) {
			modernService.deletePreCommitBranchesForUserInternal(getUser().getUsername());
		} else {
			String preCommitBranch = pickPreCommitBranch(commit, branch);
			modernService.deletePreCommitBranchInternal(preCommitBranch);
		}
	}
}
