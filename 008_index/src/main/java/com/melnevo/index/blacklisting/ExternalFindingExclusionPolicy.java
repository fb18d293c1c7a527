package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Declares per-{@link EAnalysisTool} policy for findings that were marked <em>outside</em> of Melnevo
 * (e.g. tolerated or flagged as false positive directly in Fortify) and are imported via the
 * {@code ExcludedExternalFindingProcessor}.
 *
 * <p>
 * Two orthogonal flags per tool:
 * <ul>
 *   <li>{@link #isPriorityTool(EAnalysisTool) priority} &mdash; the tool is the canonical source of truth for
 *       these markings, so a user may not lift a toleration from Melnevo once it was imported (see
 *       {@link FindingBlacklistInfo#isToleratedExternally()}).</li>
 *   <li>{@link #skipsApprovalWorkflow(EAnalysisTool) skips approval} &mdash; the marking is written directly with
 *       an {@code Approved} state instead of going through the approval workflow.</li>
 * </ul>
 */
public final class ExternalFindingExclusionPolicy {

	/**
	 * Both sets hold the same tool today, yet each flag is checked separately, so either set can
	 * change without affecting the other.
	 */
	private static final Set<EAnalysisTool> TOOLS_WITHOUT_APPROVAL_WORKFLOW = Set.of(EAnalysisTool.FORTIFY);

	private static final Set<EAnalysisTool> TOOLS_WITH_PRIORITY = Set.of(EAnalysisTool.FORTIFY);

	private ExternalFindingExclusionPolicy() {
		// utility -- not instantiable
	}

	/**
	 * Whether {@code tool}s externally imported markings are treated as authoritative.
	 */
	public static boolean isPriorityTool(@Nullable EAnalysisTool tool) {
		// A null tool, from an unknown finding type, is never treated as a priority tool.
		return tool != null && TOOLS_WITH_PRIORITY.contains(tool);
	}

	/** Whether {@code tool} bypasses the manual approval workflow when its markings are imported. */
	public static boolean skipsApprovalWorkflow(@Nullable EAnalysisTool tool) {
		return tool != null && TOOLS_WITHOUT_APPROVAL_WORKFLOW.contains(tool);
	}

	/**
	 * Whether the given {@link FindingBlacklistInfo} mirrors an external priority-tool marking and therefore
	 * must not be lifted from the Melnevo UI.
	 *
	 * @param info the persisted blacklist state for the finding being inspected, possibly {@code null} if
	 *             Melnevo has no current marking for the finding
	 * @param tool the resolved tool the finding belongs to, possibly {@code null} when the finding type is
	 *             unknown
	 */
	public static boolean isRemovalLocked(@Nullable FindingBlacklistInfo info, @Nullable EAnalysisTool tool) {
		// Locking needs both an imported marking and a priority tool; a marking made in Melnevo
		// is never locked.
		return info != null && info.isToleratedExternally() && isPriorityTool(tool);
	}

	/**
	 * Resolves the {@link EAnalysisTool} for the given finding using the supplied schema index data, or
	 * {@code null} if the finding's code scope or type is unknown.
	 */
	public static @Nullable EAnalysisTool resolveTool(TrackedFinding finding,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeDescriptions) {
		// Returns null instead of failing for unknown scopes or types, so such a finding is simply
		// not locked.
		Map<String, FindingTypeDescription> descriptionsByTypeId = typeDescriptions
				.parameter().get(finding.getCodeScopeName());
		if (descriptionsByTypeId == null) {
			return null;
		}
		FindingTypeDescription description = descriptionsByTypeId.get(finding.getTypeId());
		if (description == null) {
			return null;
		}
		return description.getTool();
	}

	/**
	 * Returns the subset of {@code findings} whose existing {@link FindingBlacklistInfo} marks them as
	 * externally imported from a {@linkplain #isPriorityTool priority tool} and therefore not removable from
	 * Melnevo.
	 *
	 * <p>The schema lookup is one bulk index call regardless of input size. Each finding is then checked via
	 * {@link #isRemovalLocked}.
	 *
	 * @param findings       findings the caller intends to act on; {@code null} entries are ignored
	 * @param infoByFindingId blacklist infos keyed by finding id; findings without an entry are not locked
	 * @param schemaIndex    the project's findings-schema index, used to resolve each finding's tool
	 * @return finding ids that must not be lifted from the Melnevo UI
	 * @throws StorageException if the schema index lookup fails
	 */
	public static Set<String> determineRemovalLockedFindingIds(Collection<TrackedFinding> findings,
			Map<String, FindingBlacklistInfo> infoByFindingId, FindingsSchemaIndex schemaIndex)
			throws StorageException {
		// Findings without an imported marking are filtered out first, so the schema lookup only
		// covers candidates and is skipped entirely when none remain.
		List<TrackedFinding> importedMarkings = findings.stream()
				.filter(Objects::nonNull)
				.filter(finding -> isImportedMarking(infoByFindingId.get(finding.getId())))
				.toList();
		if (importedMarkings.isEmpty()) {
			return Set.of();
		}
		CodeScopeAware<Map<String, FindingTypeDescription>> typeDescriptions = resolveTypeDescriptions(importedMarkings,
				schemaIndex);
		Set<String> lockedFindingIds = new HashSet<>();
		for (TrackedFinding finding : importedMarkings) {
			EAnalysisTool tool = resolveTool(finding, typeDescriptions);
			if (isRemovalLocked(infoByFindingId.get(finding.getId()), tool)) {
				lockedFindingIds.add(finding.getId());
			}
		}
		return lockedFindingIds;
	}

	private static boolean isImportedMarking(@Nullable FindingBlacklistInfo info) {
		return info != null && info.isToleratedExternally();
	}

	private static CodeScopeAware<Map<String, FindingTypeDescription>> resolveTypeDescriptions(
			Collection<TrackedFinding> findings, FindingsSchemaIndex schemaIndex) throws StorageException {
		CodeScopeAware<Set<String>> typeIdsByCodeScope = CodeScopeAware.empty();
		for (TrackedFinding finding : findings) {
			typeIdsByCodeScope
					.getOrComputeValue(finding.getCodeScopeName(), unused -> new HashSet<>())
					.add(finding.getTypeId());
		}
		// The schema index holds one set of descriptions, which serves every code scope.
		Map<String, FindingTypeDescription> descriptions = schemaIndex.getFindingTypeDescriptionsAsMap();
		return typeIdsByCodeScope.map(typeIds -> descriptions);
	}
}
