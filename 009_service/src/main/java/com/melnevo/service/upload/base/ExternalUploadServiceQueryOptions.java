package com.melnevo.service.upload.base;

import com.melnevo.index.testimpact.CommitAndRevision;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * These query options are used to deduce the corresponding {@link org.solmerio.engine.index.shared.CommitDescriptor},
 * either from a timestamp or a revision.
 */
public class ExternalUploadServiceQueryOptions {
	/**
	 * The GET/POST parameter name for a revision instead of a timestamp.
	 */
	public static final String REVISION_PARAMETER_NAME = "revision";
	/**
	 * The GET/POST parameter name for a repository ID if a revision is provided that exists in multiple repositories.
	 */
	public static final String REPOSITORY_PARAMETER_NAME = "repository";

	/**
	 * The timestamp and the revision are alternative ways to name the upload commit; the
	 * repository only narrows down a revision.
	 */
	private static final String REVISION_PARAMETER_DESCRIPTION =
			"This parameter allows to pass a revision instead of a timestamp.";

	private static final String REPOSITORY_PARAMETER_DESCRIPTION = "When using the " + REVISION_PARAMETER_NAME + " parameter, " +
			"this parameter allows to pass a repository ID (see connectors in project) which is used to identify the correct commit in situations" +
			" where the same revision exists in multiple repositories.";

	@Parameter(
			description = "This parameter can be used to pass a timestamp giving the time (in "
					+ "milliseconds since 1970) for which the data " + "should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed " + "by a colon."
	)
	@QueryParam("t")
	private UnresolvedCommitDescriptor commit;

	@Parameter(
			description = REVISION_PARAMETER_DESCRIPTION
	)
	@QueryParam(REVISION_PARAMETER_NAME)
	private String revision;

	@Parameter(
			description = REPOSITORY_PARAMETER_DESCRIPTION
	)
	@QueryParam(REPOSITORY_PARAMETER_NAME)
	private String repository;

	/**
	 * Copy constructor.
	 */
	public ExternalUploadServiceQueryOptions(ExternalUploadServiceQueryOptions queryOptions) {
		// The copy is shallow; the commit descriptor object is shared with the source.
		commit = queryOptions.commit;
		revision = queryOptions.revision;
		repository = queryOptions.repository;
	}

	public ExternalUploadServiceQueryOptions() {
	}

	public CommitAndRevision getCommitAndRevision() {
		// Any of the three may be null; resolution and validation happen in the revision resolver.
		return new CommitAndRevision(commit, revision, repository);
	}

	public void setCommit(UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * This setter and its getter use the name repositoryId, while the query parameter is named
	 * "repository".
	 */
	public void setRepositoryId(String repositoryId) {
		this.repository = repositoryId;
	}

	public String getRepositoryId() {
		return repository;
	}
}
