/*
 * Read-only REST endpoints for a file's content under the project content path, each needing VIEW
 * permission. Four of them resolve the element at the point in history chosen by the optional "t"
 * parameter and load it through TokenElementServiceUtils: raw element info, its details, its
 * formatted form, and an attempt to read non-code JSON content as a link to another file and line.
 * The pre-commit endpoint instead reads the head of a branch built from the current user's name
 * and the given commit id. Endpoints that return null have a documented 204 response. Responses
 * are cached for one second, with an ETag built from the analysis state and the request.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Responsible for all kinds of content related operations.
 */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
@Path("api/projects/{project}/content")
public class TokenElementService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get content for an element", description = "Retrieves the content for an element.",
			   tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be " +
					"provided. This can optionally be prefixed by the name of " +
					"the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for",
					   required = true,
					   allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// retrieveElement returns null when the content index has no element for the path, so this
		// endpoint can also return null even though its return type is not marked nullable.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	@GET
	@Path("details")
	@Operation(summary = "Get details for a token element", description = "Retrieves the details for a token element.",
			   tags = "Source Code", responses = @ApiResponse(responseCode = "204",
															  description = "The uniform path is not available."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable List<TokenElementDetailBase> getTokenElementInfoDetails(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be " +
					"provided. This can optionally be prefixed by the name of " +
					"the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for",
					   required = true,
					   allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// Only the details list of the element is returned; no formatting, code links or issue
		// references are computed for this endpoint.
		TokenElementInfo tokenElementInfo = TokenElementServiceUtils.retrieveElement(uniformPath,
				getProjectStorageSystem(),
				determineHistoryOption(commit));
		// A missing element yields null, which the operation documents as a 204 response.
		if (tokenElementInfo == null) {
			return null;
		}
		return tokenElementInfo.getDetails();
	}

	@GET
	@Operation(summary = "Get formatted content for an element",
			   description = "Retrieves the formatted content for an element.",
			   tags = "Source Code", responses = @ApiResponse(responseCode = "204",
															  description = "The uniform path is not available."))
	@Path("formatted")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be " +
					"provided. This can optionally be prefixed by the name of " +
					"the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true,
					   allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		// The formatting work (code links, issue references and the Simulink data dictionary case)
		// all happens in TokenElementServiceUtils; this endpoint only supplies the storage system
		// and the history point.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				determineHistoryOption(commit), uniformPath);
	}

	@GET
	@Path("formatted/pre-commit/")
	@Operation(summary = "Get the content for a pre-commit element",
			   description = "Retrieves the formatted content (i.e., incl. style information) for an element " +
					   "that is part of a pre-commit branch.",
			   tags = {"Source Code", "Pre-Commit"},
			   responses = @ApiResponse(responseCode = "204",
										description = "The uniform path is not available."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable FormattedTokenElementInfo getPreCommitContent(
			@Parameter(description = "Uniform path to obtain the token element info for", required = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "The commit id for which the pre-commit analysis has been triggered",
					   required = true)
			@QueryParam("preCommitId") String preCommitId
	) throws StorageException {
		// The branch name combines the calling user's username with preCommitId, so a request
		// reads only the pre-commit branch created for that user and commit id, always at its
		// head; no "t" timestamp is accepted here.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				HistoryAccessOption
						.readHead(PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(),
								preCommitId)), uniformPath);
	}

	@GET
	@Path("resolved")
	@Operation(summary = "Resolves the element as a link",
			   description = "Tries to resolve the content of the token element as a link to another element. " +
					   "This currently only works for certain non-code metrics that have a json content attached " +
					   "with file and line properties.",
			   tags = "Source Code", responses = @ApiResponse(responseCode = "204",
															  description = "The uniform path could not be resolved to another uniform path."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable ResourceLink tryResolveNonCodeLink(@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
			"(in milliseconds since 1970) for which the data should be " +
			"provided. This can optionally be prefixed by the name of " +
			"the branch, followed by a colon.") @QueryParam("t")
														UnresolvedCommitDescriptor commit,
														@Parameter(description = "Uniform path to obtain the link info for",
																   required = true,
																   allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// Only non-code paths are treated as possible link holders; any other path returns null
		// (204) before storage is touched.
		if (!uniformPath.isNonCodePath()) {
			return null;
		}

		// The element is read at the same history point that is used for the path lookup below, so
		// the link is resolved against the same state of the project.
		TokenElementInfo tokenElementInfo = TokenElementServiceUtils.retrieveElement(uniformPath,
				getProjectStorageSystem(),
				determineHistoryOption(commit));
		if (tokenElementInfo == null) {
			return null;
		}

		try {
			// The element's text is read as JSON with file and line properties. Text that does not
			// parse lands in the catch below and gives null rather than an error response.
			NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent link =
					JsonUtils.deserializeFromJson(tokenElementInfo.getText(),
							NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent.class);

			PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, determineHistoryOption(commit));
			// lookupBestPath maps the file name stored in the JSON to a path known to the project;
			// when nothing matches, a warning names both the unresolved file and the element that
			// referenced it.
			Optional<String> filePath = pathLookupIndex.lookupBestPath(link.file());

			if (filePath.isEmpty()) {
				LOGGER.warn("Did not find matching uniform path for {} referenced in {}!", link.file(), uniformPath);
				return null;
			}

			return new ResourceLink(filePath.get(), new LineBasedRegion(link.line(), link.line()));
		} catch (JsonSerializationException e) {
			// A parse failure is logged only at debug level, since content that is not link JSON
			// is an expected case for this endpoint.
			LOGGER.debug("Failed to parse content of {}", uniformPath, e);
			return null;
		}
	}

	/**
	 * Link to another token element.
	 *
	 * @param uniformPath the path to the linked element
	 * @param region      the line region associated with the link
	 */
	public record ResourceLink(@JsonProperty String uniformPath,
							   @JsonProperty LineBasedRegion region) {
	}
}
