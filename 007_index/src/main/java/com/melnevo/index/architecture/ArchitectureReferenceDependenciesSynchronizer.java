/*
 * Marks architectures as changed in the reference index when type dependency or project module
 * changes may affect them. Every architecture the reference index knows is loaded from the content
 * index and parsed. Each one gets the scheduling commit's timestamp unless it is file based, no
 * project module changed and no changed or deleted dependency key falls in its scope. Missing or
 * unparseable architectures are skipped and keep their stored timestamp.
 */
package com.melnevo.index.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates {@link ArchitectureReferenceIndex} based on changes to the type dependencies relevant for architectures.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureReferenceDependenciesSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex architectureReferenceIndex;

	@DeltaSource(TypeDependencyIndex.class)
	private KeyDelta typeDependencyDelta;

	@DeltaSource(ProjectModuleIndex.class)
	private KeyDelta projectModuleDelta;

	@Override
	public void execute() throws StorageException {
		List<String> architecturePaths = architectureReferenceIndex.getAllArchitectures();
		// Token elements are read back by index i, so this list must line up with
		// architecturePaths; a null entry means no content exists for that path.
		List<TokenElementInfo> existingArchitectures = contentIndex.getTokenElements(architecturePaths);
		PairList<String, Long> values = new PairList<>();

		for (int i = 0; i < architecturePaths.size(); i++) {
			String architecturePath = architecturePaths.get(i);
			if (existingArchitectures.get(i) == null) {
				continue;
			}
			ArchitectureDefinition architecture;
			try {
				architecture = ArchitectureDefinitionReader.read(existingArchitectures.get(i).getUniformPath(),
						existingArchitectures.get(i).getText());
			} catch (SolmeRioException e) {
				// A parse failure is logged and only this architecture is skipped; the loop goes
				// on with the next one.
				LOGGER.error(
						"Failed to parse architecture " + existingArchitectures.get(i).getUniformPath() + ": "
								+ e.getMessage() + ". Skipping this one!",
						e);
				continue;
			}

			// The scope filter applies only to file-based architectures when no project module
			// changed; any module change, or a type-based architecture, is always marked.
			if (projectModuleDelta.isEmpty() && architecture.isFileBased()) {
				IncludeExcludeRegexSupport scopeIncludeSupport = getArchitectureScopeIncludeExcludeSupport(
						architecture);

				if (!isDependencyDeltaInArchitectureScope(scopeIncludeSupport)) {
					continue;
				}
			}

			values.add(architecturePath, getSchedulingCommit().getTimestamp());
		}

		if (!values.isEmpty()) {
			architectureReferenceIndex.setArchitecturesAndChanges(values);
		}
	}

	private boolean isDependencyDeltaInArchitectureScope(IncludeExcludeRegexSupport scopeIncludeSupport) {
		// Without include patterns, every change counts as in scope; otherwise one added, changed
		// or deleted dependency key accepted by the include/exclude rules is enough.
		return scopeIncludeSupport.getIncludePatterns().isEmpty()
				|| CollectionUtils.anyMatch(typeDependencyDelta.getAddedOrChangedKeysAsStrings(),
				scopeIncludeSupport::isIncluded)
				|| CollectionUtils.anyMatch(typeDependencyDelta.getDeletedKeysAsStrings(),
				scopeIncludeSupport::isIncluded);
	}

	private static IncludeExcludeRegexSupport getArchitectureScopeIncludeExcludeSupport(
			ArchitectureDefinition architecture) {
		IncludeExcludeRegexSupport includeSupport = new IncludeExcludeRegexSupport();
		// The exclude pattern is added only together with a non-empty include pattern, so an
		// architecture with just an exclude pattern has no patterns and is affected by any change.
		if (!StringUtils.isEmpty(architecture.getScopeIncludePattern())) {
			includeSupport.addIncludePattern(architecture.getScopeIncludePattern());
			includeSupport.addExcludePattern(architecture.getScopeExcludePattern());
		}
		return includeSupport;
	}
}
