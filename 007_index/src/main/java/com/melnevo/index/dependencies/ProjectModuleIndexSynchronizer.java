/*
 * Keeps the project module index in line with content changes. Every registered module analyzer is
 * run in turn. Modules of deleted files are removed at once for each analyzer. Modules taken from
 * added or changed files go into one shared list, which is stored in a single write at the end.
 */
package com.melnevo.index.dependencies;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An {@link ChangeProcessorAnalysisStep} that synchronizes the
 * {@link ProjectModuleIndex} for project changes.
 */
public class ProjectModuleIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Supplies the deleted and the added-or-changed content keys this step reacts to.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectModuleIndex moduleIndex;

	public void execute() throws StorageException {

		// Shared by all analyzers, so modules from every analyzer reach the index together.
		PairList<String, ProjectModule> values = new PairList<>();
		for (IProjectModuleAnalyzer moduleAnalyzer : DependencyAnalysisFactory.getProjectModuleAnalyzers()) {
			synchronizeModules(moduleAnalyzer, values);
		}

		// Skips the store write when no analyzer produced a module.
		if (!values.isEmpty()) {
			moduleIndex.setProjectModules(values);
		}
	}

	private void synchronizeModules(IProjectModuleAnalyzer moduleAnalyzer, PairList<String, ProjectModule> values)
			throws StorageException {
		// Delete modules for deleted files.
		List<String> deletedKeys = moduleAnalyzer.filterKeys(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			moduleIndex.removeProjectModules(deletedKeys);
		}

		// Process new and changed files.
		List<String> changedKeys = moduleAnalyzer.filterKeys(contentDelta.getAddedOrChangedKeysAsStrings());
		// Returning here avoids loading token elements when the analyzer cares about none of the
		// changed keys.
		if (changedKeys.isEmpty()) {
			return;
		}

		for (BasicTokenElementInfo projectModuleFile : contentIndex.getTokenElements(changedKeys)) {
			Optional<ProjectModule> projectModule = moduleAnalyzer.extractModule(projectModuleFile);

			// A changed file for which the analyzer finds no module adds nothing.
			projectModule.ifPresent(module -> values.add(projectModuleFile.getUniformPath(), module));
		}
	}
}
