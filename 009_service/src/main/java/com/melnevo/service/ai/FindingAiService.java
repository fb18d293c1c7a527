/*
 * Serves an HTTP GET that asks a named AI engine to rewrite the code element containing a finding,
 * then returns only the changed region plus context as old and new code with a line diff. The
 * request looks up the finding at the requested commit and rejects findings without a text region
 * location. It then loads the element's text and the finding type description and runs the
 * resolution engine. Finally it narrows both texts to the changed lines before diffing. A failure
 * reported by the resolution engine comes back as an error result rather than an HTTP error.
 */
package com.melnevo.service.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.findings.AiFindingResolutionEngine;
import com.melnevo.index.ai.findings.EAiFindingResolutionPromptGenerator;
import com.melnevo.index.ai.findings.FindingResolutionException;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.FindingTypeDescriptorService;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.resource.TokenElementServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Provides AI resolutions for a given finding
 */
@Path("api/projects/{project}/ai/{engine}/findings/{id}")
public class FindingAiService extends ApiBase {

	@GET
	@Operation(summary = "Get an AI generated finding resolution suggestion", description = "Retrieves the AI generated resolution for a finding.", tags = {
			"Findings"})
	@Path("resolution")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingResolutionResult getAiFindingResolution(
			@Parameter(description = "The name of the configured AI engine to use.") @PathParam("engine") String engine,
			@Parameter(description = "The id of the finding to find a resolution for.") @PathParam("id") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, ServiceCallException {

		// Throws NotFoundException (HTTP 404) when the id is unknown at the resolved commit, so
		// the code below can rely on a non-null finding.
		TrackedFinding finding = retrieveTrackedFinding(findingId, commit);

		// The rewrite works on a whole token element located by uniform path, so any other
		// location kind is answered with HTTP 400 before storage is touched again.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			throw new BadRequestException("Method is only supported for findings with text region location!");
		}

		TokenElementInfo element = retrieveTokenElementInfo(commit, finding);
		// The completion callback ignores the observability monitor and forwards each prompt to
		// the AI engine named in the request path, so every request may use a different configured
		// engine.
		AiFindingResolutionEngine resolutionEngine = new AiFindingResolutionEngine(
				(prompt, observabilityMonitor) -> serviceInfo.getAiEngineProvider().complete(engine, prompt),
				EAiFindingResolutionPromptGenerator.DEFAULT, null);
		// Only FindingResolutionException is turned into an error result; StorageException and
		// ServiceCallException from the engine call propagate to the caller.
		try {
			String newElementContent = resolutionEngine.suggestResolution(finding, element,
					getFindingTypeDescription(finding));
			return trimAndConvertResolution(element, newElementContent);
		} catch (FindingResolutionException e) {
			return FindingResolutionResult.error(e.getMessage());
		}
	}

	/**
	 * Number of unchanged lines kept on each side of the changed region so the client sees
	 * surrounding code.
	 */
	private static final int CONTEXT_LINES = 7;

	/**
	 * Trims a common prefix and suffix from the old and new line lists to find the changed block,
	 * widens it by CONTEXT_LINES and diffs only that slice. Example: with 20 old lines and 21 new
	 * lines, if the first difference is at index 10 and the suffix scan stops at old 10 and new
	 * 11, the bounds widen to 3, 17 and 18.
	 */
	private static @NonNull FindingResolutionResult trimAndConvertResolution(TokenElementInfo element,
			String newElementContent) {
		List<String> oldLines = StringUtils.splitLinesAsList(element.getText());
		List<String> newLines = StringUtils.splitLinesAsList(newElementContent);

		// find first changed line
		int firstLine = 0;
		// Both bounds are checked so a shorter list ends the prefix scan without an index error.
		while (firstLine < oldLines.size() && firstLine < newLines.size() &&
				oldLines.get(firstLine).equals(newLines.get(firstLine))) {
			firstLine++;
		}

		// find last changed line
		int oldLastLine = oldLines.size() - 1;
		int newLastLine = newLines.size() - 1;
		// Walks backwards in lockstep from both ends; the two indices drift apart when the line
		// counts differ.
		while (oldLastLine >= 0 && newLastLine >= 0 && oldLines.get(oldLastLine).equals(newLines.get(newLastLine))) {
			oldLastLine--;
			newLastLine--;
		}

		// Identical texts reach this branch. Two equal 3-line texts give firstLine 3 and both last
		// indices -1.
		if (oldLastLine < firstLine || newLastLine < firstLine) {
			// we do not know where the changes are, as the first changed line is also
			// after the last changed line
			return FindingResolutionResult.error("AI resolution did not find a valid solution");
		}

		// Clamping keeps the context window inside each list; the start index is shared because
		// the prefix is identical in both texts.
		firstLine = Math.max(0, firstLine - CONTEXT_LINES);
		oldLastLine = Math.min(oldLines.size() - 1, oldLastLine + CONTEXT_LINES);
		newLastLine = Math.min(newLines.size() - 1, newLastLine + CONTEXT_LINES);

		String oldPartialContent = StringUtils.concat(oldLines.subList(firstLine, oldLastLine), "\n");
		String newPartialContent = StringUtils.concat(newLines.subList(firstLine, newLastLine), "\n");
		DiffDescription diff = new LineBasedDiffer(false).performDiff(oldPartialContent, newPartialContent);
		// firstLine is passed as lineOffset, the zero-based line within the element where the
		// returned snippets start.
		return new FindingResolutionResult(null,
				convertToTokenElementInfo(oldPartialContent, element),
				convertToTokenElementInfo(newPartialContent, element),
				firstLine, diff);
	}

