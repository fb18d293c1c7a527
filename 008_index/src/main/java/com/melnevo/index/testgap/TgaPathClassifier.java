package com.melnevo.index.testgap;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Classifies paths to be used by the Test Gap Analysis.
 */
public class TgaPathClassifier {

	/**
	 * The classification result.
	 */
	public record TgaPathClassification(Set<UniformPath> testCodePaths,
										TestGapEnablementChecker enablementChecker) {

		/**
		 * The membership check uses the resolved code paths from the classification, so a caller
		 * passing an unresolved path may not find a match.
		 */
		public boolean isTestCode(UniformPath path) {
			return testCodePaths.contains(path);
		}

		public boolean isTgaEnabled(UniformPath path) {
			return enablementChecker.isTgaEnabled(path);
		}
	}

	/**
	 * Index used for determining which paths contain test code.
	 */
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;

	private final CodeScopesMappingIndex codeScopesMappingIndex;

	/**
	 * Holds the information per code scope if the test gap analysis is enabled or not.
	 */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	/**
	 * Opens the required indexes on the given project storage system.
	 */
	public TgaPathClassifier(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
							 HistoryAccessOption historyAccessOption) throws StorageException {
		this.extendedResourceTypeIndex = projectStorageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		this.codeScopesMappingIndex = projectStorageSystem
				.openProjectIndex(CodeScopesMappingIndex.class, historyAccessOption);
		// The enablement settings per code scope are read once here and reused for every classify
		// call on this instance.
		this.tgaEnablementPerCodeScope = TgaRequestUtils.getTgaEnablementPerCodeScope(projectStorageSystem,
				globalStorageSystem);
	}

	/**
	 * Classifies the given paths by whether they are test code and whether the
	 * test gap analysis is enabled for them.
	 */
	public TgaPathClassification classify(Collection<UniformPath> paths) throws StorageException {
		// Paths are resolved to code paths before both lookups, so the test-code set and the
		// enablement checker are keyed by the resolved paths.
		List<UniformPath> codePaths = paths.stream().map(UniformPath::resolveToCodePath).toList();
		Set<UniformPath> testCodePaths = extendedResourceTypeIndex.getTestCodePaths(codePaths);
		TestGapEnablementChecker enablementChecker = new TestGapEnablementChecker(codePaths, codeScopesMappingIndex,
				tgaEnablementPerCodeScope);

		return new TgaPathClassification(testCodePaths, enablementChecker);
	}

}
