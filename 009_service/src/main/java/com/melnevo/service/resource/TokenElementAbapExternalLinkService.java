/*
 * Returns, as a string, an ADT link to an ABAP element in the SAP system it was imported from.
 * getExternalLink first filters on the language inferred from the path. getLinkForAbap then reads
 * the SAP system ID from the project's connector, loads the file's token element at the requested
 * commit, and builds the URL from both. Null is returned for unsupported languages, when no system
 * ID is set, or when the file text is empty, while a missing file raises NotFoundException.
 * Responses are cached for a short time, with ETags built from the analysis state and the request.
 */
package com.melnevo.service.resource;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.EnumSet;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that returns an ADT link to an ABAP element in the SAP system from which that element was imported.
 */
@Path("api/projects/{project}/external-link/{uniformPath}")
@SuppressWarnings("unused")
public class TokenElementAbapExternalLinkService extends ApiBase {

	/**
	 * Only these three ABAP-related languages get links; any other language yields null.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC,
			ELanguage.ABAP_CDS);

	/**
	 * Retrieves the ADT link to the ABAP element from which this file was imported.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get ABAP external link", description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE. This only works for ABAP files imported from an SAP system.", tags = {
			"Source Code", "SAP" }, responses = { @ApiResponse(responseCode = "404", description = "The given uniform path does not exist"), @ApiResponse(responseCode = "204", description = "The file has no content or the SAP system ID is not set.") })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public @Nullable String getExternalLink(@PathParam("project") PublicProjectId projectId,
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970)"
					+ " for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws SolmeRioException {
		// The language is decided from the path string alone, before any project or index access.
		ELanguage language = ELanguage.fromPath(uniformPath.toString());

		if (!SUPPORTED_LANGUAGES.contains(language)) {
			// only ABAP related languages are supported
			return null;
		}
		// An empty link becomes null, which the endpoint documents as a 204 response.
		return getLinkForAbap(projectId, uniformPath, determineHistoryOption(commit)).map(URI::toString).orElse(null);
	}

	private Optional<URI> getLinkForAbap(PublicProjectId projectId, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws SolmeRioException {
		IndexLayer indexLayer = getIndexLayer();
		// The system ID comes from the project's connector; if there is none, the file is never
		// looked up.
		String systemId = AbapProjectUtils.getSapSystemIdFromConnector(indexLayer.resolveProject(projectId), indexLayer)
				.orElse(null);
		// Checked before the file lookup, so in a project without a system ID even a nonexistent
		// path returns null instead of a 404.
		if (systemId == null) {
			return Optional.empty();
		}

		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);

		// Only once a system ID exists does a missing file produce a 404.
		if (tokenElementInfo == null) {
			throw new NotFoundException("No content found for " + uniformPath);
		}

		String content = tokenElementInfo.getText();
		// Empty text means no link is built, matching the documented "no content" response.
		if (StringUtils.isEmpty(content)) {
			return Optional.empty();
		}

		// The URL is built from the token element and the system ID.
		return Optional.of(AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId));
	}

	private @Nullable TokenElementInfo getTokenElementInfo(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Same content-index lookup as the download service: the index is chosen from the path and
		// history option.
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());

		return contentIndex.getTokenElementByPath(uniformPath);
	}
}