	/**
	 * Gets the {@link TrackedFinding} from the {@link TrackedFindingsByIdIndex}
	 */
	private @NonNull TrackedFinding retrieveTrackedFinding(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The history option derived from the commit parameter selects the branch and timestamp,
		// so the finding is read as it was at that point.
		TrackedFinding finding = openProjectIndex(TrackedFindingsByIdIndex.class,
				determineHistoryOption(commit)).getFinding(findingId);
		if (finding == null) {
			throw new NotFoundException("No finding with id " + findingId + " found!");
		}
		return finding;
	}

	/**
	 * Gets the {@link TokenElementInfo} of the element the finding is located in
	 */
	private @NonNull TokenElementInfo retrieveTokenElementInfo(UnresolvedCommitDescriptor commit,
			TrackedFinding finding) throws StorageException {
		// The finding stores its path in another uniform path type, which is converted here before
		// the element lookup.
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(
				UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()),
				getProjectStorageSystem(), determineHistoryOption(commit));
		if (element == null) {
			throw new NotFoundException("Referenced element " + finding.getLocation().getUniformPath() + " not found!");
		}
		return element;
	}

	/**
	 * Combines the project's schema entry for the finding type with description overrides from the
	 * global cache.
	 */
	private FindingTypeDescription getFindingTypeDescription(TrackedFinding finding) throws StorageException {
		// Opened with a null history option, unlike the finding and element lookups.
		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		// Overrides are read through the cache provider registered under "__global__", not a
		// project-specific one.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);
		// A single type id is requested, so the description for it is the first and only entry of
		// the result.
		FindingTypeDescription findingTypeDescription = findingsSchemaIndex.getFindingTypeDescriptions(
				List.of(finding.getTypeId())).get(0);
		return FindingTypeDescriptorService.getFindingTypeDescriptionNullSafe(finding.getTypeId(),
				findingTypeDescription, cacheAccess);
	}

	/**
	 * Wraps a text snippet as an element that keeps the original path, language and user-set
	 * language flag but carries empty lists in place of the original element's token data.
	 */
	private static FormattedTokenElementInfo convertToTokenElementInfo(String newContent, TokenElementInfo element) {
		TokenElementInfo elementInfo = new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
				element.getIsFileLanguageSetByUser(), newContent, List.of(), List.of(), List.of(), null);
		return new FormattedTokenElementInfo(elementInfo, Set.of());
	}

	/**
	 * @param error      The error, if the resolution failed
	 * @param oldCode    The code to replace
	 * @param newCode    The new code
	 * @param lineOffset The first line the diff is applied to
	 * @param diff       The changes to apply. Only included if error is null
	 */
	public record FindingResolutionResult(@Nullable String error, @Nullable FormattedTokenElementInfo oldCode,
										  @Nullable FormattedTokenElementInfo newCode,
										  int lineOffset,
										  @Nullable DiffDescription diff) {

		/**
		 * Error results carry no code or diff and a line offset of 0; clients must check error
		 * first.
		 */
		static FindingResolutionResult error(String message) {
			return new FindingResolutionResult(message, null, null, 0, null);
		}

	}
}
